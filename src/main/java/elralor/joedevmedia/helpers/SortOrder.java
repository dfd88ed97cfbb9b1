/*
 * Lists the sort keys as an option list whose values are lowercase strings. get maps a value back
 * to its constant and returns null for anything unknown.
 */
package elralor.joedevmedia.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum SortOrder implements OptionList {
    Artist("artist"), Album("album"), Date("date"), Size("size"), Duration("duration"), FileName("filename"), Title("title");

    private final String value;

    private static final Map lookup = new HashMap();

    static {
        for (SortOrder so : SortOrder.values()) {
            lookup.put(so.toUnderlyingValue(), so);
        }
    }

    private SortOrder(String value) {
        this.value = value;
    }

    @Override
    public String toUnderlyingValue() {
        return value;
    }

    /**
     * Returns the stored value instead of the constant name, so FileName prints as "filename".
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * Keys are lowercase, so get("Title") returns null and only get("title") returns Title.
     */
    public static SortOrder get(String value) {
        return (SortOrder) lookup.get(value);
    }

}
