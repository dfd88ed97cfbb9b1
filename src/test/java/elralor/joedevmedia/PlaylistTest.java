/*
 * Tests playlist navigation and what happens when an entry ends. It covers Next and Previous with
 * wrap-around, full volume with fade-in off, the three repeat modes and shuffle. tracks writes 300
 * ms WAV files, so entries complete quickly in real time, and count tallies exact event strings.
 * Song indices are 1-based once an entry is chosen, with 0 right after SetPlaylist.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlaylistTest extends PlayerTestBase {

    private List<String> tracks(int count) throws Exception {
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            // Distinct names t0, t1 and so on keep each entry a separate file.
            paths[i] = writeWav("t" + i + ".wav", 300);
        }
        return Arrays.asList(paths);
    }

    private long count(String event) {
        return events().stream().filter(event::equals).count();
    }

    @Test
    public void nextAndPreviousWalkThePlaylistAndWrap() throws Exception {
        List<String> list = tracks(3);
        media.SetPlaylist(list);
        // SetPlaylist dispatches exactly these two events and does not start playback.
        assertEquals("[PlaylistSet, SongIndexChanged [0]]", events().toString());
        assertEquals(list, media.GetPlaylist());
        assertEquals(3, media.SongsCount());
        assertEquals(0, media.CurrentSongIndex());
        media.Next();
        assertTrue(events().contains("MediaNext [1, " + list.get(0) + "]"));
        assertEquals(1, media.CurrentSongIndex());
        // Previous from entry 1 wraps to the last entry, 3, and names its path.
        media.Previous();
        assertTrue(events().contains("MediaPrevious [3, " + list.get(2) + "]"));
        assertEquals(3, media.CurrentSongIndex());
        media.Next();
        assertTrue(events().contains("MediaNext [1, " + list.get(0) + "]"));
        assertEquals(1, media.CurrentSongIndex());
    }

    @Test
    public void entriesPlayAtFullVolume() throws Exception {
        media.EnableFadeIn(false);
        playTwoEntryPlaylist();
        // The volume is read straight from the player field, so it reflects what the player
        // actually uses.
        assertEquals(1f, media.exoPlayer.getVolume(), 0f);
        media.Next();
        pass(500);
        assertEquals(1f, media.exoPlayer.getVolume(), 0f);
    }

    @Test
    public void repeatOffPlaysOnAndStopsAfterTheLast() throws Exception {
        media.SetPlaylist(tracks(2));
        media.Repeat("RepeatAll"); // not an underlying value: ignored
        media.Next();
        // With repeat off, both entries complete. The index reaches 2, then resets to 0 as the
        // very last event, and playback stops.
        passUntilEvent("MediaStop");
        assertEquals(2, count("PlaybackComplete"));
        assertTrue(events().contains("SongIndexChanged [2]"));
        assertEquals("SongIndexChanged [0]", events().get(events().size() - 1));
        assertEquals(0, media.CurrentSongIndex());
        assertFalse(media.IsPlaying());
    }

    @Test
    public void repeatAllWrapsToTheFirst() throws Exception {
        media.SetPlaylist(tracks(2));
        media.Repeat("repeatAll");
        media.Next();
        // Three completions with two entries mean the list wrapped, so index 1 must reappear after
        // index 2 and no stop occurs.
        passUntil(() -> count("PlaybackComplete") == 3);
        int second = events().indexOf("SongIndexChanged [2]");
        assertTrue(events().subList(second, events().size()).contains("SongIndexChanged [1]"));
        assertFalse(events().contains("MediaStop"));
    }

    @Test
    public void repeatOneRestartsTheSameEntry() throws Exception {
        media.SetPlaylist(tracks(2));
        media.Repeat("repeatOne");
        media.Next();
        // Three completions without ever reaching index 2 show the same entry restarting each
        // time.
        passUntil(() -> count("PlaybackComplete") == 3);
        assertFalse(events().contains("SongIndexChanged [2]"));
        assertEquals(1, media.CurrentSongIndex());
    }

    @Test
    public void shuffleMovesToAnotherEntry() throws Exception {
        media.SetPlaylist(tracks(3));
        media.Shuffle(true);
        media.Next();
        passUntilEvent("SourceLoaded");
        // The index is read once the first source has loaded; after that entry completes, shuffle
        // must pick a different one among the three.
        int first = media.CurrentSongIndex();
        passUntil(() -> count("PlaybackComplete") == 1);
        pass(200);
        assertNotEquals(first, media.CurrentSongIndex());
        assertFalse(events().contains("MediaStop"));
    }
}
