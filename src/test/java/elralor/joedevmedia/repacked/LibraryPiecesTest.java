/*
 * Checks two library pieces by what they do: IntArrayView, a List<Integer> over an int array where
 * writes to either one show in the other, and LongUtils' concat and parseLong. Each test builds
 * its own arrays, so no state passes between tests. The view tests follow index offsets through
 * nested subLists, list equality against plain lists, and exact bounds messages. The parse tests
 * probe both edges of the long range, where parseLong returns null rather than throwing.
 */
package elralor.joedevmedia.repacked;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LibraryPiecesTest {

    @Test
    public void intArrayViewWritesThroughAndAddressesItsRange() {
        int[] array = {5, 6, 7, 8, 9};
        IntArrayView view = new IntArrayView(array);
        assertEquals(Integer.valueOf(6), view.set(1, 60));
        assertEquals(60, array[1]);
        array[2] = 70;
        assertEquals(Integer.valueOf(70), view.get(2));
        List<Integer> sub = view.subList(1, 4);
        // sub covers array indexes 1 to 3 and subSub covers sub's indexes 1 and 2, so subSub index
        // 1 maps to array index 1+1+1=3, which the write below lands on.
        List<Integer> subSub = sub.subList(1, 3);
        assertEquals(Arrays.asList(70, 8), subSub);
        subSub.set(1, 80);
        assertEquals(80, array[3]);
        // indexOf counts from the sublist's start: 70 sits at array index 2, which is sub index 1;
        // 5 lies before sub's range, so the result is -1.
        assertEquals(1, sub.indexOf(70));
        assertEquals(-1, sub.indexOf(5));
        assertEquals(2, view.lastIndexOf(70));
        assertTrue(view.subList(2, 2).isEmpty());
        assertTrue(new IntArrayView(new int[0]).isEmpty());
    }

    @Test
    public void intArrayViewEqualsAndHashesAsAList() {
        IntArrayView view = new IntArrayView(new int[] {1, 2, 3, 4});
        List<Integer> plain = Arrays.asList(2, 3);
        assertEquals(plain, view.subList(1, 3));
        // Equality is checked in both directions because List.equals must be symmetric, and the
        // hash must equal Arrays.asList's hash for the same elements.
        assertEquals(view.subList(1, 3), plain);
        assertEquals(new IntArrayView(new int[] {2, 3}), view.subList(1, 3));
        assertEquals(plain.hashCode(), view.subList(1, 3).hashCode());
        assertEquals("[2, 3]", view.subList(1, 3).toString());
        assertEquals("[]", new IntArrayView(new int[0]).toString());
    }

    @Test
    public void intArrayViewRejectsIndexesOutsideItsRange() {
        List<Integer> sub = new IntArrayView(new int[] {1, 2, 3, 4}).subList(1, 3);
        assertEquals("index (2) must be less than size (2)",
                assertThrows(IndexOutOfBoundsException.class, () -> sub.get(2)).getMessage());
        assertEquals("index (-1) must not be negative",
                assertThrows(IndexOutOfBoundsException.class, () -> sub.set(-1, 0)).getMessage());
        // sub has size 2, so an end of 3 is past its range; a start of 2 after an end of 1 is
        // rejected as well.
        assertThrows(IndexOutOfBoundsException.class, () -> sub.subList(1, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> sub.subList(2, 1));
        assertThrows(NullPointerException.class, () -> sub.set(0, null));
        // The failed calls above left the view's contents unchanged.
        assertEquals(Integer.valueOf(2), sub.get(0));
    }

    @Test
    public void concatJoinsArraysInOrder() {
        assertArrayEquals(new long[] {1, 2, 3}, LongUtils.concat(new long[] {1}, new long[0], new long[] {2, 3}));
        assertArrayEquals(new long[0], LongUtils.concat());
    }

    @Test
    public void parseLongTakesOnlyDecimalsThatFit() {
        assertEquals(Long.valueOf(-42), LongUtils.parseLong("-42"));
        // Both ends of the long range parse. One past either end, or an extra digit, gives null
        // rather than wrapping around.
        assertEquals(Long.valueOf(Long.MAX_VALUE), LongUtils.parseLong("9223372036854775807"));
        assertEquals(Long.valueOf(Long.MIN_VALUE), LongUtils.parseLong("-9223372036854775808"));
        assertNull(LongUtils.parseLong("9223372036854775808"));
        assertNull(LongUtils.parseLong("-9223372036854775809"));
        assertNull(LongUtils.parseLong("92233720368547758070"));
        for (String bad : new String[] {"", "-", "+1", "1a", "0x1", "١"}) {
            assertNull(bad, LongUtils.parseLong(bad));
        }
        assertThrows(NullPointerException.class, () -> LongUtils.parseLong(null));
    }
}
