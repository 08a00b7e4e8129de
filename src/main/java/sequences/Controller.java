/*
 * Lazy and terminal operations over SequenceSource. An operation that returns a source reads
 * nothing until the result is walked. Its lambda builds fresh iterator state on every iterator()
 * call, so each walk starts over. The other operations walk the input once, when they are called.
 * filter, takeWhile and dropWhile share LookAheadIterator, which buffers one accepted element, and
 * distinct is built on filter.
 */
package sequences;

import functions.BooleanCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The sequence operations: each takes a source and returns a new lazy source or a result.
 * Predicates and transforms are functions of one element; a predicate returns a Boolean.
 */
public abstract class Controller {
    public static Set toSet(SequenceSource sequence) {
        // A LinkedHashSet keeps the first occurrence of each element in walk order and drops later
        // duplicates.
        Set result = new LinkedHashSet();
        for (Iterator it = sequence.iterator(); it.hasNext(); ) result.add(it.next());
        return result;
    }

    public static List toList(SequenceSource sequence) {
        List result = new ArrayList();
        for (Iterator it = sequence.iterator(); it.hasNext(); ) result.add(it.next());
        return result;
    }

    public static SequenceSource plus(final SequenceSource sequence, final SequenceSource extra) {
        // Both source iterators are made when this iterator is made, and extra's elements follow
        // once sequence's are used up, e.g. [a, b] plus [c] gives a, b, c.
        return () -> new Iterator() {
            private final Iterator first = sequence.iterator();
            private final Iterator second = extra.iterator();

            @Override
            public boolean hasNext() {
                return first.hasNext() || second.hasNext();
            }

            @Override
            public Object next() {
                return first.hasNext() ? first.next() : second.next();
            }
        };
    }

    public static Iterable asIterable(final SequenceSource sequence) {
        // Each for-each loop over the result calls sequence.iterator() again, so a source made by
        // SequenceFactory.constrainOnce throws on the second loop.
        return sequence::iterator;
    }

    public static boolean contains(SequenceSource sequence, Object element) {
        for (Iterator it = sequence.iterator(); it.hasNext(); ) {
            Object e = it.next();
            if (e == null ? element == null : e.equals(element)) return true;
        }
        return false;
    }

    public static int count(SequenceSource sequence) {
        int n = 0;
        for (Iterator it = sequence.iterator(); it.hasNext(); it.next()) n++;
        return n;
    }

    public static SequenceSource drop(final SequenceSource sequence, final int n) {
        // A negative count is rejected when drop is called, not when the result is walked.
        if (n < 0) throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        return () -> {
            Iterator it = sequence.iterator();
            // Skipping is redone on each iterator() call, and a short source just leaves the
            // iterator empty, e.g. drop 2 of [a, b, c] gives c, while drop 5 gives nothing.
            for (int i = 0; i < n && it.hasNext(); i++) it.next();
            return it;
        };
    }

    public static Object elementAt(SequenceSource sequence, int index) {
        Iterator it = sequence.iterator();
        // A negative index, or one past the end, walks the whole sequence and then throws, e.g.
        // index 3 of [a, b, c].
        for (int i = 0; it.hasNext(); i++) {
            Object e = it.next();
            if (i == index) return e;
        }
        throw new IndexOutOfBoundsException("Sequence doesn't contain element at index " + index + ".");
    }

    public static SequenceSource map(final SequenceSource sequence, final BooleanCallback transform) {
        return () -> new Iterator() {
            private final Iterator source = sequence.iterator();

            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public Object next() {
                // transform runs lazily, once per next() call, and its result is passed on as it
                // is rather than read as a Boolean.
                return transform.invoke(source.next());
            }
        };
    }

    public static SequenceSource distinct(final SequenceSource sequence) {
        // The seen set is made inside the lambda, so each walk starts with an empty set;
        // HashSet.add returns true only for a value not seen yet, and filter reads that as accept.
        return () -> filter(sequence, new BooleanCallback() {
            private final Set seen = new HashSet();

            @Override
            public Object invoke(Object value) {
                return seen.add(value);
            }
        }).iterator();
    }

