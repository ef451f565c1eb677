/*
 * A word segment: reports length, visits variants, matches text.
 */
package app.dict.words;

public interface Segment extends KindedWord, HanziVariants {

    int length();

    boolean visit(VariantVisitor visitor);

    boolean matchesForm(String text);
}
