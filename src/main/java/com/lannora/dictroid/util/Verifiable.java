package com.lannora.dictroid.util;

/**
 * A view that can check its state and go back a step, as the back key does.
 */
public interface Verifiable {
    /**
     * @return true if it handled the check (for example by going back a level)
     */
    boolean verify();
}
