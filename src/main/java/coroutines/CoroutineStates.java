/*
 * Holds three shared marker symbols, each labelled with its name, for the null, uninitialized and
 * done states.
 */
package coroutines;

import kotlinx.coroutines.internal.Symbol;

public abstract class CoroutineStates {
   public static final Symbol NULL_STATE = new Symbol("NULL");
   public static final Symbol UNINITIALIZED_STATE = new Symbol("UNINITIALIZED");
   public static final Symbol DONE_STATE = new Symbol("DONE");
}
