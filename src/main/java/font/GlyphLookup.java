/*
 * Answers whether a string has a glyph, as a plain yes or no.
 */
package font;

interface GlyphLookup {

    boolean hasGlyph(String chinese);

}
