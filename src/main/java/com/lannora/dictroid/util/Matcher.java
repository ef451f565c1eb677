package com.lannora.dictroid.util;

/**
 * Picks out the items it accepts.
 */
public interface Matcher<T> {
    boolean matches(T item);
}
