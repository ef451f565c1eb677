/*
 * Pairs a failure throwable with a wrapped coroutine context. Every context operation (fold, get,
 * plus, minusKey) forwards to the wrapped context, so the failure can only be read through the
 * public field. plus and minusKey return the delegate's own result, not a new FailedContext.
 */
package coroutines;

import kotlin.jvm.functions.Function2;
import kotlin.coroutines.CoroutineContext;

public final class FailedContext implements CoroutineContext {
   public final Throwable failure;
   private final CoroutineContext delegate;

   public FailedContext(Throwable failure, CoroutineContext delegate) {
      this.failure = failure;
      this.delegate = delegate;
   }

   @Override
   public Object fold(Object initial, Function2 operation) {
      return this.delegate.fold(initial, operation);
   }

   @Override
   public CoroutineContext.Element get(CoroutineContext.Key key) {
      return this.delegate.get(key);
   }

   @Override
   public CoroutineContext plus(CoroutineContext context) {
      return this.delegate.plus(context);
   }

   @Override
   public CoroutineContext minusKey(CoroutineContext.Key key) {
      return this.delegate.minusKey(key);
   }
}
