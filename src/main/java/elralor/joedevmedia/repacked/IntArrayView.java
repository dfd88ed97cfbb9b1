/*
 * Presents a slice of an int array as a fixed-size List<Integer> without copying, boxing each
 * element on read and unboxing on write. The view keeps the backing array and a half-open range
 * [fromIndex, toIndex), and every lookup adds fromIndex to a view index. subList narrows the range
 * over the same array, so changes made through set or to the array are seen by all views sharing
 * it. Adding or removing elements is left to AbstractList, which rejects them.
 */
package elralor.joedevmedia.repacked;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * Fixed-size list view over a range of an int array; writes go through to the array.
 */
public final class IntArrayView extends AbstractList<Integer> implements Serializable, RandomAccess {
    /**
     * The same array object is held by every subList view made from this one.
     */
    final int[] values;
    final int fromIndex;
    final int toIndex;

    public IntArrayView(int[] values) {
        this(values, 0, values.length);
    }

    private IntArrayView(int[] values, int start, int end) {
        this.values = values;
        this.fromIndex = start;
        this.toIndex = end;
    }

    @Override
    public final int size() {
        return this.toIndex - this.fromIndex;
    }

    @Override
    public final boolean isEmpty() {
        return this.toIndex == this.fromIndex;
    }

    @Override
    public final boolean contains(Object value) {
        // Non-Integer arguments, including null, never match an element, so they give false.
        if (value instanceof Integer) {
            int target = (Integer) value;
            for (int i = this.fromIndex; i < this.toIndex; i++) {
                if (this.values[i] == target) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public final int indexOf(Object value) {
        if (value instanceof Integer) {
            int target = (Integer) value;
            int index = -1;
            for (int i = this.fromIndex; i < this.toIndex; i++) {
                if (this.values[i] == target) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                // Converts the array position back to a view position. For values {5, 7, 9, 7}
                // viewed over [1, 4), indexOf(7) finds i = 1 and returns 0, and lastIndexOf(7)
                // finds i = 3 and returns 2.
                return index - this.fromIndex;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object value) {
        if (value instanceof Integer) {
            int target = (Integer) value;
            int index = -1;
            for (int i = this.toIndex - 1; i >= this.fromIndex; i--) {
                if (this.values[i] == target) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                return index - this.fromIndex;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public final List<Integer> subList(int fromIndex, int toIndex) {
        IndexChecks.checkRange(fromIndex, toIndex, size());
        // An empty range returns the shared empty list rather than a view, so it is not tied to
        // the backing array; other ranges are offset by this view's own start.
        return fromIndex == toIndex ? Collections.emptyList() : new IntArrayView(this.values, this.fromIndex + fromIndex, this.fromIndex + toIndex);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Two int views are compared element by element directly; any other object goes through
        // AbstractList's list comparison.
        if (obj instanceof IntArrayView) {
            IntArrayView integerArrayView = (IntArrayView) obj;
            int size = size();
            if (integerArrayView.size() != size) {
                return false;
            }
            for (int i = 0; i < size; i++) {
                if (this.values[this.fromIndex + i] != integerArrayView.values[integerArrayView.fromIndex + i]) {
                    return false;
                }
            }
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        int result = 1;
        for (int i = this.fromIndex; i < this.toIndex; i++) {
            // Same formula as List.hashCode, since an Integer's hash is its value, so equal lists
            // hash alike: [1, 2] gives (1·31 + 1)·31 + 2 = 994.
            result = (result * 31) + this.values[i];
        }
        return result;
    }

    @Override
    public final String toString() {
        if (isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder(size() * 5);
        sb.append('[').append(this.values[this.fromIndex]);
        for (int i = this.fromIndex + 1; i < this.toIndex; i++) {
            sb.append(", ").append(this.values[i]);
        }
        return sb.append(']').toString();
    }

    @Override
    public final Integer set(int index, Integer element) {
        int size = size();
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(IndexChecks.outOfBoundsMessage(index, size, "index"));
        }
        // The index is checked before the null check, so a bad index combined with a null element
        // reports the index.
        int oldValue = this.values[this.fromIndex + index];
        if (element == null) {
            throw new NullPointerException();
        }
        this.values[this.fromIndex + index] = element;
        return oldValue;
    }

    @Override
    public final Integer get(int index) {
        int size = size();
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(IndexChecks.outOfBoundsMessage(index, size, "index"));
        }
        return this.values[this.fromIndex + index];
    }

    @Override
    public final Spliterator.OfInt spliterator() {
        return Spliterators.spliterator(this.values, this.fromIndex, this.toIndex, 0);
    }
}
