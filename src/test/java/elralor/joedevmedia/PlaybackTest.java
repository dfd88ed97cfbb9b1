package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaybackTest extends PlayerTestBase {

    @Test
    public void sourceThenPlayPlaysTheFileToItsEnd() throws Exception {
        String wav = writeWav("tone.wav", 1000);
        media.Source(wav);
        passUntilEvent("SourceLoaded");
        media.Play();
        passUntilEvent("PlaybackComplete");
        assertTrue(events().contains("SourceLoaded [" + wav + "]"));
        assertTrue(events().contains("MediaPlay"));
        assertTrue(events().indexOf("MediaPlay") < events().indexOf("PlaybackComplete"));
    }

    @Test
    public void playWithoutSourceGivesError1001() {
        media.Play();
        passUntilEvent("PlayerError");
        assertEquals("[PlayerError [Media source is empty or null, 1001]]", events().toString());
    }
}
