package com.lannora.dictroid.lang.zh.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lannora.dictroid.util.TextHelper;
import com.lannora.lib.common.AppResources;

import java.util.Arrays;

/**
 * A color picker view, consisting of a hue ring. Optional control bars can
 * be attached to set the saturation and value of the color.
 */
public class ColorPicker extends View {

    /**
     * Colors to use for the hue spectrum.
     */
    private static final int[] HUE_COLORS = {
            0xFFFF0000,
            0xFFFF00FF,
            0xFF0000FF,
            0xFF00FFFF,
            0xFF00FF00,
            0xFFFFFF00,
            0xFFFF0000
    };

    /**
     * Half the measured size; onDraw and onTouchEvent shift by it so the ring's centre is the
     * origin.
     */
    private float centerOffset;

    // Color picker and bars
    private int ringWidth;
    /**
     * Starts as the styled radius but is recomputed in onMeasure from the measured size; padding
     * keeps the styled value.
     */
    private int radius;
    private int pointerRadius;
    private int pointerFillRadius;
    private int padding;
    private int centerTextColor;
    private CharSequence centerText;
    /**
     * The rectangle enclosing the color ring
     */
    private RectF ringBounds = new RectF();
    /**
     * The angle at which the pointer is currently placed, in radians
     */
    private float angle;
    /**
     * <code>true</code> if the user clicked on the pointer to start the drag
     */
    private boolean dragging = false;

    /**
     * Gradient colors run red, magenta, blue, cyan, green, yellow, red, so hue falls as the angle
     * grows; the repeated red closes the ring without a seam.
     */
    private Paint ringPaint;
    private Paint shadowPaint;
    private Paint pointerPaint;
    private TextPaint centerTextPaint;
    /**
     * The hue (H), saturation (S) and value (V) color model representation of
     * the selected color
     */
    private final float[] hsv = new float[3];
    /**
     * Wired to the saturation bar: its position is the saturation directly.
     */
    private ColorPickerControlBar hueBar = null;
    /**
     * Its position is 1 - value, so the bar runs from full value to black.
     */
    private ColorPickerControlBar valueBar = null;
    private OnColorChangedListener onColorChangedListener;

    /**
     * A callback interface to be notified when the color in the color picker
     * has changed.
     */
    public interface OnColorChangedListener {

        /**
         * Notifies that the color has changed.
         *
         * @param color The new color
         */
        void onColorChanged(int color);
    }

    /**
     * Create a new color wheel object
     *
     * @param context the application context of the view
     * @param attrs   the attributes to apply to the color wheel
     */
    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    /**
     * Convert the hue angle read from the color picker to an RGB color, based
     * on the section of the color ring we are in.
     *
     * @param angle the angle on the color ring to convert (in radians)
     * @return an integer with red, green and blue values
     */
    private static int hueToColor(float angle) {
        // There are 2PI total radians. Divide by that to normalize the the hue
        // to 1 (positive).
        float hue = (float) (angle / (2 * Math.PI));
        // Negative angles wrap around.
        if (hue < 0) {
            hue += 1;
        }
        // After wrapping, atan2 angles in [-PI, PI] give a hue in [0, 1), so i below stays at most
        // 5 and i + 1 stays inside HUE_COLORS.
        if (hue <= 0.0f) {
            // The hue is less than or equal to zero, so we return the first
            // color.
            return HUE_COLORS[0];
        } else if (hue >= 1.0f) {
            // The hue is greater than or equal to one, so we return the last
            // color.
            return HUE_COLORS[HUE_COLORS.length - 1];
        } else {
            // The hue falls between two of the colors; interpolate between
            // them.
            hue *= HUE_COLORS.length - 1;
        }
        // Example: angle -PI/2 gives hue 0.75, times 6 is 4.5, so i = 4 (green) and p = 0.5 toward
        // yellow, giving red 128, green 255, blue 0.
        int i = (int) hue;
        float p = hue - i;
        int c0 = HUE_COLORS[i];
        int c1 = HUE_COLORS[i + 1];
        int a = interpolate(Color.alpha(c0), Color.alpha(c1), p);
        int r = interpolate(Color.red(c0), Color.red(c1), p);
        int g = interpolate(Color.green(c0), Color.green(c1), p);
        int b = interpolate(Color.blue(c0), Color.blue(c1), p);
        return Color.argb(a, r, g, b);
    }

