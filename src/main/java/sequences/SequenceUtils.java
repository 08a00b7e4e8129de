/*
 * Static entry point for sequence operations that adds no logic of its own: each of its 21 methods
 * hands its arguments unchanged to one implementation and returns that result as is. Sixteen go to
 * Controller, which this class extends, three go to SequenceFactory, and one each goes to
 * SupplierSequences and SortedSequences. Null handling, laziness and exceptions therefore all come
 * from the target, so behaviour changes belong there.
 */
package sequences;

import functions.BooleanCallback;
import functions.SequenceSupplier;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Declared abstract and holding only statics, so it is used without an instance. Each static here
 * hides the Controller method of the same signature and then forwards to it explicitly through the
 * Controller name.
 */
public abstract class SequenceUtils extends Controller {
    public static Set toSet(SequenceSource sequence) {
        return Controller.toSet(sequence);
    }

    public static SequenceSource plus(SequenceSource sequence, SequenceSource extra) {
        return Controller.plus(sequence, extra);
    }

    /**
     * The only method routed to SupplierSequences.
     */
    public static SequenceSource fromSupplier(SequenceSupplier supplier) {
        return SupplierSequences.fromSupplier(supplier);
    }

    /**
     * asSequence, constrainOnce and iterate form the SequenceFactory group.
     */
    public static SequenceSource asSequence(Iterator iterator) {
        return SequenceFactory.asSequence(iterator);
    }

    public static SequenceSource constrainOnce(SequenceSource sequence) {
        return SequenceFactory.constrainOnce(sequence);
    }

    public static SequenceSource iterate(Object seed, BooleanCallback func) {
        return SequenceFactory.iterate(seed, func);
    }

    /**
     * The only method routed to SortedSequences.
     */
    public static SortedSet toSortedSet(SequenceSource sequence) {
        return SortedSequences.toSortedSet(sequence);
    }

    public static Iterable asIterable(SequenceSource sequence) {
        return Controller.asIterable(sequence);
    }

    public static boolean contains(SequenceSource sequence, Object element) {
        return Controller.contains(sequence, element);
    }

    public static int count(SequenceSource sequence) {
        return Controller.count(sequence);
    }

    public static SequenceSource drop(SequenceSource sequence, int n) {
        return Controller.drop(sequence, n);
    }

    public static Object elementAt(SequenceSource sequence, int index) {
        return Controller.elementAt(sequence, index);
    }

    public static SequenceSource map(SequenceSource sequence, BooleanCallback transform) {
        return Controller.map(sequence, transform);
    }

    public static SequenceSource distinct(SequenceSource sequence) {
        return Controller.distinct(sequence);
    }

    public static Object first(SequenceSource sequence) {
        return Controller.first(sequence);
    }

    public static SequenceSource filter(SequenceSource sequence, BooleanCallback predicate) {
        return Controller.filter(sequence, predicate);
    }

    /**
     * Every argument, including defaultsMask and defaultsMarker, is passed through untouched;
     * their meaning is settled in Controller.
     */
    public static String joinToString$default(SequenceSource sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, BooleanCallback transform, int defaultsMask, Object defaultsMarker) {
        return Controller.joinToString$default(sequence, separator, prefix, postfix, limit, truncated, transform, defaultsMask, defaultsMarker);
    }

    public static SequenceSource takeWhile(SequenceSource sequence, BooleanCallback predicate) {
        return Controller.takeWhile(sequence, predicate);
    }

    public static SequenceSource dropWhile(SequenceSource sequence, BooleanCallback predicate) {
        return Controller.dropWhile(sequence, predicate);
    }

    public static Object maxWith(SequenceSource source, Comparator comparator) {
        return Controller.maxWith(source, comparator);
    }

    public static List toList(SequenceSource sequence) {
        return Controller.toList(sequence);
    }
}
