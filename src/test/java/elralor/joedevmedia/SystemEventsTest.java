/*
 * Drives the component through system-side inputs: headset plug broadcasts, the becoming-noisy
 * broadcast, audio focus changes through the listener captured by the shadow AudioManager, and
 * media session transport callbacks invoked by reflection. playMp3 turns fade-in off, plays a 20 s
 * MP3 for one second and clears events, so each test sees only what its own input caused.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SystemEventsTest extends PlayerTestBase {

    private void playMp3() throws Exception {
        // With fade-in off the volume is 1 from the start, so the volume asserts can be exact.
        media.EnableFadeIn(false);
        media.Source(writeMp3("song.mp3", 20000));
        media.Play();
        pass(1000);
        events().clear();
    }

    @Test
    public void headsetUnplugAndNoisyOutputPause() throws Exception {
        playMp3();
        // State 0 means unplugged; it must pause and report MediaPause before
        // HeadphonesDisconnected.
        form.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        pass(50);
        assertFalse(media.IsPlaying());
        assertEquals("[MediaPause, HeadphonesDisconnected]", events().toString());
        form.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        pass(50);
        assertTrue(events().contains("HeadphonesConnected"));
        media.Resume();
        pass(100);
        assertTrue(media.IsPlaying());
        form.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        pass(50);
        assertFalse(media.IsPlaying());
    }

    @Test
    public void focusLossPausesAndGainResumesFromThere() throws Exception {
        playMp3();
        // Uses the listener from the latest focus request, the one made when playback started.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) form.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A duckable loss lowers the volume to 0.3 without pausing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, media.exoPlayer.getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(media.IsPlaying());
        // A full loss pauses and reports only AudioFocusLost, with no MediaPause.
        assertEquals("[AudioFocusLost]", events().toString());
        int lostAt = media.CurrentPosition();
        pass(1000);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        pass(100);
        assertTrue(media.IsPlaying());
        // Regaining focus resumes within 500 ms of where the loss left off and restores full
        // volume.
        assertTrue(media.CurrentPosition() >= lostAt && media.CurrentPosition() < lostAt + 500);
        assertEquals(1f, media.exoPlayer.getVolume(), 0f);
        // With fade-in on, the volume after a duck and a regain must reach 1 within a second.
        media.EnableFadeIn(true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        pass(1000);
        assertEquals(1f, media.exoPlayer.getVolume(), 0f);
    }

    private void transport(String command, Object... seek) {
        // Reaches the session's mCbStub field, the side the system calls into for transport
        // commands.
        Object systemSide = ReflectionHelpers.getField(ReflectionHelpers.getField(media, "mediaSession"), "mCbStub");
        ClassParameter<?>[] params = {ClassParameter.from(String.class, "headset"), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(long.class, seek.length > 0 ? seek[0] : 0L)};
        // Every command gets the caller name "headset" and two ints. Only onSeekTo also gets the
        // long, so Arrays.copyOf trims the array to 3 otherwise.
        ReflectionHelpers.callInstanceMethod(systemSide, command, Arrays.copyOf(params, seek.length > 0 ? 4 : 3));
        pass(200);
    }

    @Test
    public void mediaSessionCommandsActAndNameTheButton() throws Exception {
        List<String> list = playTwoEntryPlaylist();
        transport("onPause");
        assertFalse(media.IsPlaying());
        transport("onPlay");
        assertTrue(media.IsPlaying());
        // Seeking to 5000 ms, then fast forwarding and rewinding by the same step, returns to
        // about 5000 ms; the 6000 ms bound allows for playing during the waits.
        transport("onSeekTo", 5000L);
        transport("onFastForward");
        transport("onRewind");
        assertTrue(media.CurrentPosition() >= 5000 && media.CurrentPosition() < 6000);
        transport("onNext");
        assertEquals(2, media.CurrentSongIndex());
        transport("onPrevious");
        assertEquals(1, media.CurrentSongIndex());
        transport("onStop");
        assertFalse(media.IsPlaying());
        assertTrue(events().contains("MediaNext [2, " + list.get(1) + "]"));
        assertTrue(events().contains("MediaStop"));
        events().removeIf(e -> !e.startsWith("HeadsetButtonPressed"));
        // Each command dispatches HeadsetButtonPressed with its name, in the order the commands
        // were sent; the seek is reported as SEEK.
        assertEquals("[HeadsetButtonPressed [PAUSE], HeadsetButtonPressed [PLAY], HeadsetButtonPressed [SEEK],"
                + " HeadsetButtonPressed [FAST_FORWARD], HeadsetButtonPressed [REWIND], HeadsetButtonPressed [NEXT],"
                + " HeadsetButtonPressed [PREVIOUS], HeadsetButtonPressed [STOP]]", events().toString());
    }
}
