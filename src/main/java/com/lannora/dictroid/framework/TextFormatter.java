/*
 * Declares a count, an offset and a formatting method that produces a string.
 */
package com.lannora.dictroid.framework;

public interface TextFormatter {

    public int getCount();

    public int getOffset();

    public String format(int count, int[] startEnd);
}
