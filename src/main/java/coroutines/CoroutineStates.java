package coroutines;

import symbol.StateMarker;

/**
 * Shared sentinel objects for coroutine states, kept apart from any real state value.
 */
public abstract class CoroutineStates {
   public static final StateMarker NULL_STATE = new StateMarker("NULL");
   public static final StateMarker UNINITIALIZED_STATE = new StateMarker("UNINITIALIZED");
   public static final StateMarker DONE_STATE = new StateMarker("DONE");
}
