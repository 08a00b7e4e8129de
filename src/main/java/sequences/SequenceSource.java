/*
 * Minimal sequence contract: anything that can hand out an Iterator.
 */
package sequences;

import java.util.Iterator;

public interface SequenceSource {
    Iterator iterator();
}
