/*
 * Holds the Language shared by word assemblers and supplies addItem, which breaks a supported
 * WordItem down into calls on the subclass's own assembler methods, chiefly addElement.
 */
package app.dict.words;

import com.lannora.dictroid.util.Language;

/**
 * Shared shell for {@link WordAssembler} implementations, with the default {@link #addItem}
 * dispatcher.
 */
public abstract class BaseWordBuilder implements WordAssembler {
    protected final Language options;

    protected BaseWordBuilder(Language options) {
        this.options = options;
    }

    @Override
    public BaseWordBuilder addItem(final WordItem item) {
        // A null item adds nothing and still returns the builder for chaining.
        if (item == null)
            return this;
        // The instanceof checks run in this order, so an item matching several types takes the
        // first branch.
        if (item instanceof SingleSyllable) {
            final SingleSyllable elem = (SingleSyllable) item;
            addElement(elem.getVariant(), elem.getTone());
            return this;
        }
        if (item instanceof Word) {
            ((Word) item).forEachIndexed(new AnnotatedSyllableVisitor() {
                @Override
                public boolean visit(int index, SingleSyllable element) {
                    addElement(element.getVariant(), element.getTone());
                    return true;
                }
            });
            return this;
        }
        if (item instanceof ZhWord) {
            ((ZhWord) item).accept(this);
            return this;
        }
        // A wrapper is unwrapped and dispatched again, so nested wrappers peel off one level per
        // call.
        if (item instanceof WrappedWord)
            return addItem(((WrappedWord) item).unwrap());
        throw new IllegalStateException("word type unknown: " + item.getClass());
    }
}
