/*
 * Maps ASCII characters to their digit values for bases up to 36, using a 128-entry table filled
 * once when the class loads.
 */
package elralor.joedevmedia.repacked;

import java.util.Arrays;

/**
 * Lookup table of digit values for ASCII digits and letters.
 */
final class AsciiDigits {
    private static final byte[] digitValues;

    static {
        // Indices 48–57 hold '0'–'9', 65–90 hold 'A'–'Z', and 97–122 hold 'a'–'z'. Letters map to
        // 10–35 in either case, and every other entry stays -1.
        byte[] table = new byte[128];
        Arrays.fill(table, (byte) -1);

        for (int i = 0; i < 10; i++) {
            table[i + 48] = (byte) i;
        }

        for (int i = 0; i < 26; i++) {
            table[i + 65] = (byte) (i + 10);
            table[i + 97] = (byte) (i + 10);
        }

        digitValues = table;
    }

    /**
     * Returns the base-36 digit value of the character, or -1 for characters that aren't ASCII letters or digits.
     */
    static int digitValue(char ch) {
        // Characters at 128 or above would index past the table.
        if (ch < 128) {
            // ch is below 128 here, so it indexes the table directly; 'f' (102) sits at 97 + 5 and
            // yields 15.
            return digitValues[ch];
        }
        return -1;
    }
}
