package functions;

/** Supplies the next value of a sequence, or null when there is none. */
public interface SequenceSupplier {
    Object get();
}
