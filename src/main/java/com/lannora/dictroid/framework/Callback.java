package com.lannora.dictroid.framework;

/**
 * InstallHost.tryHandle takes an instance of this as its error callback.
 */
public interface Callback {
    void run2();
}
