/*
 * Checks A-B looping against real playback, and the sleep timer by advancing Robolectric's
 * main-looper clock without any real waiting.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoopAndSleepTimerTest extends PlayerTestBase {

    @Test
    public void loopKeepsPlaybackBetweenItsEndsUntilDisabled() throws Exception {
        media.Loop(1000, 2000);
        assertFalse(media.isLooping); // no duration yet
        media.Source(writeMp3("song.mp3", 10000));
        media.Play();
        pass(300);
        // An end past the 10 s duration, a negative start and a zero-length range are each
        // rejected, leaving looping off.
        media.Loop(1000, 20000);
        media.Loop(-1, 2000);
        media.Loop(2000, 2000);
        assertFalse(media.isLooping);
        media.Loop(1000, 2000);
        assertTrue(media.isLooping);
        int highest = 0;
        // Samples the position every 100 ms for 2.5 s; a peak under 2300 shows playback jumped
        // back soon after the 2000 ms end.
        for (int i = 0; i < 25; i++) {
            pass(100);
            highest = Math.max(highest, media.CurrentPosition());
        }
        assertTrue("highest " + highest, highest >= 1900 && highest < 2300);
        assertTrue(media.CurrentPosition() >= 1000);
        media.DisableLoop();
        // With looping off, 1.5 s more carries playback past the old end.
        pass(1500);
        assertTrue(media.CurrentPosition() > 2300);
    }

    /**
     * Advances only the looper clock, so posted timer work runs at once in test time.
     */
    private void passSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void sleepTimerTicksThenStopsPlayback() {
        // The argument is in minutes; after 30 s only tick events have fired, about one per
        // second.
        media.SleepTimer(1);
        assertTrue(media.IsSleepTimerActive());
        passSeconds(30);
        assertTrue(events().size() >= 30);
        assertTrue(events().stream().allMatch(e -> e.startsWith("SleepTimerTick [")));
        // By 61 s the minute is over; MediaStop comes before SleepTimerFinished, so playback stops
        // before the finish event.
        passSeconds(31);
        assertTrue(events().contains("MediaStop"));
        assertTrue(events().indexOf("MediaStop") < events().indexOf("SleepTimerFinished"));
        assertFalse(media.IsSleepTimerActive());
    }

    @Test
    public void cancelledOrNonPositiveSleepTimersNeverFinish() {
        media.SleepTimer(1);
        media.CancelSleepTimer();
        assertFalse(media.IsSleepTimerActive());
        // SleepTimer(0) only shows a toast, so after a full minute the cancel event from the first
        // timer is still the only event.
        media.SleepTimer(0);
        assertEquals("Please enter a positive number of minutes", ShadowToast.getTextOfLatestToast());
        assertFalse(media.IsSleepTimerActive());
        passSeconds(61);
        assertEquals("[SleepTimerCancelled]", events().toString());
    }
}
