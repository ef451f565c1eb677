/*
 * Rethrows the abort exception unless its owner field is the very same collector instance passed
 * in; otherwise it returns without effect.
 */
package coroutines;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowChecker {
   public static final void rethrowUnlessOwner(AbortFlowException exception, FlowCollector owner) {
      if (exception.owner != owner) {
         throw exception;
      }
   }
}
