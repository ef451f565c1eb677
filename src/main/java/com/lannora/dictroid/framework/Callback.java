package com.lannora.dictroid.framework;

/**
 * InstallHost.tryHandle takes an instance of this as its error callback.
 */
public interface Callback {
    void run();

    /** Same as {@link #run()}: gives up the binding. */
    default void release() {
        run();
    }

    /** Same as {@link #run()}: gives up the binding. */
    default void finish() {
        run();
    }
}
