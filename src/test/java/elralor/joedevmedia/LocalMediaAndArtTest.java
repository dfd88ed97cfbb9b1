/*
 * Checks tag reading for a local MP3 and album art caching into the form's cache directory, with
 * the art taken from a file, a URL served by LoopbackServer, or a placeholder asset. Tags are
 * planted in Robolectric's ShadowMediaMetadataRetriever. Each AlbumArt result is either a file
 * path whose name prefix shows which source supplied it, or text starting with Error.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class LocalMediaAndArtTest extends PlayerTestBase {

    @Test
    public void playingALocalFileReadsItsTags() throws Exception {
        String mp3 = writeMp3("song.mp3", 5000);
        // Each row is the value, then the key as a string, which is parsed back to an int at
        // registration.
        String[][] tags = {
                {"So What", "" + MediaMetadataRetriever.METADATA_KEY_TITLE},
                {"Miles Davis", "" + MediaMetadataRetriever.METADATA_KEY_ARTIST},
                {"Kind of Blue", "" + MediaMetadataRetriever.METADATA_KEY_ALBUM},
                {"1", "" + MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER},
                {"1959", "" + MediaMetadataRetriever.METADATA_KEY_YEAR},
                {"Jazz", "" + MediaMetadataRetriever.METADATA_KEY_GENRE},
                {"Davis", "" + MediaMetadataRetriever.METADATA_KEY_COMPOSER},
                {"128000", "" + MediaMetadataRetriever.METADATA_KEY_BITRATE}};
        for (String[] tag : tags) {
            ShadowMediaMetadataRetriever.addMetadata("file://" + mp3, Integer.parseInt(tag[1]), tag[0]);
        }
        media.Source(mp3);
        media.Play();
        pass(300);
        assertEquals("So What|Miles Davis|Kind of Blue|1|1959|Jazz|Davis", String.join("|", media.SongTitle(),
                media.ArtistName(), media.AlbumName(), media.TrackNumber(), media.Year(), media.Genre(), media.Composer()));
        // Size combines the file length in KB with one decimal and the bitrate tag in kbps: 128000
        // shows as 128 kbps.
        assertEquals(String.format("%.1f KB | 128 kbps", new File(mp3).length() / 1024.0), media.Size());
    }

    /**
     * Reads the icon.png asset that AlbumArt is given as placeholder, so a cached copy can be
     * compared byte for byte.
     */
    private byte[] asset() throws Exception {
        return form.getAssets().open("icon.png").readAllBytes();
    }

    @Test(timeout = 20000)
    public void albumArtIsCachedFromTheFileTheUrlOrThePlaceholder() throws Exception {
        // This MP3 yields no art, so AlbumArt copies the placeholder named by its second argument.
        String local = media.AlbumArt(writeMp3("song.mp3", 1000), "icon.png");
        assertTrue(local, new File(local).getName().startsWith("ReplacementArt_"));
        assertArrayEquals(asset(), Files.readAllBytes(new File(local).toPath()));
        try (LoopbackServer server = new LoopbackServer()) {
            server.pages.put("/cover.png", asset());
            String downloaded = media.AlbumArt(server.url("/cover.png"), "icon.png");
            assertTrue(downloaded, new File(downloaded).getName().startsWith("AlbumArt_URL_"));
            byte[] jpeg = Files.readAllBytes(new File(downloaded).toPath());
            // The served bytes are PNG but the cached file begins with the JPEG start marker, so
            // the download is re-encoded and not stored as fetched.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
            String fallback = media.AlbumArt(server.url("/missing.png"), "icon.png");
            assertTrue(fallback, new File(fallback).getName().startsWith("ReplacementArt_"));
            // A 404 falls back to the placeholder; only when the placeholder asset is missing too
            // does AlbumArt return an Error text.
            assertTrue(media.AlbumArt(server.url("/missing.png"), "none.png").startsWith("Error"));
        }
        // This socket is never accepted from, so the request stalls without a reply; the 20 s test
        // timeout bounds how long AlbumArt may wait before falling back.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String stalled = media.AlbumArt("http://127.0.0.1:" + silent.getLocalPort() + "/cover.png", "icon.png");
            assertTrue(stalled, new File(stalled).getName().startsWith("ReplacementArt_"));
        }
        assertTrue(media.AlbumArt(writeMp3("other.mp3", 1000), "none.png").startsWith("Error"));
    }

    @Test
    public void clearAlbumArtCacheDeletesOnlyArtFiles() throws Exception {
        // keep.jpg shows that the .jpg extension alone doesn't mark a file for deletion.
        File cache = form.getCacheDir();
        for (String name : new String[] {"album_art_1_2.jpg", "AlbumArt_3.jpg", "ReplacementArt_4.jpg", "keep.jpg"}) {
            new File(cache, name).createNewFile();
        }
        media.ClearAlbumArtCache();
        assertEquals("[keep.jpg]", Arrays.toString(cache.list()));
    }
}
