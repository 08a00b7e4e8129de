package functions;

/** A function of one value. */
public interface BooleanCallback {
    Object invoke(Object value);
}
