package sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.util.func.Mapper;
import checks.NullChecks;
import collections.ListUtils;

abstract class SequencesKt extends SequencesBase {

    /**
     * Lazy: the mapper runs only while the returned sequence is iterated, once per element on each
     * pass, so side effects in it repeat on every pass.
     */
    public static Sequence map(Sequence sequence, Mapper mapper) {
        NullChecks.checkParameter(sequence, "<this>");
        NullChecks.checkParameter(mapper, "transform");
        return new TransformingSequence(sequence, mapper);
    }

    /**
     * Adds every element to c in iteration order and returns that same c. An empty sequence leaves
     * c unchanged.
     */
    public static final Collection toCollection(Sequence sequence, Collection c) {
        NullChecks.checkParameter(sequence, "<this>");
        NullChecks.checkParameter(c, "destination");
        Iterator it = sequence.iterator();
        while (it.hasNext()) {
            c.add(it.next());
        }
        return c;
    }

    public static List toList(Sequence sequence) {
        NullChecks.checkParameter(sequence, "<this>");
        // Elements are collected into a fresh ArrayList first, so the result does not follow later
        // changes to the sequence.
        return ListUtils.optimizeReadOnlyList(toMutableList(sequence));
    }

    public static final List toMutableList(Sequence sequence) {
        NullChecks.checkParameter(sequence, "<this>");
        return (List) toCollection(sequence, new ArrayList());
    }
}