    /**
     * @param c0 the lower value to interpolate from
     * @param c1 the upper value to interpolate to
     * @param p  the fraction of the way from c0 to c1
     * @return the resulting value, as computed by linear
     * interpolation
     */
    private static int interpolate(int c0, int c1, float p) {
        // Rounds rather than truncates: 0 to 255 at p = 0.5 gives 128.
        return c0 + Math.round(p * (c1 - c0));
    }

    /**
     * Get a point on the hue ring, as a two-dimensional float (x,y) coordinate
     *
     * @param angle the angle on the hue ring, in radians
     * @return the x (index 0) and y (index 1) coordinates, respectively
     */
    private float[] pointOnRing(float angle) {
        // Canvas y grows downward, so a positive angle moves clockwise and -PI/2 is the top of the
        // ring.
        return new float[] {
                (float) (radius * Math.cos(angle)),
                (float) (radius * Math.sin(angle))
        };
    }

    /**
     * @return a copy of the HSV tuple used in the color picker (see
     * <code>hsv</code>)
     */
    private float[] copyHsv() {
        return Arrays.copyOf(hsv, hsv.length);
    }

    /**
     * Initialize and bind attributes to class-level fields
     *
     * @param attrs    the attributes to apply
     * @param defStyle the default style of the attributes
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        
        // Initialize to specified attributes
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                AppResources.Styleable.ColorPicker);
        Resources res = getContext().getResources();
        ringWidth = a.getDimensionPixelSize(
                AppResources.Styleable.ColorPicker_ringWidth,
                res.getDimensionPixelSize(AppResources.Dimen.color_picker_ring_width)
        );
        radius = a.getDimensionPixelSize(
                AppResources.Styleable.ColorPicker_radius,
                res.getDimensionPixelSize(AppResources.Dimen.color_picker_radius)
        );
        // Kept as the styled radius so onMeasure's preferred size does not shrink when radius is
        // recomputed there.
        padding = radius;
        pointerFillRadius = a.getDimensionPixelSize(
                AppResources.Styleable.ColorPicker_pointerFillRadius,
                res.getDimensionPixelSize(AppResources.Dimen.color_picker_pointer_fill_radius)
        );
        pointerRadius = a.getDimensionPixelSize(
                AppResources.Styleable.ColorPicker_pointerRadius,
                res.getDimensionPixelSize(AppResources.Dimen.color_picker_pointer_radius)
        );
        centerTextColor = a.getColor(
                AppResources.Styleable.ColorPicker_centerTextColor,
                Color.BLUE
        );
        a.recycle();

        // Initialize starting angle
        angle = -(float) Math.PI / 2;

        // Initialize ring paint
        SweepGradient colorGradient = new SweepGradient(0, 0, HUE_COLORS, null);
        // The sweep centre (0, 0) matches the translated origin, and evenly spaced colors match
        // the segments hueToColor interpolates.
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(colorGradient);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);

        // Initialize shadow paint
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        // Alpha 80 of 255 makes the outer pointer circle a translucent dark rim.
        shadowPaint.setAlpha(80);

        // Initialize pointer

        int startColor = hueToColor(angle);
        // Seeds hsv from the starting pointer color, so hsv agrees with the pointer before any bar
        // is attached.
        Color.colorToHSV(startColor, hsv);
        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setColor(startColor);

        // Initialize center text paint

        centerTextPaint = new TextPaint();
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setColor(centerTextColor);
        centerTextPaint.setAntiAlias(true);
        updateTextSize();
    }

    /**
     * Update the pointer color
     */
    private void updatePointerColor() {
        // The pointer shows the pure hue and fades with saturation times value: s = 1, v = 1 gives
        // 256, capped to 255; s = 0.5, v = 1 gives 128.
        int pointerColor = Color.HSVToColor(Math.min((int) (hsv[1] * 256 * hsv[2]), 255),
                new float[]{hsv[0], 1.0f, 1.0f});
        pointerPaint.setColor(pointerColor);
        invalidate();
    }

    /**
     * Update the size of the text in the center
     */
    private void updateTextSize() {
        // Guards calls made before initAttributes has created the paint.
        if (centerTextPaint == null) {
            return;
        }
        // Integer arithmetic: a radius of 90 gives a text size of 60.
        centerTextPaint.setTextSize(radius * 2 / 3);
    }

