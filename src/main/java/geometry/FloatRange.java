/*
 * Mutable float interval with a NaN-tolerant setter, a midpoint, a random pick scaled by its span,
 * and value-based equality.
 */
package geometry;

import random.RandomSource;

public final class FloatRange {
   private float end;
   private float start;

   public FloatRange(float start, float end) {
      this.setRange(start, end);
   }

   /**
    * Midpoint: (2, 6) gives 2 + 4 / 2 = 4; reversed ends (6, 2) give 6 + -4 / 2 = 4 as well.
    */
   public final float getCenter() {
      return this.start + (this.end - this.start) / 2;
   }

   public final float getEnd() {
      return this.end;
   }

   public final float getStart() {
      return this.start;
   }

   /**
    * Scales a RandomSource.DEFAULT draw by the span; the span is negative when start is above end,
    * which flips the direction from start.
    */
   public final float getRandom() {
      return this.start + RandomSource.DEFAULT.nextFloat() * (this.end - this.start);
   }

   public final void setRange(float start, float end) {
      this.start = start;
      // a missing end makes the range a single point
      if (Float.isNaN(end)) {
         end = start;
      }
      this.end = end;
   }

   @Override
   public boolean equals(Object o) {
      boolean equal = false;
      if (o != null && o instanceof FloatRange) {
         float start = this.start;
         FloatRange other = (FloatRange)o;
         if (start == other.start && this.end == other.end) {
            equal = true;
         }

         return equal;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Combines the raw bit patterns; adding 0.0f turns -0.0 into 0.0, so ends that compare
      // equal hash alike.
      return Float.floatToIntBits(this.start + 0.0f) * 31 + Float.floatToIntBits(this.end + 0.0f);
   }

   @Override
   public String toString() {
      return "start=" + this.start + ", end=" + this.end;
   }
}
