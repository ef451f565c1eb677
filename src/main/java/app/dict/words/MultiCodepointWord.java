/*
 * Holds a hanzi string of two or more code points as one variant whose simplified and traditional
 * forms are the same text. The constructor enforces the length rule. The other methods answer
 * prefix, substring, equality and coverage questions against that single string, using WordOps for
 * comparisons.
 */
package app.dict.words;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.TextHelper;

public class MultiCodepointWord implements Variant {

    private final String text;

    public MultiCodepointWord(String hanzi) {
        // Text counted at one code point or fewer is rejected, so every instance holds at least
        // two.
        if (TextHelper.codePointCount(hanzi) <= 1) {
            throw new IllegalArgumentException("hanzi is not multicodepoint: "
                    + hanzi);
        }
        this.text = hanzi;
    }

    @Override
    public String getSimplified() {
        return text;
    }

    @Override
    public boolean isSimplifiedOnly() {
        return true;
    }

    @Override
    public int getIndex() {
        // The index is the code point count, so covers() only accepts a first syllable with the
        // same count; for example, a three-code-point text has index 3.
        return TextHelper.codePointCount(text);
    }

    @Override
    public String getTraditional() {
        return text;
    }

    @Override
    public boolean isTraditionalOnly() {
        return true;
    }

    @Override
    public WordMatch findEntry(String input) {
        // Prefix match only. With text "AB" and input "ABC", the result consumes text.length()
        // UTF-16 units and counts as both a traditional and a simplified match.
        if (!input.startsWith(text))
            return null;

        return new WordMatch(true, true, text.length(), input);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof KindedWord))
            return false;
        // Any KindedWord is first reduced to a single variant, and equalsWord returns false if
        // that reduction yields null.
        return equalsWord(WordOps.singleVariantOf((KindedWord) obj));
    }

    public boolean equalsWord(Variant word) {
        if (word == null)
            return false;

        return WordOps.compareWords(this, word) == WordOps.Alignment.EQUAL;
    }

    @Override
    public void appendForms(StringBuilder simp, StringBuilder trad) {
        if (simp != null)
            simp.append(text);
        if (trad != null)
            trad.append(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public boolean hasAnnotation() {
        return TextHelper.isBlank(text);
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public boolean matchesForm(String form) {
        // Substring test, so a form "XABY" matches text "AB".
        return form.indexOf(text) >= 0;
    }

    @Override
    public boolean isAmbiguous() {
        return false;
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    public boolean visit(VariantVisitor avp) {
        return avp.onVariant(0, this);
    }

    @Override
    public boolean covers(Segment other) {
        final Variant otherSyllable = WordOps.firstSyllable(other);
        if (otherSyllable == null)
            return false;
        if (this.getIndex() != otherSyllable.getIndex())
            return false;

        // Both flags are always true here. A non-null simplified form must equal text, and then a
        // non-null traditional form decides the result. If both forms are null, the result is
        // false.
        boolean matches = false;
        if (isSimplifiedOnly()) {
            final String otherSimplified = otherSyllable.getSimplified();
            if (otherSimplified != null) {
                if (!AppUtils.equalsNullSafe(text, otherSimplified))
                    return false;
                matches = true;
            }
        }
        if (isTraditionalOnly()) {
            final String otherTraditional = otherSyllable.getTraditional();
            if (otherTraditional != null) {
                return AppUtils.equalsNullSafe(text, otherTraditional);
            }
        }
        return matches;
    }

    @Override
    public String toString() {
        return text;
    }
}
