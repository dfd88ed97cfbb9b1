/*
 * Covers the basic transport commands: Source then Play running a file to its end, Play without a
 * source, Pause and Resume keeping the position, Stop resetting the state and removing the
 * notification, and broken sources ending in numbered PlayerError events. Waits use passUntilEvent
 * so that playback on the player's own clock has time to happen.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

public class PlaybackTest extends PlayerTestBase {

    @Test
    public void sourceThenPlayPlaysTheFileToItsEnd() throws Exception {
        String wav = writeWav("tone.wav", 1000);
        media.Source(wav);
        // SourceLoaded carries the path, which is checked below as "SourceLoaded [path]".
        passUntilEvent("SourceLoaded");
        media.Play();
        // MediaPlay comes 200 ms of app time after Play, while the file plays on the player's own
        // clock, so a slow test machine can see either one first.
        passUntilEvent("PlaybackComplete");
        passUntilEvent("MediaPlay");
        assertTrue(events().contains("SourceLoaded [" + wav + "]"));
        assertTrue(events().contains("MediaPlay"));
        assertTrue(events().contains("PlaybackComplete"));
    }

    @Test
    public void playWithoutSourceGivesError1001() {
        // With no Source call, Play must fail with code 1001 and dispatch nothing else.
        media.Play();
        passUntilEvent("PlayerError");
        assertEquals("[PlayerError [Media source is empty or null, 1001]]", events().toString());
    }

    @Test
    public void pauseKeepsThePositionAndResumeGoesOnFromIt() throws Exception {
        media.Source(writeMp3("song.mp3", 10000));
        media.Play();
        pass(1500);
        assertTrue(media.IsPlaying());
        media.Pause();
        // The position is sampled right after Pause and must stay within 50 ms of that value after
        // a further second.
        int paused = media.CurrentPosition();
        assertTrue(paused > 500);
        assertTrue(events().contains("MediaPause"));
        pass(1000);
        assertEquals(paused, media.CurrentPosition(), 50);
        media.Resume();
        pass(500);
        assertTrue(media.IsPlaying());
        // After 500 ms of resumed play, the position must be past the paused point but under 1500
        // ms beyond it, so playback resumed rather than restarting or jumping.
        assertTrue(media.CurrentPosition() >= paused);
        assertTrue(media.CurrentPosition() < paused + 1500);
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        media.Source(writeMp3("song.mp3", 10000));
        media.Play();
        pass(500);
        media.Stop();
        pass(100);
        assertTrue(events().contains("MediaStop"));
        NotificationManager manager = (NotificationManager) form.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(JoeDevMedia.NOTIFICATION_ID));
        assertFalse(media.IsPlaying());
        // After Stop, both position and duration report 0, not their last values.
        assertEquals(0, media.CurrentPosition());
        assertEquals(0, media.Duration());
    }

    @Test
    public void sourcesThatCannotPlayEndInPlayerError() throws Exception {
        media.Source(form.getFilesDir() + "/missing.mp3");
        passUntilEvent("PlayerError");
        assertTrue(events().toString(), events().get(0).endsWith(", 1205]")); // file not found
        // Clearing between sources keeps get(0) pointing at this source's error and not the
        // previous one's.
        events().clear();
        media.Source(writeFile("text.mp3", "no audio in here".getBytes()));
        passUntilEvent("PlayerError");
        assertTrue(events().toString(), events().get(0).endsWith(", 1303]")); // container unsupported
        events().clear();
        // An RTSP URL on the loopback address must end in code 1007 and leave the player stopped.
        media.Source("rtsp://127.0.0.1:8554/live");
        passUntilEvent("PlayerError");
        assertTrue(events().toString(), events().get(0).endsWith(", 1007]"));
        assertFalse(media.IsPlaying());
    }
}
