package app.res;

import com.lannora.lib.common.R;

/**
 * Theme attributes read as settings: the elevation tint of surfaces and the text line height.
 */
public abstract class PreferenceKeys {

    public static final int ENABLED = R.attr.elevationOverlayEnabled;

    public static final int TARGET_COLOR = R.attr.elevationOverlayColor;

    public static final int TINT_COLOR = R.attr.elevationOverlayAccentColor;

    public static final int OPAQUE_COLOR = R.attr.colorSurface;

    public static final int LINE_HEIGHT_ENABLED = R.attr.textAppearanceLineHeightEnabled;
}
