/*
 * Checks that IntegerDiff adds its stored offset to the source with plain int arithmetic, and
 * reports identity for a zero offset.
 */
package org.vaadin.diffsync.gwt.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntegerDiffTest {

    @Test
    public void diffTakesSourceToTarget() {
        // Offset 7 takes source 5 to target 12.
        Diff<Integer> diff = new IntegerDiff(12 - 5);
        assertEquals(Integer.valueOf(12), diff.applyTo(5));
        assertFalse(diff.isIdentity());
    }

    @Test
    public void applyWrapsOnOverflow() {
        // Integer.MAX_VALUE + 1 wraps to Integer.MIN_VALUE rather than failing.
        assertEquals(Integer.valueOf(Integer.MIN_VALUE),
                new IntegerDiff(1).applyTo(Integer.MAX_VALUE));
    }

    @Test
    public void onlyZeroIsIdentity() {
        Diff<Integer> zero = new IntegerDiff(0);
        assertTrue(zero.isIdentity());
        assertEquals(Integer.valueOf(-3), zero.applyTo(-3));
    }
}