    /**
     * Update the hue bar to display the currently selected saturation
     */
    private void updateHueBar() {
        // If the control bar does not exist yet, wait until it does before
        // attempting to update it
        if (hueBar == null) {
            return;
        }
        // The bar gradient spans saturation 0 to 1 at the current hue and value; the bar position
        // is the saturation itself.
        float currentSaturation = hsv[1];
        float[] gradientHsv = copyHsv();
        gradientHsv[1] = 0;
        int color0 = Color.HSVToColor(gradientHsv);
        gradientHsv[1] = 1;
        int color1 = Color.HSVToColor(gradientHsv);
        int pointerColor = Color.HSVToColor(hsv);
        hueBar.setColors(color0, color1, pointerColor, currentSaturation);
        invalidate();
    }

    /**
     * Update the value bar to display the currently selected hue and
     * saturation
     */
    private void updateValueBar() {
        // If the control bar does not exist yet, wait until it does before
        // attempting to update it
        if (valueBar == null) {
            return;
        }
        float[] gradientHsv = copyHsv();
        gradientHsv[2] = 1;
        int color0 = Color.HSVToColor(gradientHsv);
        gradientHsv[2] = 0;
        int color1 = Color.HSVToColor(gradientHsv);
        int pointerColor = Color.HSVToColor(hsv);
        // Position is inverted because color0 is value 1 and color1 is value 0.
        valueBar.setColors(color0, color1, pointerColor, 1 - hsv[2]);
        invalidate();
    }

    /**
     * Must be called before any saturation change, since setSaturation uses hueBar without a null
     * check.
     */
    public void setHueBar(ColorPickerControlBar hueBar) {
        this.hueBar = hueBar;
        hueBar.setOnPositionChangeListener(new ColorPickerControlBar.PositionChangeListener() {
            @Override
            public void onPositionChanged(float position) {
                setSaturation(position);
            }
        });
    }

