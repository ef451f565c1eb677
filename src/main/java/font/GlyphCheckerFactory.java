/*
 * Builds both parts of a glyph checker for a typeface around one shared paint at default size. One
 * part is a lookup that is just TextPaint.hasGlyph; the other is a definer that also compares the
 * string with the default typeface.
 */
package font;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;

abstract class GlyphCheckerFactory {

    static Pair<GlyphLookup, GlyphDefiner> createCheckerPair(
            final Typeface typeface) {
        final TextPaint paint = new TextPaint();
        paint.setTypeface(typeface);
        GlyphLookup basicChecker = new GlyphLookup() {

            @Override
            public boolean hasGlyph(String chineseChars) {
                return paint.hasGlyph(chineseChars);
            }

        };

        final BoundsGlyphChecker boundsChecker =
                BoundsGlyphChecker.create(typeface);

        final BitmapGlyphChecker bitmapChecker =
                BitmapGlyphChecker.create(typeface);

        // Runs the cheapest test first. No glyph gives UNDEFINED. Differing first-character bounds
        // at size 256, or differing 8-pixel bitmaps, give DEFINED. Matching both ways gives
        // FALLBACK, meaning it looks as the default typeface draws it.
        GlyphDefiner basicDefiner = new GlyphDefiner() {
            @Override
            public DefinitionStatus getStatus(String chineseChars) {
                if (!paint.hasGlyph(chineseChars)) {
                    return DefinitionStatus.UNDEFINED;
                }
                if (!boundsChecker.hasSameBounds(chineseChars)) {
                    return DefinitionStatus.DEFINED;
                }
                if (!bitmapChecker.isRenderedSame(chineseChars)) {
                    return DefinitionStatus.DEFINED;
                }
                // same bounds and same pixels as the default font
                return DefinitionStatus.FALLBACK;
            }

        };
        return Pair.create(basicChecker, basicDefiner);
    }
}
