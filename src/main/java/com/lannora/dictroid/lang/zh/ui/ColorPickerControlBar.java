/*
 * Draws a horizontal slider whose track is a gradient between two colors, with a round pointer
 * marking a fraction from 0 to 1, and reports that fraction while the user drags. Sizes come from
 * attributes once; measuring and size changes then fix the track width, which rebuilds the
 * gradient and the two pixel/fraction factors that drawing and touch handling share. Callers set
 * colors and the start fraction through setColors and receive changes through the listener.
 */
package com.lannora.dictroid.lang.zh.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lannora.lib.common.R;

public class ColorPickerControlBar extends View {
    private int trackWidth;
    private int pointerRadius;
    private Paint trackPaint;
    private Paint shadowPaint;
    private Paint pointerPaint;

    private float fraction;
    private RectF trackRect = new RectF();

    private int barHeight;
    private Shader gradientShader;


    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; ACTION_MOVE moves the pointer only while it is
     * set.
     */
    private boolean dragging;

    private int startColor = Color.BLACK;

    private int endColor = Color.BLACK;
    /**
     * Keeps the attribute track width as the desired width for onMeasure, while trackWidth is
     * overwritten by measurement.
     */
    private int baseWidth;
    /**
     * valuePerPixel and pixelsPerValue are reciprocals, recomputed whenever trackWidth changes:
     * with a 200 px track one pixel is 0.005 of the range.
     */
    private float valuePerPixel;
    private int inset;
    private float pixelsPerValue;

    private PositionChangeListener positionListener = null;

    public ColorPickerControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    private void readAttributes(
            AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.ColorPickerControlBar, defStyle, 0);

        Resources res = getContext().getResources();
        barHeight = a.getDimensionPixelSize(
                R.styleable.ColorPickerControlBar_barHeight,
                res.getDimensionPixelSize(R.dimen.color_picker_bar_height));
        baseWidth = trackWidth = a.getDimensionPixelSize(
                R.styleable.ColorPickerControlBar_trackWidth,
                res.getDimensionPixelSize(R.dimen.color_picker_track_width));
        pointerRadius = a.getDimensionPixelSize(R.styleable.ColorPickerControlBar_pointerRadius,
                res.getDimensionPixelSize(R.dimen.color_picker_pointer_radius));
        inset = a.getDimensionPixelSize(R.styleable.ColorPickerControlBar_inset,
                res.getDimensionPixelSize(R.dimen.color_picker_inset));

        a.recycle();

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // gradientShader is still null here, so the track has no gradient until setColors or
        // onSizeChanged builds one.
        trackPaint.setShader(gradientShader);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(0x50);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setColor(0xFF81FF00);

        valuePerPixel = 1f / trackWidth;
        pixelsPerValue = trackWidth / 1f;
    }

    public void setColors(int startColor, int endColor, int pointerColor,
            float initFraction) {
        this.startColor = startColor;
        this.endColor = endColor;
        gradientShader = new LinearGradient(inset, 0, trackWidth + inset,
                barHeight, new int[] { startColor, endColor }, null,
                Shader.TileMode.CLAMP);
        trackPaint.setShader(gradientShader);
        fraction = initFraction;
        pointerPaint.setColor(pointerColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fraction to x: with inset 10 and a 200 px track, fraction 0.5 gives round(0.5 × 200) +
        // 10 = 110. Track and pointer are centred on y = inset, half the 2 × inset height from
        // onMeasure, and the shadow's radius of inset fills that height.
        int pixel = Math.round(fraction * pixelsPerValue) + inset;
        // draw the track
        canvas.drawRect(trackRect, trackPaint);
        // draw the pointer's 'shadow'
        canvas.drawCircle(pixel, inset, inset,
                shadowPaint);
        // draw the pointer
        canvas.drawCircle(pixel, inset, pointerRadius,
                pointerPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired width leaves room for the track plus the inset on
        // each side.
        int desiredWidth = baseWidth + inset * 2;
        int measuredHeight, measuredWidth;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // EXACTLY takes the parent's width, AT_MOST caps the desired width at the limit, any other
        // mode uses the desired width; baseWidth 200 with inset 10 wants 220, and an AT_MOST limit
        // of 180 yields 180 with a 160 px track.
        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            measuredWidth = Math.min(desiredWidth, widthSize);
        } else {
            measuredWidth = desiredWidth;
        }

        trackWidth = measuredWidth - inset * 2;

        // The height is the inset above and below the track's centre line
        measuredHeight = inset * 2;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The track rect is barHeight tall and centred on y = inset; barHeight / 2 is integer
        // division, so an odd height loses a pixel.
        trackWidth = w - inset * 2;

        // Update the track rectangle
        trackRect.set(inset, inset - barHeight / 2, trackWidth
                + inset, inset + barHeight / 2);

        if (!isInEditMode()) {
            gradientShader = new LinearGradient(inset, 0, trackWidth + inset,
                barHeight, new int[] { startColor, endColor }, null,
                Shader.TileMode.CLAMP);
        } else {
            gradientShader = new LinearGradient(inset, 0, trackWidth + inset,
                    barHeight, new int[] { startColor, endColor }, null,
                    Shader.TileMode.CLAMP);
        }
        
        trackPaint.setShader(gradientShader);

        valuePerPixel = 1f / trackWidth;
        pixelsPerValue = trackWidth / 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops parents such as scrolling containers from taking over the gesture, so drags stay
        // with the bar.
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX();
        int newPixel = -1;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            dragging = true;
            // A press inside the track jumps the pointer there; a press outside leaves it but
            // still starts dragging.
            if (x >= inset && x <= inset + trackWidth) {
                newPixel = Math.round(x);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragging) {
                if (x >= inset && x <= inset + trackWidth) {
                    newPixel = Math.round(x);
                } else if (x < inset) {
                    newPixel = inset;
                } else if (x > inset + trackWidth) {
                    newPixel = inset + trackWidth;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            dragging = false;
            break;
        }

        // newPixel stays -1 when nothing moved; while no listener is registered the stored
        // fraction and redraw are skipped as well.
        if (newPixel >= 0 && positionListener != null) {
            fraction = pixelToFraction(newPixel);
            invalidate();

            positionListener.onPositionChanged(fraction);
        }
        return true;
    }

    private float pixelToFraction(int atPixel) {
        // Inverse of onDraw's mapping: x = 110 with inset 10 and a 200 px track gives (110 − 10) ×
        // 0.005 = 0.5; results below 0 or at least 1 are clamped.
        float ret = (atPixel - inset) * valuePerPixel;
        if (ret < 0) {
            ret = 0;
        } else if (ret >= 1) {
            ret = 1;
        }

        return ret;
    }

    public void setOnPositionChangeListener(PositionChangeListener listener) {
        this.positionListener = listener;
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    public interface PositionChangeListener {
        /**
         * Called when the user moves the pointer on the track.
         * 
         * @param fraction float between 0 and 1 inclusive.
         */
        public void onPositionChanged(float fraction);
    }
}
