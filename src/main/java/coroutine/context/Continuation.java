package coroutine.context;

import kotlin.coroutines.CoroutineContext;

/**
 * A continuation after a suspension point.
 */
public interface Continuation {

  CoroutineContext getContext();

  /**
   * The outcome arrives as a plain Object, such as a Result value.
   */
  void resumeWith(Object result);
}
