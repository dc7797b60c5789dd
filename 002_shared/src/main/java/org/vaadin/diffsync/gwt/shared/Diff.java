package org.vaadin.diffsync.gwt.shared;

/**
 * A difference between a source and a target value of type T.
 * 
 * @param <T>
 *            The type of the values this diff is made between
 */
public interface Diff<T> {

    /**
     * Applies this diff to the given source.
     * 
     * @param source
     *            The value on which to apply the diff
     * @return The value that the diff makes of the source
     */
    T applyTo(T source);

    /**
     * Does this diff leave every source unchanged?
     */
    boolean isIdentity();
}
