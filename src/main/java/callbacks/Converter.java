/*
 * One-method contract turning an untyped value into another object.
 */
package callbacks;

public interface Converter {
   Object convert(Object value);
}
