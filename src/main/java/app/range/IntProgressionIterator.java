/*
 * Walks an arithmetic sequence of ints from start towards end by step, returning one value per
 * nextInt call. The constructor decides up front whether any value exists: a positive step needs
 * start <= end, and any other step needs start >= end. Iteration ends only when the current value
 * equals end exactly, so end must be reachable from start in whole steps.
 */
package app.range;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
   private final int end;
   private boolean hasNextValue;
   private int next;
   private final int step;

   public IntProgressionIterator(int start, int end, int step) {
      this.step = step;
      this.end = end;
      boolean hasElements = true;
      if(step > 0) {
         if(start > end) {
            hasElements = false;
         }
      } else if(start < end) {
         hasElements = false;
      }

      this.hasNextValue = hasElements;
      int initial;
      if(!this.hasNextValue) {
         // With no elements, next is parked at end so that the first nextInt call reaches the
         // throwing branch.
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
   public int nextInt() {
      int value = this.next;
      // Reaching end clears hasNextValue instead of stepping, so end is returned once and any
      // further call throws.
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
