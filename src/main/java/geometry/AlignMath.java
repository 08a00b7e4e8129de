/*
 * Static helpers over small integer alignment codes: mapAlignment swaps paired codes, directionOf
 * gives -1 for codes 1 and 3 and 1 for all others, and signOf encodes a number's sign as 1, 2 or
 * 0.
 */
package geometry;

public final class AlignMath {
   public static final AlignMath INSTANCE = new AlignMath();

   // Swaps 1 with 2 and 3 with 4; any other value gives 0
   public static final int mapAlignment(int align) {
      switch (align) {
         case 1:
            return 2;
         case 2:
            return 1;
         case 3:
            return 4;
         case 4:
            return 3;
         default:
            return 0;
      }
   }

   public static final int directionOf(int align) {
        return !(align == 1 || align == 3) ? 1 : -1;
   }

   public static final int signOf(int value) {
        return value < 0 ? 1 : value > 0 ? 2 : 0;
   }

   private AlignMath() {
   }
}
