package app.dict.words;

import com.lannora.dictroid.util.TextHelper;

/**
 * A variant of one code point in each form; a missing form is stored as -1.
 */
public class CharInfo implements Variant {

    private final int traditional;
    private final int simplified;

    public CharInfo(int traditionalCodePoint, int simplifiedCodePoint) {
        this.traditional = traditionalCodePoint;
        this.simplified = simplifiedCodePoint;
    }

    public int getTraditionalCodePoint() {
        return traditional;
    }

    public int getSimplifiedCodePoint() {
        return simplified;
    }

    @Override
    public String getSimplified() {
        return simplified < 0 ? null : TextHelper.codePointToString(simplified);
    }

    @Override
    public String getTraditional() {
        return traditional < 0 ? null : TextHelper.codePointToString(traditional);
    }

    @Override
    public boolean isSimplifiedOnly() {
        return simplified >= 0;
    }

    @Override
    public boolean isTraditionalOnly() {
        return traditional >= 0;
    }

    @Override
    public int getIndex() {
        // One code point in each form.
        return 1;
    }

    @Override
    public WordMatch findEntry(String input) {
        if (TextHelper.isEmpty(input))
            return null;
        final int first = input.codePointAt(0);
        final boolean tradMatch = traditional >= 0 && first == traditional;
        final boolean simpMatch = simplified >= 0 && first == simplified;
        if (!tradMatch && !simpMatch)
            return null;
        return new WordMatch(tradMatch, simpMatch, Character.charCount(first), input);
    }

    @Override
    public boolean covers(Segment other) {
        final Variant otherSyllable = WordOps.firstSyllable(other);
        if (otherSyllable == null || otherSyllable.getIndex() != 1)
            return false;
        // Forms missing on either side are not compared; at least one form must be shared.
        boolean matches = false;
        if (simplified >= 0) {
            final String otherSimplified = otherSyllable.getSimplified();
            if (otherSimplified != null) {
                if (otherSimplified.codePointAt(0) != simplified)
                    return false;
                matches = true;
            }
        }
        if (traditional >= 0) {
            final String otherTraditional = otherSyllable.getTraditional();
            if (otherTraditional != null) {
                return otherTraditional.codePointAt(0) == traditional;
            }
        }
        return matches;
    }

    @Override
    public void appendForms(StringBuilder simp, StringBuilder trad) {
        if (simp != null && simplified >= 0)
            simp.appendCodePoint(simplified);
        if (trad != null && traditional >= 0)
            trad.appendCodePoint(traditional);
    }

    @Override
    public boolean isAmbiguous() {
        // Ambiguous when no form tells the character: missing, or the '？' that pads unaligned forms.
        return (simplified < 0 || simplified == '\uff1f') && (traditional < 0 || traditional == '\uff1f');
    }

    @Override
    public boolean hasAnnotation() {
        return Character.isWhitespace(simplified >= 0 ? simplified : traditional);
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public boolean visit(VariantVisitor visitor) {
        return visitor.onVariant(0, this);
    }

    @Override
    public boolean matchesForm(String form) {
        return (simplified >= 0 && form.indexOf(simplified) >= 0)
                || (traditional >= 0 && form.indexOf(traditional) >= 0);
    }

    @Override
    public int getKind() {
        return WordOps.differenceFlags(getTraditional(), getSimplified());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof CharInfo))
            return false;
        final CharInfo other = (CharInfo) obj;
        return traditional == other.traditional && simplified == other.simplified;
    }

    @Override
    public int hashCode() {
        return 31 * traditional + simplified;
    }

    @Override
    public String toString() {
        final String trad = getTraditional();
        final String simp = getSimplified();
        if (trad == null)
            return "[" + simp + "]";
        return (simp == null || simp.equals(trad)) ? trad : trad + "[" + simp + "]";
    }
}
