/*
 * get and set forward straight to the abstract fetchValue and storeValue, adding no logic.
 */
package geometry;

public abstract class ValueHolder {
   public final Object get() {
      return this.fetchValue();
   }

   public final void set(Object value) {
      this.storeValue(value);
   }

   public abstract Object fetchValue();

   public abstract void storeValue(Object type);
}
