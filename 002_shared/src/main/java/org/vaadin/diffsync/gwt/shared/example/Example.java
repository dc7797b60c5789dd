package org.vaadin.diffsync.gwt.shared.example;

import org.vaadin.diffsync.gwt.shared.Diff;
import org.vaadin.diffsync.gwt.shared.IntegerDiff;

/**
 * Makes the {@link IntegerDiff} between a source and a target integer given as
 * arguments and applies it to the source.
 */
public class Example {

    public static void main(String[] args) {
        int source = Integer.parseInt(args[0]);
        int target = Integer.parseInt(args[1]);
        Diff<Integer> diff = new IntegerDiff(target - source);
        System.out.println("diff: " + diff);
        System.out.println("identity: " + diff.isIdentity());
        System.out.println("applied to " + source + ": " + diff.applyTo(source));
    }
}
