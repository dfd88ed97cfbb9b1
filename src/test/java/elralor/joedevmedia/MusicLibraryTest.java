/*
 * Tests the component's music library query against a Robolectric media provider filled with four
 * audio rows: three point at real files, and one points at a file that does not exist. The @Before
 * step registers the provider, writes the files, inserts the rows and adds album art for album 7
 * only. Each query goes through retrieved, which clears old events, calls GetMusicFiles, waits for
 * MusicFilesRetrieved and returns its arguments as a list of parallel lists. READ_MEDIA_AUDIO must
 * be granted before a query yields rows; otherwise only a toast appears.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.media.MediaLibraryProvider;

public class MusicLibraryTest extends PlayerTestBase {

    private String a;
    private String b;
    private String c;
    private String cover;

    /**
     * Builds one MediaStore audio row and inserts it through the form's resolver. The insert only
     * lands in MediaLibraryProvider because fillTheLibrary registers that provider first.
     */
    private void row(String path, String title, String artist, int duration, int dateAdded, String mime, int album) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mime);
        values.put(MediaStore.Audio.Media.ALBUM_ID, album);
        form.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Before
    public void fillTheLibrary() throws Exception {
        // Must come before any row is inserted, or the resolver has no provider for the media
        // authority.
        Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
        // File sizes run against the row data: a is the longest file (115 frames of 417 bytes,
        // 47955 bytes), b is 32044 bytes and c is 16263 bytes. The "size" order below depends on
        // these numbers.
        a = writeMp3("2.mp3", 3000);
        b = writeWav("1.wav", 2000);
        c = writeMp3("3.mp3", 1000);
        row(a, "Cold", "Basie", 2000, 100, "audio/mpeg", 7);
        row(b, "Alone", "Monk", 1000, 200, "audio/wav", 8);
        row(c, "Blue", "Coltrane", 3000, 300, "audio/mpeg", 7);
        // No file is written at this path, and every list below holds 3 entries, so a row without
        // a file is left out.
        row(form.getFilesDir() + "/gone.mp3", "Gone", "Nobody", 1000, 400, "audio/mpeg", 7);
        cover = writeFile("cover.png", new byte[] {1});
        // Art is registered for album 7 only, so b (album 8) gets an empty art path at index 12.
        ContentValues art = new ContentValues();
        art.put(MediaStore.Audio.Media.ALBUM_ID, 7);
        art.put(MediaStore.Audio.Media.DATA, cover);
        form.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), art);
    }

    private List<?> retrieved(String format, String order) {
        // Clearing first makes passUntilEvent wait for this call's event rather than one left over
        // from an earlier query.
        events().clear();
        media.GetMusicFiles(format, order);
        passUntilEvent("MusicFilesRetrieved");
        // Each dispatched argument is one list, so the result is indexed by list kind rather than
        // by song.
        return Arrays.asList(form.lastArgs.get("MusicFilesRetrieved"));
    }

    @Test
    public void grantedFilesComeInTheAskedOrderAndBecomeThePlaylist() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        // Index 0 holds paths, 1 titles, 2 artists, 4 durations as mm:ss (1000 ms gives 00:01), 10
        // file names and 12 art paths. Title order is Alone (b), Blue (c), Cold (a).
        List<?> lists = retrieved("All", "title");
        assertEquals(Arrays.asList(b, c, a), lists.get(0));
        assertEquals("[Alone, Blue, Cold]", lists.get(1).toString());
        assertEquals("[Monk, Coltrane, Basie]", lists.get(2).toString());
        assertEquals("[00:01, 00:03, 00:02]", lists.get(4).toString());
        assertEquals("[1.wav, 3.mp3, 2.mp3]", lists.get(10).toString());
        assertEquals(Arrays.asList("", cover, cover), lists.get(12));
        for (Object list : lists) {
            assertEquals(3, ((List<?>) list).size());
        }
        // A successful query also replaces the playlist in the same order and dispatches
        // PlaylistSet.
        assertEquals(Arrays.asList(b, c, a), media.GetPlaylist());
        assertTrue(events().contains("PlaylistSet"));
        // Row data gives each order: artist ascending Basie, Coltrane, Monk; date descending 300,
        // 200, 100; size descending 47955, 32044, 16263; duration descending 3000, 2000, 1000;
        // filename ascending; MP3 only leaves c and a by title.
        assertEquals(Arrays.asList(a, c, b), retrieved("All", "Artist").get(0));
        assertEquals(Arrays.asList(c, b, a), retrieved("All", "date").get(0));
        assertEquals(Arrays.asList(a, b, c), retrieved("All", "size").get(0));
        assertEquals(Arrays.asList(c, a, b), retrieved("All", "duration").get(0));
        assertEquals(Arrays.asList(b, a, c), retrieved("All", "filename").get(0));
        assertEquals(Arrays.asList(c, a), retrieved("MP3", "title").get(0));
    }

    @Test
    public void withoutPermissionOrMatchesOnlyAToastIsShown() {
        // No permission has been granted yet, so this call must end in the toast rather than in a
        // query.
        media.GetMusicFiles("All", "title");
        pass(300);
        assertEquals("Permission needed to access music files", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        media.GetMusicFiles("FLAC", "title");
        // The count is 2 because the permission toast is still counted; the second toast is the
        // one for no matching FLAC rows.
        passUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("No music files found matching criteria.", ShadowToast.getTextOfLatestToast());
        // Neither failing call dispatched any event, including PlaylistSet.
        assertEquals("[]", events().toString());
    }
}
