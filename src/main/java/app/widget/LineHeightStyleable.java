package app.widget;

import com.lannora.dictroid.R;

/**
 * The attribute sets that {@link LineHeightTextView} reads its line height from, with the index
 * of each attribute in its set. The attribute ids of a set are in ascending order, as
 * obtainStyledAttributes requires.
 */
public abstract class LineHeightStyleable {

    /**
     * Read from a text appearance style: the platform line height, then the library's.
     */
    public static final int[] THEME_LINE_HEIGHT_ATTRS = {
            android.R.attr.lineHeight, R.attr.lineHeight};
    public static final int LINE_HEIGHT_ATTR = 0;
    public static final int LINE_HEIGHT_FALLBACK_ATTR = 1;

    /**
     * Read from the view's attributes: its text appearance style and its own line heights.
     */
    public static final int[] STYLE_ATTRS = {
            android.R.attr.textAppearance, android.R.attr.lineHeight, R.attr.lineHeight};
    public static final int STYLE_LINE_HEIGHT = 0;
    public static final int HAS_LINE_HEIGHT_PRIMARY = 1;
    public static final int HAS_LINE_HEIGHT_FALLBACK = 2;
}
