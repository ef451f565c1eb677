/*
 * Walks an arithmetic sequence of longs from start towards end by step, returning one value per
 * nextLong call. The constructor decides up front whether any value exists: a positive step needs
 * start <= end, and any other step needs start >= end. Iteration stops only when the current value
 * equals end exactly.
 */
package app.range;

import kotlin.collections.LongIterator;

import java.util.NoSuchElementException;

public final class LongProgressionIterator extends LongIterator {
   private final long end;
   private boolean hasNextValue;
   private long next;
   private final long step;

   public LongProgressionIterator(long start, long end, long step) {
      this.step = step;
      this.end = end;
      boolean hasElements = true;
      if(step > 0L) {
         if(start > end) {
            hasElements = false;
         }
      } else if(start < end) {
         hasElements = false;
      }

      this.hasNextValue = hasElements;
      long initial;
      if(!this.hasNextValue) {
         // With no elements, next is parked at end so that the first nextLong call throws.
         initial = end;
      } else {
         initial = start;
      }

      this.next = initial;
   }

   public boolean hasNext() {
      return this.hasNextValue;
   }

   @Override
   public long nextLong() {
      long value = this.next;
      // Reaching end clears hasNextValue instead of stepping, so end is returned once.
      if(value == this.end) {
         if(!this.hasNextValue) {
            throw new NoSuchElementException();
         }

         this.hasNextValue = false;
      } else {
         this.next += this.step;
      }

      return value;
   }
}
