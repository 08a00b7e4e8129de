/*
 * Stateless float helpers: decimal formatting, fraction part, clamped range mapping, distance,
 * angle conversion, and power-of-two and sign tests.
 */
package geometry;

import numbers.DimensionConverter;

public final class FloatMath {
   public static final FloatMath INSTANCE = new FloatMath();

   /**
    * NaN fails the check. Otherwise the value is scaled by 10^i, rounded and scaled back, so
    * (3.14159f, 2) gives 314 / 100 = "3.14"; i = 0 gives an integer string.
    */
   public static final String formatDecimal(float f, int i) {
      if (!(!Float.isNaN(f))) {
         throw new IllegalStateException("Check failed.".toString());
      } else if (i == 0) {
         return "" + DimensionConverter.roundToInt(f);
      } else {
         float scale = (float)Math.pow(10.0F, i);
         return "" + DimensionConverter.roundToInt(f * scale) / scale;
      }
   }

   /**
    * The int cast truncates toward zero, so the fraction keeps x's sign: -2.75 gives -0.75.
    */
   public static final float fractionPart(float x) {
      return x - (int)x;
   }

   private final boolean isPowerOfTwo(int n) {
      return (n & n - 1) == 0;
   }

   // Maps x from [x1MapTo, x2] onto [newMin, newMax], holding the ends outside the range
   public static final float mapRange(float x, float x1MapTo, float x2, float newMin, float newMax) {
      int i = 0;
      if ((x < x1MapTo ? 1 : 0) == (x1MapTo < x2 ? 1 : 0)) {
         return newMin;
      }
        return (x > x2 ? 1 : 0) != (x1MapTo < x2 ? 1 : i) ? (newMax - newMin) * (x - x1MapTo) / (x2 - x1MapTo) + newMin : newMax;
   }

   public static final double toRadians(double deg) {
      return deg * Math.PI / 180.0;
   }

   /**
    * Up-then-down ramp: below mid it maps x1..mid to rangeStart..rangeEnd, else it maps x2..end
    * from rangeEnd back to rangeStart.
    */
   public static final float mapRangeMirrored(float value, float x1, float mid, float x2, float end, float rangeStart, float rangeEnd) {
        return value < mid ? mapRange(value, x1, mid, rangeStart, rangeEnd) : mapRange(value, x2, end, rangeEnd, rangeStart);
   }

   public static final float distance(float x0, float y0, float x1, float y1) {
      float dx = x1 - x0;
      float dy = y1 - y0;
      return (float)Math.sqrt(dx * dx + dy * dy);
   }

   public final boolean isPowerOfTwoAboveOne(int n) {
      if (n == 1) {
         return false;
      } else {
         return this.isPowerOfTwo(n);
      }
   }

   /**
    * Zero and NaN both give -1.
    */
   public final int sign(float x) {
      return x > 0.0F ? 1 : -1;
   }

   public final double toDegrees(double rad) {
      return rad * 180.0 / Math.PI;
   }

   private FloatMath() {
   }
}
