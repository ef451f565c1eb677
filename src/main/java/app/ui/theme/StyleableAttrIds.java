package app.ui.theme;

import com.lannora.lib.common.R;

/**
 * Styleable attribute arrays of the app's custom views.
 */
public abstract class StyleableAttrIds {

    /**
     * Index 0 is the color, index 1 the stroke width.
     */
    public static final int[] circularProgressBar = R.styleable.CircularProgressBar;
}
