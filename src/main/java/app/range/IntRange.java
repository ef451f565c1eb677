/*
 * Inclusive int range with step 1, built on IntProgression, that answers membership, emptiness,
 * equality, hashing and a text form from its first and last values. A range counts as empty when
 * first exceeds last. All empty ranges are equal to one another and share one hash code, so equals
 * and hashCode stay consistent.
 */
package app.range;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IntRange extends IntProgression {
   public static final IntRange.Companion Companion = new IntRange.Companion((DefaultConstructorMarker)null);
   /**
    * Start 1 lies past end 0, so this shared range is empty.
    */
   private static final IntRange EMPTY = new IntRange(1, 0);

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive, 1);
   }

   public static final IntRange getEmpty() {
      return EMPTY;
   }

   public boolean contains(int value) {
      boolean result;
      if(this.getFirst() <= value && value <= this.getLast()) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public Integer getEndInclusive() {
      return this.getLast();
   }

   public Integer getStart() {
      return this.getFirst();
   }

   public boolean equals(Object other) {
      boolean mismatch = false;
      boolean result;
      if(other instanceof IntRange) {
         // Two empty ranges compare equal even when their bounds differ.
         if(this.isEmpty() && ((IntRange)other).isEmpty()) {
            result = true;
         } else {
            int first = this.getFirst();
            IntRange otherRange = (IntRange)other;
            if(first == otherRange.getFirst()) {
               // result is still false here, so a differing last value returns false.
               result = mismatch;
               if(this.getLast() != otherRange.getLast()) {
                  return result;
               }

               result = true;
            } else {
               result = false;
            }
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
         // Empty ranges all hash to -1, matching equals. Otherwise 2..5 gives 2*31+5 = 67.
         result = this.getFirst() * 31 + this.getLast();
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
      int last = this.getLast();
      // Prints first..last, for example 3..7; an empty range still prints its own bounds.
      return builder.append(last).toString();
   }

   public static final class Companion {
      private Companion() {
      }

      public final IntRange getEmptyRange() {
         return IntRange.getEmpty();
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
