/*
 * Checks JoeDevMedia's time conversions and the lookups of the option enums, with no playback
 * involved.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import elralor.joedevmedia.helpers.AudioType;
import elralor.joedevmedia.helpers.RepeatMode;
import elralor.joedevmedia.helpers.SortOrder;
import elralor.joedevmedia.helpers.VideoType;

import org.junit.Test;

public class ConversionsAndOptionsTest extends PlayerTestBase {

    @Test
    public void timeConversions() {
        // Only two numeric parts convert: "02:30" is 2 * 60000 + 30 * 1000 = 150000, while one
        // part, three parts or a non-number all give 0.
        assertEquals(150000, media.ConvertToMilliseconds("02:30"));
        assertEquals(0, media.ConvertToMilliseconds("x"));
        assertEquals(0, media.ConvertToMilliseconds("1:2:3"));
        assertEquals(0, media.ConvertToMilliseconds("a:10"));
        // 3725000 ms is 62 min 5 s, so minutes aren't rolled into hours; 999 ms truncates to
        // 00:00.
        assertEquals("62:05", media.ConvertToMinutesAndSeconds(3725000));
        assertEquals("00:00", media.ConvertToMinutesAndSeconds(999));
    }

    @Test
    public void optionListsMatchTheirUnderlyingValuesExactly() {
        // Lookups are case-sensitive and return null on no match, except
        // VideoType.fromUnderlyingValue, which falls back to All, even for null or its own
        // constant name.
        assertEquals(RepeatMode.RepeatAll, RepeatMode.fromUnderlyingValue("repeatAll"));
        assertEquals("repeatOne", RepeatMode.RepeatOne.toUnderlyingValue());
        assertNull(RepeatMode.fromUnderlyingValue("RepeatAll"));
        assertEquals(SortOrder.FileName, SortOrder.get("filename"));
        assertEquals("filename", SortOrder.FileName.toString());
        assertNull(SortOrder.get("Artist"));
        assertEquals(AudioType.MP3, AudioType.get("MP3"));
        assertNull(AudioType.get("mp3"));
        assertNull(AudioType.get(null));
        assertEquals(VideoType.ThreeGP, VideoType.fromUnderlyingValue("3GP"));
        assertEquals(VideoType.All, VideoType.fromUnderlyingValue("ThreeGP"));
        assertEquals(VideoType.All, VideoType.fromUnderlyingValue(null));
    }
}
