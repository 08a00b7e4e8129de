package sequences;

import functions.BooleanCallback;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Makes sequences from iterators and step functions. */
public final class SequenceFactory {
    private SequenceFactory() {
    }

    /** A sequence over the iterator; it can be walked once. */
    public static SequenceSource asSequence(final Iterator iterator) {
        return constrainOnce(() -> iterator);
    }

    /** The same sequence, but a second walk throws. */
    public static SequenceSource constrainOnce(final SequenceSource sequence) {
        return new SequenceSource() {
            private boolean used;

            @Override
            public synchronized Iterator iterator() {
                if (used) throw new IllegalStateException("This sequence can be consumed only once.");
                used = true;
                return sequence.iterator();
            }
        };
    }

    /** seed, func(seed), func(func(seed)), ... until func gives null. */
    public static SequenceSource iterate(final Object seed, final BooleanCallback func) {
        if (seed == null) return EmptySequence.EMPTY;
        return () -> new Iterator() {
            private Object next = seed;

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Object next() {
                if (next == null) throw new NoSuchElementException();
                Object current = next;
                next = func.invoke(current);
                return current;
            }
        };
    }
}
