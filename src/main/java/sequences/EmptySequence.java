/*
 * Shared empty sequence: its iterator yields nothing, and take with any count returns this same
 * instance.
 */
package sequences;

import collections.NoElementsIterator;

import java.util.Iterator;

final class EmptySequence implements SequenceSource, IndexedSource {
   public static final EmptySequence EMPTY = new EmptySequence();

   @Override
  public EmptySequence take(int n) {
      return EMPTY;
   }

   @Override
  public Iterator iterator() {
      return NoElementsIterator.INSTANCE;
   }

   private EmptySequence() {
   }
}
