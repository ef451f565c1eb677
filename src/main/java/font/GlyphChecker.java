/*
 * Combines glyph presence and definition status with the typeface checked.
 */
package font;

import android.graphics.Typeface;

public interface GlyphChecker extends GlyphLookup, GlyphDefiner {

    @Override
    boolean hasGlyph(String chinese);

    Typeface getTypeface();
}
