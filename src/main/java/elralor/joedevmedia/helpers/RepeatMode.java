/*
 * Defines three repeat modes as an option list with lower-camel underlying values.
 * fromUnderlyingValue resolves a value through a map filled by the static block.
 */
package elralor.joedevmedia.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum RepeatMode implements OptionList {
    RepeatAll("repeatAll"), RepeatOne("repeatOne"), RepeatOff("repeatOff");

    public final String repeat;

    private RepeatMode(String repeat) {
        this.repeat = repeat;
    }

    public String toUnderlyingValue() {
        return repeat;
    }

    public static final Map lookup = new HashMap();

    static {
        // Static initializers run in textual order, so this block must stay below the map
        // declaration or the map would still be null here.
        for (RepeatMode repeatMode : values()) {
            lookup.put(repeatMode.toUnderlyingValue(), repeatMode);
        }
    }

    /**
     * Unmatched strings give null; "RepeatAll" fails because the stored key is "repeatAll".
     */
    public static RepeatMode fromUnderlyingValue(String underlyingValue) {
        return (RepeatMode)lookup.get(underlyingValue);
    }

}
