/*
 * Provides one shared continuation, reachable only through instance, whose context is the empty
 * coroutine context and whose resumeWith ignores every result, so resuming it has no effect.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;
import coroutine.context.Continuation;
import coroutine.context.EmptyCoroutineContext;

final class NoopCollector implements Continuation {
   public static final NoopCollector instance = new NoopCollector();
   private static final CoroutineContext emptyContext;

   private NoopCollector() {
   }

   @Override
   public CoroutineContext getContext() {
      return emptyContext;
   }

   @Override
   public void resumeWith(Object result) {
   }

   static {
      emptyContext = EmptyCoroutineContext.INSTANCE;
   }
}
