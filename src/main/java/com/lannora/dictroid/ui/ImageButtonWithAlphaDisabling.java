/*
 * Dims the button's image when the button is disabled and restores full opacity when it is
 * enabled.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.lannora.dictroid.util.FileLog;

/**
 * Image button that changes its image alpha when disabled.
 */
public class ImageButtonWithAlphaDisabling extends AppCompatImageButton {
    private static final String TAG = "ImageButtonWithAlphaDisabling";

    /**
     * Alpha for the disabled state, computed on the first disable; -1 means it has not been
     * computed yet.
     */
    private int disabledImageAlpha = -1;

    public ImageButtonWithAlphaDisabling(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageButtonWithAlphaDisabling(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The alpha is changed only on a real state change, and super.setEnabled runs either way.
        if (this.isEnabled() != enabled) {
            final int alpha;
            if (enabled) {
                alpha = 255;
            } else {
                if (disabledImageAlpha < 0) {
                    // The -2 default lies outside 0 to 1 and so selects the fallback of 63, while
                    // a theme value of 0.5 gives (int) 127.5 = 127.
                    final float disabledAlphaFract = UiViewUtils.getFloatAttr(getContext(), android.R.attr.disabledAlpha, -2f);
                    // do alpha calculation
                    if (disabledAlphaFract >= 0f && disabledAlphaFract <= 1f) {
                        disabledImageAlpha = (int) (disabledAlphaFract * 255);
                    } else {
                        // if we cannot get alpha from attr, go with a hard coded default
                        disabledImageAlpha = 63;
                        FileLog.i(TAG, "unable to get disabledAlpha so using default: " +
                                disabledImageAlpha);
                    }
                }
                alpha = disabledImageAlpha;
            }
            setImageAlpha(alpha);
        }
        super.setEnabled(enabled);
    }
}
