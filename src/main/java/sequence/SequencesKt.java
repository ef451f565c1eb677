/*
 * Lazy mapping and collection helpers over Kotlin sequences. map wraps a sequence in a
 * TransformingSequence without iterating it. toList and toMutableList drain the sequence into a
 * new ArrayList through toCollection, and toList then passes that list to optimizeReadOnlyList.
 * Every method rejects null arguments before doing any work.
 */
package sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.util.func.Mapper;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;

abstract class SequencesKt {

    public static Sequence map(Sequence sequence, Mapper mapper) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(mapper, "transform");
        return new TransformingSequence(sequence, mapper);
    }

    /**
     * Appends elements in iteration order, keeping duplicates, and returns the same destination it
     * was given; it consumes one fresh iterator of the sequence.
     */
    public static final Collection toCollection(Sequence sequence, Collection c) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(c, "destination");
        Iterator it = sequence.iterator();
        while (it.hasNext()) {
            c.add(it.next());
        }
        return c;
    }

    public static List toList(Sequence sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // optimizeReadOnlyList may swap an empty or one-element list for a compact read-only list,
        // so callers must not cast the result back to ArrayList.
        return CollectionsKt.optimizeReadOnlyList(toMutableList(sequence));
    }

    public static final List toMutableList(Sequence sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return (List) toCollection(sequence, new ArrayList());
    }
}
