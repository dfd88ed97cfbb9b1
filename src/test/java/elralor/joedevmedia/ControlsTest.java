/*
 * Plays generated MP3s through JoeDevMedia and checks the controls against the underlying
 * exoPlayer's volume, speed, pitch and position. The tests use PlayerTestBase's writeMp3, pass,
 * passUntil and passUntilEvent to produce media and let time run. Position checks allow a window,
 * because playback keeps moving while time passes.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlsTest extends PlayerTestBase {

    /**
     * Waits for SourceLoaded before Play, then passes 300 ms so playback is underway before the
     * test acts.
     */
    private void playMp3(int ms) throws Exception {
        media.Source(writeMp3("song.mp3", ms));
        passUntilEvent("SourceLoaded");
        media.Play();
        pass(300);
    }

    @Test
    public void volumeSpeedAndPitchAreClampedOrIgnored() throws Exception {
        playMp3(10000);
        // Volume is clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
        media.Volume(1.5f);
        assertEquals(1f, media.exoPlayer.getVolume(), 0f);
        media.Volume(-0.2f);
        assertEquals(0f, media.exoPlayer.getVolume(), 0f);
        media.Speed(2f);
        // Speeds of 5 and 0 leave the speed at 2, so out-of-range speeds are ignored rather than
        // clamped.
        media.Speed(5f);
        media.Speed(0f);
        assertEquals(2f, media.exoPlayer.getPlaybackParameters().speed, 0f);
        media.Pitch(1.5f);
        // Pitch 4.5 is ignored in the same way, and setting a pitch leaves the earlier speed of 2
        // untouched.
        media.Pitch(4.5f);
        assertEquals(1.5f, media.exoPlayer.getPlaybackParameters().pitch, 0f);
        assertEquals(2f, media.exoPlayer.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void seekingMovesThePositionWithinTheTrack() throws Exception {
        playMp3(10000);
        int duration = media.Duration();
        assertEquals(10000, duration, 100);
        media.SeekTo(4000);
        media.SeekTo(8000); // within 50 ms of the first: dropped
        assertTrue(events().contains("SeekPositionChanged [4000]"));
        assertTrue(!events().contains("SeekPositionChanged [8000]"));
        pass(100);
        assertTrue(media.CurrentPosition() >= 4000 && media.CurrentPosition() < 5000);
        // Seeking 60 s past either end clamps to the track, landing exactly on the duration and
        // then on 0.
        media.FastForward(60000);
        assertTrue(events().contains("SeekPositionChanged [" + duration + "]"));
        pass(100);
        media.Rewind(60000);
        assertTrue(events().contains("SeekPositionChanged [0]"));
        pass(100);
        media.Pause();
        // A seek made while paused is kept, so Resume continues near 6000 ms rather than from
        // where playback paused.
        media.SeekTo(6000);
        pass(100);
        media.Resume();
        pass(100);
        assertTrue(media.CurrentPosition() >= 6000 && media.CurrentPosition() < 7000);
    }

    @Test
    public void fadeInRisesFromSilenceOverFadeDuration() throws Exception {
        // With a 2000 ms fade, volume is 0 right after Play and partway after 400 ms; the
        // wall-clock bound leaves up to 1.5 s of slack.
        media.FadeDuration(2000);
        media.Source(writeMp3("song.mp3", 10000));
        passUntilEvent("SourceLoaded");
        long start = System.currentTimeMillis();
        media.Play();
        assertEquals(0f, media.exoPlayer.getVolume(), 0f);
        pass(400);
        float midway = media.exoPlayer.getVolume();
        assertTrue("volume " + midway, midway > 0f && midway < 1f);
        passUntil(() -> media.exoPlayer.getVolume() == 1f);
        long took = System.currentTimeMillis() - start;
        assertTrue("took " + took, took >= 2000 && took < 3500);
    }

    @Test
    public void withoutFadeInTheVolumeIsFullAtOnce() throws Exception {
        // Play here follows Source without waiting for SourceLoaded; volume is full at once, and a
        // Pause then Resume brings no fade either.
        media.EnableFadeIn(false);
        media.Source(writeMp3("song.mp3", 10000));
        media.Play();
        assertEquals(1f, media.exoPlayer.getVolume(), 0f);
        pass(500);
        assertEquals(1f, media.exoPlayer.getVolume(), 0f);
        media.Pause();
        media.Resume();
        pass(500);
        assertEquals(1f, media.exoPlayer.getVolume(), 0f);
    }
}
