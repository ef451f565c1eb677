/*
 * Draws a string into a small 8-bit alpha bitmap with a chosen paint and returns its pixels as
 * bytes, so that two paints' renderings can be compared byte for byte. The bitmap, canvas, buffer
 * and baseline are sized once from the constructor's paint and then reused by every call, which is
 * why both render methods are synchronized.
 */
package font;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.nio.Buffer;
import java.nio.ByteBuffer;

abstract class BitmapRenderer {

    private final Bitmap bitmap;

    private final Canvas canvas;

    private final ByteBuffer buffer;

    private final float ascent;

    protected final TextPaint paint;

    protected BitmapRenderer(TextPaint paint) {
        this.paint = paint;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textSize = 8.0F;
        // At text size 8 the bitmap is 8 pixels wide, so only the leftmost 8 pixels of the string
        // are kept; its height covers the font's full top-to-bottom extent.
        int width = (int) Math.ceil(textSize);
        int height = (int) Math.ceil(Math.max(textSize, Math.abs(fm.bottom
                - fm.top)));
        ascent = -fm.top;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        canvas = new Canvas(bitmap);
        buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
    }

    protected static TextPaint createPaint(Typeface typeface) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(8);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        return paint;
    }

    /**
     * Careful - this is the internal buffer, and will be modified.
     */
    protected synchronized byte[] renderToBytes(String sequence,
            TextPaint paintForTextMeasure) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Putting the baseline at -fm.top places the font's top line on row 0.
        canvas.drawText(sequence, 0, ascent, paintForTextMeasure);

        ((Buffer) buffer).clear();
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    protected synchronized byte[] renderToBytesCopy(String sequence,
            TextPaint paintForTextMeasure) {
        // The copy is needed because the next render reuses the same array, as isRenderedSame does
        // when it renders the fallback paint.
        byte[] buffer = renderToBytes(sequence, paintForTextMeasure);
        byte[] bufferCopy = new byte[buffer.length];
        System.arraycopy(buffer, 0, bufferCopy, 0, buffer.length);
        return bufferCopy;
    }

}
