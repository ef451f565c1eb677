package com.lannora.dictroid.framework;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Applies the theme that a view's attributes name to the context the view is built with.
 */
public abstract class ThemeOverlays {

    /**
     * Returns the context wrapped in the theme given by {@code android:theme} in the attributes or
     * the default style, or the context itself when no theme is given or it already carries that
     * theme.
     */
    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.theme}, defStyleAttr, defStyleRes);
        final int themeResId = a.getResourceId(0, 0);
        a.recycle();
        if (themeResId == 0) {
            return context;
        }
        if (context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == themeResId) {
            return context;
        }
        return new ContextThemeWrapper(context, themeResId);
    }
}
