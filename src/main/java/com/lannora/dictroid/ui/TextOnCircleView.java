/*
 * Draws a filled circle in the largest square that fits inside the padded view and centers
 * upper-cased text on it. onSizeChanged works out the radius, center, base text size and text
 * baseline. onDraw uses them and shrinks the text through a copied paint when its measured width
 * is more than 1.5 times the radius. setCircleColor swaps in a new circle paint, and new colors or
 * text appear the next time the view draws.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import com.lannora.dictroid.util.BitmapFiles;

public class TextOnCircleView extends View {

    /**
     * Static, so every instance starts with the same text color.
     */
    private static int defaultTextColor = Color.WHITE;

    private PointF circleCenter = new PointF();
    /**
     * Holds -1 until the first onSizeChanged computes the radius from the view's size.
     */
    private float circleRadius = -1;

    private TextPaint textPaint;
    private Paint circlePaint;

    private PointF textPosition = new PointF();

    private String text = null;

    public TextOnCircleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    private void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(defaultTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setCircleColor(Color.GRAY);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // Returns the width minimum, so the suggested minimum size is a 48dp square.
        return getSuggestedMinimumWidth();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return BitmapFiles.dpToPx(48, getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(circleCenter.x, circleCenter.y, circleRadius, circlePaint);

        if (text != null) {

            final float textLen = textPaint.measureText(text);
            final TextPaint paintToUse;
            final float scaleAreaFactor = 1.5f; // don't want text to be entire radius
            final float ideaTextSpace = circleRadius * scaleAreaFactor;
            // Example: a radius of 40 gives 60px of room. Text measuring 80px gives a scale of
            // 0.75, so a copied paint draws at 0.75 of the size; text measuring 50px gives 1.2 and
            // the shared paint is used as it is. Copying keeps textPaint at its base size for
            // later draws.
            final float textSizeScale = ideaTextSpace / textLen;
            if (textSizeScale < 1) {
                // if text too big, we need a scaled text paint
                paintToUse = new TextPaint(textPaint);
                paintToUse.setTextSize(textPaint.getTextSize() * textSizeScale);
            } else {
                paintToUse = textPaint;
            }

            canvas.drawText(text, textPosition.x, textPosition.y, paintToUse);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        final float pad = getPaddingLeft() + getPaddingRight();
        final float padV = getPaddingTop() + getPaddingBottom();
        final float wCon = w - pad;
        final float hCon = h - padV;
        // Example without padding: for w=100 and h=140, wCon 100 is less than hCon 140, so the
        // radius is 50 and the center is (50, 70), centering the circle vertically.
        if (wCon < hCon) {
            circleRadius = wCon / 2f;
            circleCenter = new PointF(circleRadius, circleRadius + (hCon - wCon) / 2f);
        } else {
            circleRadius = hCon / 2f;
            circleCenter = new PointF(circleRadius + (wCon - hCon) / 2f, circleRadius);
        }
        // offset center point by needed amount
        circleCenter.offset(this.getPaddingLeft(), this.getPaddingTop());

        // text size must be set before reading the font metrics
        textPaint.setTextSize(circleRadius / 1.5f);
        final Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their average puts the middle of
        // the glyphs on the circle center. With ascent -30 and descent 8 the baseline is center.y
        // + 11.
        textPosition = new PointF(circleCenter.x, circleCenter.y - (metrics.ascent + metrics.descent) / 2f);
    }

    public void setCircleColor(int color) {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(color);
    }

    public void setCircleColorResId(int colorResId) {
        setCircleColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setText(final String text) {
        if (text == null) {
            this.text = null;
        } else {
            // Locale.US keeps upper-casing the same whatever the device locale is; null clears the
            // text so only the circle is drawn.
            this.text = text.toUpperCase(Locale.US);
        }
    }

}
