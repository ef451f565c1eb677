/*
 * Inclusive long range with step 1 on LongProgression that answers membership, emptiness,
 * equality, hashing and a first..last text form. A range is empty when first exceeds last. Every
 * empty range equals every other empty range and hashes to -1.
 */
package app.range;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LongRange extends LongProgression {
   public static final LongRange.Companion Companion = new LongRange.Companion((DefaultConstructorMarker)null);
   /**
    * First 1 exceeds last 0, so isEmpty is true for this value.
    */
   private static final LongRange EMPTY = new LongRange(1L, 0L);

   public LongRange(long start, long endInclusive) {
      super(start, endInclusive, 1L);
   }

   public boolean contains(long value) {
      boolean result;
      if(this.getFirst() <= value && value <= this.getLast()) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public boolean equals(Object other) {
      boolean mismatch = false;
      boolean result;
      if(other instanceof LongRange) {
         // Empty ranges are equal whatever their bounds, before any field comparison runs.
         if(this.isEmpty() && ((LongRange)other).isEmpty()) {
            result = true;
         } else if(this.getFirst() != ((LongRange)other).getFirst()) {
            result = mismatch;
         } else if(this.getLast() != ((LongRange)other).getLast()) {
            result = mismatch;
         } else {
            result = true;
         }
      } else {
         result = false;
      }

      return result;
   }

   public int hashCode() {
      int result;
      if(this.isEmpty()) {
         result = -1;
      } else {
         // Each long is folded to 32 bits by XOR with its high half, then combined as 31*first +
         // last. For 2..5 this gives 31*2 + 5 = 67.
         result = (int)(31L * (this.getFirst() ^ this.getFirst() >>> 32) + (this.getLast() ^ this.getLast() >>> 32));
      }

      return result;
   }

   public boolean isEmpty() {
      boolean result;
      if(this.getFirst() > this.getLast()) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public String toString() {
      StringBuilder builder = (new StringBuilder()).append(this.getFirst()).append("..");
      long last = this.getLast();
      // Prints the bounds even for an empty range, for example 1..0.
      return builder.append(last).toString();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
