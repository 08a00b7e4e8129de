package lang;

/** Return type of callbacks whose result is not used. */
public final class Unit {
    private Unit() {
    }
}
