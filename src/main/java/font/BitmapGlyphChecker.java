package font;

import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.Arrays;

/**
 * Compares the pixels rendered with a typeface against those rendered with the
 * default typeface.
 */
class BitmapGlyphChecker extends BitmapRenderer {

    private final TextPaint fallbackPaint;

    private BitmapGlyphChecker(TextPaint paint, TextPaint fallbackPaint) {
        super(paint);
        this.fallbackPaint = fallbackPaint;
    }

    /**
     * The fallback paint carries no typeface, so it draws with the system default.
     */
    public static BitmapGlyphChecker create(Typeface typeface) {
        TextPaint primaryPaint = createPaint(typeface);
        TextPaint fallbackPaint = createPaint(null);
        return new BitmapGlyphChecker(primaryPaint, fallbackPaint);
    }

    /**
     * Note: checks whether the glyphs are rendered identically with the
     * primary and the default typeface.
     */
    public synchronized boolean isRenderedSame(String sequence) {
        // Copied because both renders share one internal buffer; without the copy the second
        // render would overwrite the first and the arrays would always match.
        byte[] primaryByteBuffer = renderToBytesCopy(sequence, paint);
        byte[] fallbackByteBuffer = renderToBytes(sequence, fallbackPaint);
        return Arrays.equals(primaryByteBuffer, fallbackByteBuffer);
    }
}
