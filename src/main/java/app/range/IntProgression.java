/*
 * Holds an int progression from first to last by a fixed non-zero step; the constructor checks the
 * step and fixes last, and each iterator() call hands the three values to a fresh
 * IntProgressionIterator.
 */
package app.range;

import kotlin.collections.IntIterator;

import kotlin.internal.ProgressionUtilKt;

public abstract class IntProgression implements Iterable {
   private final int first;
   private final int last;
   private final int step;

   public IntProgression(int start, int endInclusive, int step) {
      // A zero step would never move past first.
      if(step == 0) {
         throw new IllegalArgumentException("Step must be non-zero.");
      } else if(step == Integer.MIN_VALUE) {
         // In Java int arithmetic, -Integer.MIN_VALUE overflows back to Integer.MIN_VALUE, so this
         // step cannot be negated.
         throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
      } else {
         this.first = start;
         // last is the last value reachable from start in whole steps, so the iterator can hit
         // it exactly.
         this.last = ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
         this.step = step;
      }
   }

   public final int getFirst() {
      return this.first;
   }

   public final int getLast() {
      return this.last;
   }

   public IntIterator iterator() {
      return new IntProgressionIterator(this.first, this.last, this.step);
   }
}
