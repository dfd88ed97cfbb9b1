/*
 * Static helpers for long values: joining long arrays into one new array, and parsing decimal text
 * into a Long that is null, rather than an exception, for malformed or out-of-range input.
 */
package elralor.joedevmedia.repacked;

public final class LongUtils {

    // --------------------------- Concat ---------------------------
    public static long[] concat(long[]... arrays) {
        // The total is summed as a long so that a combined length beyond int range is caught and
        // reported instead of wrapping.
        long length = 0L;
        for (long[] array : arrays) {
            length += array.length;
        }

        if (length != (int) length) {
            throw new IllegalArgumentException(TextFormat.format("the total number of elements (%s) in the arrays must fit in an int", length));
        }
        long[] result = new long[(int) length];

        int i = 0;
        for (long[] array : arrays) {
            System.arraycopy(array, 0, result, i, array.length);
            i += array.length;
        }

        return result;
    }

    // --------------------------- StringToLong ---------------------------
    public static Long parseLong(String string) {
        if (string == null) throw new NullPointerException();
        if (string.isEmpty()) return null;

        boolean negative = string.charAt(0) == '-';
        int index = negative ? 1 : 0;
        // A lone "-" has no digits and gives null.
        if (index == string.length()) {
            return null;
        }

        int digitValue = AsciiDigits.digitValue(string.charAt(index++));
        if (!(digitValue >= 0 && digitValue < 10)) {
            return null;
        }

        // Accumulates negatively so that Long.MIN_VALUE can be parsed
        long num = -digitValue;
        long limit = Long.MIN_VALUE / 10L;

        while (index < string.length()) {
            digitValue = AsciiDigits.digitValue(string.charAt(index++));
            // num < limit means multiplying by 10 would pass Long.MIN_VALUE; the next check covers
            // subtracting the new digit.
            if ((!(digitValue >= 0 && digitValue < 10)) || num < limit) {
                return null;
            }
            num *= 10L;
            if (num < Long.MIN_VALUE + digitValue) {
                return null;
            }
            num -= digitValue;
        }

        if (negative) {
            return num;
        }

        // A magnitude of 9223372036854775808 fits only as a negative, so "-9223372036854775808"
        // returns Long.MIN_VALUE while the same digits without a sign give null.
        if (num == Long.MIN_VALUE) {
            return null;
        }
        return -num;
    }
}
