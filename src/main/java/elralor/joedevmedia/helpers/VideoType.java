/*
 * Lists the video format choices as an option list.
 */
package elralor.joedevmedia.helpers;

import com.google.appinventor.components.common.OptionList;

public enum VideoType implements OptionList {
    All("All"), MP4("MP4"), MKV("MKV"), AVI("AVI"), MOV("MOV"), WMV("WMV"), FLV("FLV"), WEBM("WEBM"), ThreeGP("3GP"), TS("TS");

    private final String value;

    VideoType(String value) {
        this.value = value;
    }

    @Override
    public String toUnderlyingValue() {
        return value;
    }

    /**
     * Cached so lookups reuse one array, because values() returns a new copy on each call.
     */
    private static final VideoType[] allValues = values();

    /**
     * Scans linearly, so ThreeGP is matched by "3GP". Null or unknown input falls through to All
     * rather than null.
     */
    public static VideoType fromUnderlyingValue(String value) {
        for (VideoType type : allValues) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return All;
    }
}
