/*
 * Tests how stream metadata becomes MetadataUpdated events whose arguments are the title and the
 * stream type. Three paths are covered: ICY titles inside the stream, polled server status pages,
 * and metadata entries passed straight to a PlayerListener. A LoopbackServer is started before and
 * closed after each test. pollOnce swaps its page, clears events and jumps the main looper 10 s so
 * a poll comes due, then returns the MetadataUpdated events joined by "; ".
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.emsg.EventMessage;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import elralor.joedevmedia.repacked.PlayerListener;

import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StreamMetadataTest extends PlayerTestBase {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private String metadataEvents() {
        return events().stream().filter(e -> e.startsWith("MetadataUpdated")).collect(Collectors.joining("; "));
    }

    @Test
    public void icyTitlesInTheStreamGiveMetadataUpdated() throws Exception {
        server.icyTitle = "Miles Davis - So What";
        media.Source(server.url("/onair"));
        passUntilEvent("SourceLoaded");
        media.Play();
        passUntilEvent("MetadataUpdated");
        pass(500);
        // Exactly one event: the ICY title, with the type "GENERIC Stream".
        assertEquals("MetadataUpdated [Miles Davis - So What, GENERIC Stream]", metadataEvents());
    }

    private void playStream(String path) {
        media.Source(server.url(path));
        passUntilEvent("SourceLoaded");
        media.Play();
        pass(300);
    }

    private String pollOnce(String path, String body) {
        // Clearing the pages leaves only the given page to answer this poll.
        server.pages.clear();
        server.page(path, body);
        events().clear();
        // The poll this helper relies on comes due within the 10 s jump; the 300 ms afterwards
        // lets its event be dispatched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        pass(300);
        return metadataEvents();
    }

    @Test
    public void polledStatusPagesGiveEachNewSongOnce() {
        server.page("/status-json.xsl", "{\"icestats\":{\"source\":{\"title\":\"Nina Simone - Sinnerman\"}}}");
        playStream("/stream");
        // The status page gives the song with an empty type. The same song in a different page
        // format on the next poll gives no new event.
        assertEquals("MetadataUpdated [Nina Simone - Sinnerman, ]", metadataEvents());
        assertEquals("", pollOnce("/status-json.xsl", "{\"song\":\"Nina Simone - Sinnerman\"}"));
    }

    @Test
    public void eachStatusPageFormatGivesItsSong() {
        playStream("/stream");
        // Each format has its own source of the title: the streamdata cell for status.xsl, the
        // last comma field for 7.html and the whole body for currentsong. "Unknown" and
        // bitrate-like text are ignored.
        assertEquals("MetadataUpdated [Billie Holiday - Strange Fruit, ]", pollOnce("/status.xsl",
                "<html><table><tr><td>Currently playing:</td><td class=\"streamdata\">Billie Holiday - Strange Fruit</td></tr></table></html>"));
        assertEquals("MetadataUpdated [Chet Baker - Almost Blue, ]", pollOnce("/7.html", "1,1,45,100,40,128,Chet Baker - Almost Blue"));
        assertEquals("MetadataUpdated [Ella Fitzgerald - Summertime, ]", pollOnce("/currentsong", "Ella Fitzgerald - Summertime"));
        assertEquals("", pollOnce("/currentsong", "Unknown"));
        assertEquals("", pollOnce("/currentsong", "AudioStream 128kbps"));
    }

    private String entriesAt(String source, Metadata.Entry... entries) {
        media.Source(source);
        // Port 1 is only expected to yield some event; the first one marks that Source has run and
        // set the stream type.
        passUntil(() -> !events().isEmpty());
        events().clear();
        // Calls onMetadata directly, bypassing the player, so the entries reach the component
        // without any stream data.
        new PlayerListener(media).onMetadata(new Metadata(entries));
        pass(50);
        return metadataEvents();
    }

    @Test
    public void inStreamEntriesAreReadByTheSourcesStreamType() throws Exception {
        // The .m3u8 source is read as HLS, and the scheme and value are joined. For the .mpd
        // source with an empty value, the message bytes give the title. ICY text with a bitrate or
        // "Unknown" is ignored, and so is an ICY title on a local file, which is not live.
        assertEquals("MetadataUpdated [urn:song: Chet Baker - Almost Blue, HLS Stream]",
                entriesAt("http://127.0.0.1:1/hls/index.m3u8", new EventMessage("urn:song", "Chet Baker - Almost Blue", 0, 1, new byte[0])));
        assertEquals("MetadataUpdated [Nina Simone - Sinnerman, DASH Stream]",
                entriesAt("http://127.0.0.1:1/dash/manifest.mpd", new EventMessage("urn:x", "", 0, 1, "Nina Simone - Sinnerman".getBytes())));
        String live = "http://127.0.0.1:1/live/radio";
        assertEquals("", entriesAt(live, new IcyInfo(new byte[0], "bitrate=128", null)));
        assertEquals("", entriesAt(live, new IcyInfo(new byte[0], "Unknown", null)));
        assertEquals("", entriesAt(writeMp3("song.mp3", 5000), new IcyInfo(new byte[0], "Chet Baker - Almost Blue", null))); // not live
    }
}
