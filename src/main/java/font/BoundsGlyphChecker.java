/*
 * Decides whether the first character of a string measures the same at size 256 with a given
 * typeface as with the default typeface.
 */
package font;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * Compares the text bounds of the first character with a typeface against
 * those with the default typeface.
 */
class BoundsGlyphChecker extends BasePaintHolder {

    private final Rect bounds2 = new Rect();

    private final TextPaint fallbackPaint;

    private BoundsGlyphChecker(TextPaint paint, TextPaint fallbackPaint) {
        super(paint);
        this.fallbackPaint = fallbackPaint;
    }

    public static BoundsGlyphChecker create(Typeface typeface) {
        TextPaint primaryPaint = createPaint(typeface);
        TextPaint fallbackPaint = createPaint(null);
        return new BoundsGlyphChecker(primaryPaint, fallbackPaint);
    }

    /**
     * Only the first UTF-16 char is measured, so the sequence must not be empty. The method is
     * synchronized because both Rects are reused across calls.
     */
    public synchronized boolean hasSameBounds(String sequence) {
        final int start = 0;
        final int end = 1;
        fallbackPaint.getTextBounds(sequence, start, end, bounds2);
        paint.getTextBounds(sequence, start, end, bounds);
        return bounds2.equals(bounds);
    }

}
