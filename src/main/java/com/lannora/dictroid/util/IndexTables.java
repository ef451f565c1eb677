package com.lannora.dictroid.util;

import android.util.SparseArray;

import java.util.Set;

/**
 * Three values kept together. Parsed tags use them as first, second and third; the stroke index
 * loads its tables into them as offsets, known chars and pro base chars.
 */
public class IndexTables {

    public final Object first, second, third;

    public final Object offsets, knownChars, proBaseChars;

    private IndexTables(Object first, Object second, Object third) {
        this.first = this.offsets = first;
        this.second = this.knownChars = second;
        this.third = this.proBaseChars = third;
    }

    public static IndexTables of(Object first, Object second, Object third) {
        return new IndexTables(first, second, third);
    }

    public static IndexTables create(SparseArray<int[]> offsets, Set<Integer> knownChars,
            Set<Integer> proBaseChars) {
        return new IndexTables(offsets, knownChars, proBaseChars);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
