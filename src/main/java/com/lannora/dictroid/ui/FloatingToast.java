/*
 * A text view that serves as a toast's custom view and draws its own rounded background with a
 * drop shadow. The constructor sizes the shadow and the padding so the text clears the shadow
 * margin, then creates the toast and attaches itself to it. show sets the text and displays the
 * toast. onDraw paints the rounded rectangle, inset by the shadow radius, before the text.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.lannora.dictroid.util.UserPreferences;

import com.lannora.dictroid.util.BitmapFiles;

public class FloatingToast extends AppCompatTextView {

    private final int inset;
    private final int shadowOffset;
    private final RectF bounds = new RectF();
    private final Paint shadowPaint;
    private final Toast toast;
    private final int shadowRadius;
    private final int cornerRadius;

    public FloatingToast(Context context) {
        super(context);
        UserPreferences.getInstance(context);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowRadius = BitmapFiles.dpToPixels(6, context);
        // The shadow is pushed down by a third of its radius. Example: a 6dp radius gives a 2dp
        // downward offset.
        shadowOffset = shadowRadius / 3;
        shadowPaint.setShadowLayer(shadowRadius, 0, shadowOffset, Color.GRAY);
        int backgroundColor = UiViewUtils.getColorAttr(context, android.R.attr.colorBackground);
        shadowPaint.setColor(backgroundColor);

        int padding = BitmapFiles.dpToPixels(8, context);
        inset = shadowRadius;
        cornerRadius = BitmapFiles.dpToPixels(8, context);

        int paddingStart = BitmapFiles.dpToPixels(3, context);
        int paddingTop = BitmapFiles.dpToPixels(1, context);
        int paddingEnd = BitmapFiles.dpToPixels(5, context);
        int paddingBottom = padding;
        // Each side adds the inset, and the bottom also adds shadowOffset. This matches the
        // rectangle in onDraw, so the text stays inside the drawn background.
        setPadding(paddingStart + padding + inset, paddingTop + padding + inset, paddingEnd + padding + inset, paddingBottom + inset + shadowOffset);
        setMinWidth(BitmapFiles.dpToPixels(200, context));
        setTextColor(UiViewUtils.getPrimaryTextColor(context));
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size is 14 scaled pixels.
        int textSizeUnit = 2;
        setTextSize(textSizeUnit, 14);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        // Created with empty text. show fills in the real text before displaying.
        toast = android.widget.Toast.makeText(context, "", android.widget.Toast.LENGTH_LONG);
        toast.setView(this);
        // Software layer so that the paint's shadow layer is rendered
        setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);
    }

    public static FloatingToast makeToast(CharSequence text, Context context) {
        FloatingToast tooltip = new FloatingToast(context);
        tooltip.show(text);
        return tooltip;
    }

    public Toast getToast() {
        return toast;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int top = inset;
        // The bottom leaves room for the inset plus the downward shadow offset, so the shadow fits
        // inside the measured view.
        int bottom = height - inset - shadowOffset;
        bounds.set(inset, top, width - inset, bottom);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shadowPaint);

        // The background is drawn first so the text paints over it.
        super.onDraw(canvas);
    }

    public void dismiss() {
        toast.cancel();
    }

    public Toast show(CharSequence text) {
        setText(text);
        toast.show();
        return toast;
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }
}
