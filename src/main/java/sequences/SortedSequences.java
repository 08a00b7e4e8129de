package sequences;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/** Collects a sequence into a sorted set; its elements must be mutually comparable. */
public final class SortedSequences {
    private SortedSequences() {
    }

    public static SortedSet toSortedSet(SequenceSource sequence) {
        SortedSet result = new TreeSet();
        for (Iterator it = sequence.iterator(); it.hasNext(); ) result.add(it.next());
        return result;
    }
}
