package org.vaadin.diffsync.gwt.shared;

/**
 * {@link Diff} implementation for integers. This diff contains the difference
 * between two target integers.
 * 
 */
public class IntegerDiff implements Diff<Integer> {

    /**
     * The actual diff value - difference between target and source.
     */
    protected final int diff;

    /**
     * Create a new integer difference.
     * 
     * @param diff
     *            The difference between two ints (target and source)
     */
    public IntegerDiff(final Integer diff) {
        // Unboxing here means a null diff throws NullPointerException at construction.
        this.diff = diff;
    }

    /**
     * Returns an int that is the {@link #getDiffValue()} plus the parametrized
     * int.
     * 
     * @param integer
     *            The integer source on which to apply the diff
     * @return An integer that is the source plus the diff
     */
    public Integer applyTo(final Integer integer) {
        // Java int addition wraps on overflow, so applying 1 to Integer.MAX_VALUE gives
        // Integer.MIN_VALUE; a null source throws NullPointerException when unboxed.
        return integer + diff;
    }

    /**
     * Does the diff value equal zero?
     */
    public boolean isIdentity() {
        // Only a zero diff leaves every source unchanged under applyTo.
        if (diff == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the diff as string.
     * 
     * @return The diff value as String
     */
    @Override
    public String toString() {
        return Integer.toString(diff);
    }

    /**
     * Returns the diff value as int (difference between the two ints this diff
     * contains).
     * 
     * @return The difference between two ints
     */
    public int getDiffValue() {
        return diff;
    }
}
