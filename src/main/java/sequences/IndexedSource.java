/*
 * A sequence source that can also return a sequence built from take(count).
 */
package sequences;

public interface IndexedSource extends SequenceSource {
    SequenceSource take(int count);
}
