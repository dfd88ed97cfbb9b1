/*
 * Bounds checks whose failure messages are built with TextFormat.
 */
package elralor.joedevmedia.repacked;

/**
 * Index and range checks for the list views in this package.
 */
final class IndexChecks {
    private IndexChecks() {
    }

    /**
     * Throws unless 0 <= start <= end <= size.
     */
    static void checkRange(int start, int end, int size) {
        // end may equal size because the range is half-open; start 2, end 5 and size 4 throws.
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException(TextFormat.format("range [%s, %s) is out of bounds for size %s", start, end, size));
        }
    }

    static String outOfBoundsMessage(int index, int size, String description) {
        // Negative indexes get their own message; any other index is reported as not less than
        // size.
        if (index < 0) {
            return TextFormat.format("%s (%s) must not be negative", description, index);
        }
        return TextFormat.format("%s (%s) must be less than size (%s)", description, index, size);
    }
}