    public static Object first(SequenceSource sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) throw new NoSuchElementException("Sequence is empty.");
        return it.next();
    }

    public static SequenceSource filter(final SequenceSource sequence, final BooleanCallback predicate) {
        return () -> new LookAheadIterator(sequence.iterator()) {
            @Override
            protected boolean accept(Object e) {
                // Only a Boolean TRUE accepts; false, null or any other value rejects the element.
                return Boolean.TRUE.equals(predicate.invoke(e));
            }
        };
    }

    public static SequenceSource takeWhile(final SequenceSource sequence, final BooleanCallback predicate) {
        return () -> new LookAheadIterator(sequence.iterator()) {
            private boolean done;

            @Override
            protected boolean accept(Object e) {
                // Once an element fails, done stays set and the predicate is not called again, and
                // stopAtRejected stops pulling from the source, e.g. x < 3 over [1, 2, 5, 1] gives
                // 1, 2.
                if (done || !Boolean.TRUE.equals(predicate.invoke(e))) {
                    done = true;
                    return false;
                }
                return true;
            }

            @Override
            protected boolean stopAtRejected() {
                return true;
            }
        };
    }

    public static SequenceSource dropWhile(final SequenceSource sequence, final BooleanCallback predicate) {
        return () -> new LookAheadIterator(sequence.iterator()) {
            private boolean dropping = true;

            @Override
            protected boolean accept(Object e) {
                // Elements are dropped only while the predicate holds; after the first kept
                // element every later one is kept without calling it, e.g. x < 3 over [1, 5, 2]
                // gives 5, 2.
                if (dropping && Boolean.TRUE.equals(predicate.invoke(e))) return false;
                dropping = false;
                return true;
            }
        };
    }

    public static Object maxWith(SequenceSource source, Comparator comparator) {
        Iterator it = source.iterator();
        if (!it.hasNext()) return null;
        Object max = it.next();
        while (it.hasNext()) {
            Object e = it.next();
            // Only a strictly greater element replaces max, so among equal maxima the first one
            // walked is kept.
            if (comparator.compare(max, e) < 0) max = e;
        }
        return max;
    }

    /**
     * joinToString with default arguments: bit i of defaultsMask set means parameter i (separator,
     * prefix, postfix, limit, truncated, transform) takes its default.
     */
    public static String joinToString$default(SequenceSource sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, BooleanCallback transform, int defaultsMask, Object defaultsMarker) {
        // Example: mask 55 (1+2+4+16+32) with limit 2 over [1, 2, 3] gives "1, 2, ..."; the
        // default limit of -1 means no limit.
        if ((defaultsMask & 1) != 0) separator = ", ";
        if ((defaultsMask & 2) != 0) prefix = "";
        if ((defaultsMask & 4) != 0) postfix = "";
        if ((defaultsMask & 8) != 0) limit = -1;
        if ((defaultsMask & 16) != 0) truncated = "...";
        if ((defaultsMask & 32) != 0) transform = null;
        StringBuilder out = new StringBuilder(prefix);
        int count = 0;
        for (Iterator it = sequence.iterator(); it.hasNext(); ) {
            Object e = it.next();
            if (++count > 1) out.append(separator);
            // count already includes this element, so with limit 2 the third element is the first
            // one replaced by truncated, and the separator has been appended before it.
            if (limit >= 0 && count > limit) {
                out.append(truncated);
                break;
            }
            // String.valueOf turns a null element or a null transform result into the text null.
            out.append(transform != null ? String.valueOf(transform.invoke(e)) : String.valueOf(e));
        }
        return out.append(postfix).toString();
    }

    /** Yields the accepted elements of a source. */
    private abstract static class LookAheadIterator implements Iterator {
        private final Iterator source;
        private Object next;
        private boolean ready;
        private boolean finished;

        LookAheadIterator(Iterator source) {
            this.source = source;
        }

        protected abstract boolean accept(Object e);

        protected boolean stopAtRejected() {
            return false;
        }

        @Override
        public boolean hasNext() {
            // Pulls source elements until one is accepted and buffered. ready stops repeated
            // hasNext calls from pulling more, and finished is set only when stopAtRejected is
            // true.
            while (!ready && !finished && source.hasNext()) {
                Object e = source.next();
                if (accept(e)) {
                    // A ready flag, not a null check, marks the buffer, so null elements pass
                    // through like any other.
                    next = e;
                    ready = true;
                } else if (stopAtRejected()) {
                    finished = true;
                }
            }
            return ready;
        }

        @Override
        public Object next() {
            if (!hasNext()) throw new NoSuchElementException();
            ready = false;
            return next;
        }
    }
}
