/*
 * A sequence view that applies a Mapper to each element of another sequence as it is iterated.
 * Each iterator() call opens a fresh iterator on the source, and next() maps one element per call.
 * Nothing is cached, so the mapper runs again on every pass. Removal through the iterator is
 * rejected.
 */
package sequence;

import java.util.Iterator;

import app.util.func.Mapper;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

public final class TransformingSequence implements Sequence {
    private final Sequence sequence;
    private final Mapper transformer;

    public TransformingSequence(Sequence sequence, Mapper mapper) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        Intrinsics.checkNotNullParameter(mapper, "transformer");
        this.sequence = sequence;
        this.transformer = mapper;
    }

    /**
     * Static accessors that let the anonymous iterator below read the enclosing instance's source
     * sequence and mapper.
     */
    public static final Sequence getSequence(TransformingSequence instance) {
        return instance.sequence;
    }

    public static final Mapper getTransformer(TransformingSequence instance) {
        return instance.transformer;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {

            private final Iterator iterator = getSequence(TransformingSequence.this).iterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object next() {
                // The source's next() runs before the mapper, so an exhausted source throws
                // without calling the mapper.
                return getTransformer(TransformingSequence.this).apply(iterator.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }
}
