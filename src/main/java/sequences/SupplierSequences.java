/*
 * Wraps a supplier as a sequence that can be walked once; its elements are the supplier's values
 * up to the first null.
 */
package sequences;

import functions.SequenceSupplier;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** A sequence of the values a supplier gives until it gives null. It can be walked once. */
public final class SupplierSequences {
    private SupplierSequences() {
    }

    public static SequenceSource fromSupplier(final SequenceSupplier supplier) {
        return SequenceFactory.constrainOnce(() -> new Iterator() {
            private Object next;
            private boolean ready;

            @Override
            public boolean hasNext() {
                // ready makes repeated hasNext calls use one supplied value; after a null it stays
                // set, so the supplier is not called again.
                if (!ready) {
                    next = supplier.get();
                    ready = true;
                }
                return next != null;
            }

            @Override
            public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                ready = false;
                return next;
            }
        });
    }
}
