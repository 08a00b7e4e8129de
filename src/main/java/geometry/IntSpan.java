/*
 * Mutable pair of int bounds with value equality; no ordering is enforced, so start may exceed
 * end.
 */
package geometry;

public final class IntSpan {
   private int end;
   private int start;

   public IntSpan(int start, int end) {
      this.setRange(start, end);
   }

   public final int getEnd() {
      return this.end;
   }

   public final int getStart() {
      return this.start;
   }

   public final void setRange(int start, int end) {
      this.start = start;
      this.end = end;
   }

   @Override
   public boolean equals(Object o) {
      boolean equal = false;
      if (o != null && o instanceof IntSpan) {
         int start = this.start;
         IntSpan other = (IntSpan)o;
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
      // (1, 2) hashes to 1 * 31 + 2 = 33; large values wrap on int overflow without error.
      return this.start * 31 + this.end;
   }

   @Override
   public String toString() {
      return "start=" + this.start + ", end=" + this.end;
   }
}
