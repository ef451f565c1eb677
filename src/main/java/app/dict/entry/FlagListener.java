/*
 * Callback that receives a single boolean value when notified.
 */
package app.dict.entry;

public interface FlagListener {
    void onFlagChanged(boolean b);
}
