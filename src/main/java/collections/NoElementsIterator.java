/*
 * Provides one shared, stateless iterator that is always exhausted: hasNext reports false and next
 * throws NoSuchElementException.
 */
package collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An iterator over nothing. */
public enum NoElementsIterator implements Iterator<Object> {
    INSTANCE;

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }
}
