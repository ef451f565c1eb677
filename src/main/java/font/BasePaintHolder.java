/*
 * Shares a text paint built at size 256 with the given typeface, plus a reusable bounds Rect, with
 * subclasses that measure text through them.
 */
package font;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

abstract class BasePaintHolder {

    protected final Rect bounds = new Rect();

    protected final TextPaint paint;

    protected BasePaintHolder(TextPaint paint) {
        this.paint = paint;
    }

    protected static TextPaint createPaint(Typeface typeface) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(256);
        paint.setTypeface(typeface);
        return paint;
    }

}
