/*
 * Base for long sequences defined by a first value, a last value and a non-zero step, with
 * iteration handed to LongProgressionIterator. The constructor checks the step before it sets any
 * field, so a bad step leaves no object behind.
 */
package app.range;

import kotlin.collections.LongIterator;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.internal.ProgressionUtilKt;

public abstract class LongProgression implements Iterable {
   public static final LongProgression.Companion Companion = new LongProgression.Companion((DefaultConstructorMarker)null);
   private final long first;
   private final long last;
   private final long step;

   public LongProgression(long start, long endInclusive, long step) {
      // A zero step would never advance the iterator; Long.MIN_VALUE is refused for the reason its
      // message gives.
      if(step == 0L) {
         throw new IllegalArgumentException("Step must be non-zero.");
      } else if(step == Long.MIN_VALUE) {
         throw new IllegalArgumentException("Step must be greater than Long.MIN_VALUE to avoid overflow on negation.");
      } else {
         this.first = start;
         // last comes from ProgressionUtilKt.getProgressionLastElement, not endInclusive as given, since the
         // iterator needs a value it can hit exactly.
         this.last = ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
         this.step = step;
      }
   }

   public final long getFirst() {
      return this.first;
   }

   public final long getLast() {
      return this.last;
   }

   public LongIterator iterator() {
      // Each call builds a fresh iterator from the stored bounds, so one progression can be walked
      // any number of times.
      return new LongProgressionIterator(this.first, this.last, this.step);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
