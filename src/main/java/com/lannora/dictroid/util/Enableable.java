/*
 * Lets an object report whether it is currently enabled.
 */
package com.lannora.dictroid.util;

public interface Enableable {
    public boolean isEnabled();
}