    /**
     * Must be called before any value change, since setValue uses valueBar without a null check.
     */
    public void setValueBar(ColorPickerControlBar valueBar) {
        this.valueBar = valueBar;
        valueBar.setOnPositionChangeListener(new ColorPickerControlBar.PositionChangeListener() {
            @Override
            public void onPositionChanged(float position) {
                setValue(1 - position);
            }
        });
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    public ColorPicker.OnColorChangedListener getOnColorChangedListener() {
        return onColorChangedListener;
    }

    public void notifyColorChanged(int color) {
        if (onColorChangedListener != null) {
            onColorChangedListener.onColorChanged(color);
        }
    }

    /**
     * Hue changes both bar gradients, so both are rebuilt, not just their pointer colors.
     */
    public void setHue(float hue) {
        hsv[0] = hue;
        // When value or saturation are close to zero, the hue will
        // collapse
        if (hsv[2] < 0.1f) {
            // If value is low, raise it so the hue is visible
            hsv[2] = 1;
        } else if (hsv[2] > 0.9f && hsv[1] < 0.1f) {
            // If value is high but saturation is low, raise saturation
            hsv[1] = 1;
        }
        // Update views
        updatePointerColor();
        updateValueBar();
        updateHueBar();
        // Notify listeners
        notifyColorChanged(Color.HSVToColor(hsv));
    }

    /**
     * The saturation bar's gradient does not depend on saturation, so only its pointer color
     * changes; the value bar's gradient does and is rebuilt.
     */
    public void setSaturation(float saturation) {
        hsv[1] = saturation;
        int currentColor = Color.HSVToColor(hsv);
        // Update views
        updatePointerColor();
        updateValueBar();
        hueBar.setPointerColor(currentColor);
        // Notify listeners
        notifyColorChanged(currentColor);
    }

    /**
     * The value bar's gradient does not depend on value, so only its pointer color changes; the
     * saturation bar is rebuilt.
     */
    public void setValue(float value) {
        hsv[2] = value;
        int currentColor = Color.HSVToColor(hsv);
        // Update views
        updatePointerColor();
        valueBar.setPointerColor(currentColor);
        updateHueBar();
        // Notify listeners
        notifyColorChanged(currentColor);
    }

    /**
     * Set the text displayed in the center of the ring
     *
     * @param text the text to display
     */
    public void setCenterText(CharSequence text) {
        this.centerText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All of our positions are using our internal coordinate system.
        // Instead of translating them we let Canvas do the work for us.
        canvas.translate(centerOffset, centerOffset);
        // Draw the ring
        canvas.drawOval(ringBounds, ringPaint);
        // Draw the pointer's "shadow"
        float[] pointerPosition = pointOnRing(angle);
        // The shadow circle is drawn first so the smaller fill circle sits on top of it.
        canvas.drawCircle(pointerPosition[0],
                pointerPosition[1],
                pointerRadius,
                shadowPaint);
        // Draw the pointer's "color"
        canvas.drawCircle(pointerPosition[0],
                pointerPosition[1],
                pointerFillRadius,
                pointerPaint);
        // Draw the text in the center (if it exists)
        if (!TextHelper.isBlank(centerText)
                && (radius > 20)) {
            // Ascent is negative, so this centres the text vertically: ascent -40 and descent 10
            // give a baseline at 15.
            Paint.FontMetricsInt fm = centerTextPaint.getFontMetricsInt();
            int y = -(fm.ascent + fm.descent) / 2;
            canvas.drawText(centerText, 0, centerText.length(), 0, y, centerTextPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: styled radius 100 and pointer radius 20 give a preferred size of 240.
        int preferredSize = (padding + pointerRadius) * 2;
        // Measure
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(preferredSize, widthSize);
        } else {
            width = preferredSize;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(preferredSize, heightSize);
        } else {
            height = preferredSize;
        }
        // The view is always square, using the smaller of the two allowed sizes.
        int chosenSize = Math.min(width, height);
        setMeasuredDimension(chosenSize, chosenSize);
        // Set boundaries for our origin
        centerOffset = chosenSize * 0.5f;
        // Set ring boundaries
        radius = (chosenSize / 2) - ringWidth - pointerRadius;
        ringBounds.set(
                -radius, // left
                -radius, // top
                radius, // right
                radius // bottom
        );
        updateTextSize();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state is the Bundle built in onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("parent"));
        // Only the angle is restored; hsv is not, so the pointer is reset to the full hue at that
        // angle.
        angle = bundle.getFloat("angle");
        pointerPaint.setColor(hueToColor(angle));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable("parent", superState);
        state.putFloat("angle", angle);
        return state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tell parents to stay out of my touch business
        getParent().requestDisallowInterceptTouchEvent(true);
        float x = event.getX() - centerOffset;
        float y = event.getY() - centerOffset;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // True if the user touched the pointer
                float[] pointerPosition = pointOnRing(angle);
                // The hit test uses a square of side 2 * pointerRadius around the pointer, not a
                // circle.
                if (x >= (pointerPosition[0] - pointerRadius)
                        && x <= (pointerPosition[0] + pointerRadius)) {
                    if (y >= (pointerPosition[1] - pointerRadius)
                            && y <= (pointerPosition[1] + pointerRadius)) {
                        dragging = true;
                        invalidate();
                        return true;
                    }
                }
                // If the user pressed on nothing an outside object should
                // handle it
                getParent().requestDisallowInterceptTouchEvent(false);
                // Returning false on down means no further events of this gesture reach this view.
                return false;
            case MotionEvent.ACTION_MOVE:
                // If the user dragged the pointer (started on it) we select the
                // color at the new angle
                if (!dragging) {
                    // Let parents handle events that are ignored here
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                // atan2 gives [-PI, PI]; hueToColor wraps the negative half.
                angle = (float) Math.atan2(y, x);
                int currentColor = hueToColor(angle);
                pointerPaint.setColor(currentColor);
                float[] hueHsv = new float[3];
                Color.colorToHSV(currentColor, hueHsv);
                // setHue also updates both bars and notifies the listener.
                setHue(hueHsv[0]);
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                invalidate();
                return true;
            default:
                // Do nothing
        }
        return true;
    }

    /**
     * Set the current color of the color picker to the specified color
     *
     * @param color the color to set on the color wheel, with red, green and blue
     *              values
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        // Hue decreases clockwise on this ring, so the angle is the negated hue: hue 90 gives
        // -PI/2 (top), hue 300 gives the magenta stop.
        angle = (float) Math.toRadians(-hsv[0]);
        updatePointerColor();
        updateValueBar();
        updateHueBar();
        // Notify listeners
        notifyColorChanged(color);
    }

    /**
     * Set a callback to be invoked when the color of the color picker
     * changes.
     *
     * @param listener an object implementing the {@linkplain OnColorChangedListener
     *                 color changed listener interface}
     */
    public void setOnColorChangedListener(
            OnColorChangedListener listener) {
        onColorChangedListener = listener;
    }

}
