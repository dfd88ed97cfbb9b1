/*
 * Lists the audio format choices as an App Inventor option list. get looks a string up in a map
 * that is built once when the enum loads and returns null for unknown input.
 */
package elralor.joedevmedia.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum AudioType implements OptionList {
    All("All"), MP3("MP3"), AAC("AAC"), WAV("WAV"), OGG("OGG"), AMR("AMR"), FLAC("FLAC"), MIDI("MIDI"), MP4("MP4"), M4A("M4A"), MKA("MKA");

    private final String value;

    private static final Map lookup = new HashMap();
    static {
        for (AudioType d : AudioType.values()) {
            lookup.put(d.toUnderlyingValue(), d);
        }
    }

    private AudioType(String value) {
        this.value = value;
    }

    @Override
    public String toUnderlyingValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Exact, case-sensitive match: get("MP3") gives MP3, while get("mp3") gives null.
     */
    public static AudioType get(String value) {
        return (AudioType) lookup.get(value);
    }
}
