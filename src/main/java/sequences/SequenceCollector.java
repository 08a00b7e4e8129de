/*
 * Base for collectors that walk a SequenceSource. collect passes the source's iterator to the
 * subclass's collectIterator and returns UnitValue.INSTANCE unless that call reported suspension.
 * emitValue is left to subclasses.
 */
package sequences;

import common.UnitValue;

import continuations.ContinuationHandle;

import suspension.SuspendMarkers;

import java.util.Iterator;

public abstract class SequenceCollector {
   public final Object collect(SequenceSource source, ContinuationHandle continuation) {
      Object result = this.collectIterator(source.iterator(), continuation);
        // a suspended result is handed back as it is
        return result == SuspendMarkers.suspended() ? result : UnitValue.INSTANCE;
   }

   public abstract Object emitValue(Object type, ContinuationHandle continuation);

   public abstract Object collectIterator(Iterator iterator, ContinuationHandle continuation);
}
