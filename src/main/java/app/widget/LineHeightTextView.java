package app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.res.PreferenceKeys;
import resources.BooleanSettings;
import resources.TypedArrayHelper;
import com.lannora.dictroid.framework.ThemeOverlays;

/**
 * An extension of {@link TextView} that adds support for custom line heights specified via an
 * attribute.
 */
public class LineHeightTextView extends AppCompatTextView {

    /**
     * Creates a new text view.
     *
     * @param context A context for the text view.
     * @param attrs   An attribute set for the text view.
     */
    public LineHeightTextView(Context context, AttributeSet attrs) {
        // Uses the platform textViewStyle so default styling matches a plain TextView inflated
        // from XML.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * Processes {@code themeResId} and applies the line height setting if available.
     *
     * @param themeResId A style resource ID.
     */
    private void applyLineHeight(Resources.Theme theme, int themeResId) {
        // Reads the line height from the style resource itself, not from the attribute set.
        TypedArray a = theme.obtainStyledAttributes(themeResId,
                LineHeightStyleable.THEME_LINE_HEIGHT_ATTRS);
        int lineHeight = findFirstAttr(getContext(), a, LineHeightStyleable.LINE_HEIGHT_ATTR,
                LineHeightStyleable.LINE_HEIGHT_FALLBACK_ATTR);
        a.recycle();

        // A negative value means neither attribute resolved, and then the current line height is
        // left unchanged.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    /**
     * Checks whether line height spacing is enabled.
     *
     * @param context A context.
     * @return {@code true} if line height spacing is enabled.
     */
    private static boolean isLineHeightEnabled(Context context) {
        // Defaults to enabled when the setting has never been stored.
        return BooleanSettings.getBoolean(context,
                PreferenceKeys.LINE_HEIGHT_ENABLED,
                true);
    }

    /**
     * Gets the style resource referenced by the given attributes, if present.
     *
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *                     resource that supplies default values for the view. Can be 0 to not look
     *                     for defaults.
     * @param defStyleRes  A resource identifier of a style resource that supplies default values for
     *                     the view, used only if defStyleAttr is 0 or can not be found in the
     *                     theme. Can be 0 to not look for defaults.
     * @return The referenced style resource ID or -1 if undefined.
     */
    private static int getLineHeightAttr(Resources.Theme theme, AttributeSet attrs, int defStyleAttr,
                                        int defStyleRes) {
        TypedArray a = theme.obtainStyledAttributes(attrs,
                LineHeightStyleable.STYLE_ATTRS, defStyleAttr, defStyleRes);
        // -1 means no style is referenced; applyStyleAttrs checks for exactly this value.
        int lineHeight = a.getResourceId(LineHeightStyleable.STYLE_LINE_HEIGHT, -1);
        a.recycle();
        return lineHeight;
    }

    /**
     * If line height support is enabled and the given attributes do not define a line height,
     * applies the line height of the style they reference.
     *
     * @param attrs An attribute set for the view.
     */
    private void applyStyleAttrs(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (isLineHeightEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            // A line height already resolved from attrs or the default style wins; the referenced
            // style is only a fallback.
            if (!hasLineHeightAttr(context, theme, attrs, defStyleAttr, defStyleRes)) {
                int styleLineHeight = getLineHeightAttr(theme, attrs, defStyleAttr, defStyleRes);
                if (styleLineHeight != -1) {
                    applyLineHeight(theme, styleLineHeight);
                }
            }
        }
    }

    /**
     * Returns the dimension pixel size for the first attribute for which a value could be retrieved.
     *
     * @param context A context.
     * @param ta      A typed array to look the attributes up in.
     * @param attrIds A list of attribute IDs to be checked.
     * @return The associated dimension pixel size.
     */
    private static int findFirstAttr(Context context, TypedArray ta, int... attrIds) {
        int value = -1;
        // Stops at the first non-negative size, so earlier ids take priority: with ids A and B and
        // only B set, B's size is returned, and with neither set, -1.
        for (int i = 0; i < attrIds.length && value < 0; i++) {
            value = TypedArrayHelper.getDimensionPixelSize(context, ta, attrIds[i], -1);
        }
        return value;
    }

    /**
     * Finds out whether the specified attribute set contains a line height attribute.
     *
     * @param context      A context.
     * @param theme        The theme to resolve the attributes with.
     * @param attrs        An attribute set, possibly containing a line height attribute.
     * @param defStyleAttr An optional default style attribute.
     * @param defStyleRes  An optional default style resource.
     * @return {@code true} if the attribute set contains a line height attribute.
     */
    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme,
                                             AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = theme.obtainStyledAttributes(attrs, LineHeightStyleable.STYLE_ATTRS, defStyleAttr,
                defStyleRes);
        int value = findFirstAttr(context, a, LineHeightStyleable.HAS_LINE_HEIGHT_PRIMARY,
                LineHeightStyleable.HAS_LINE_HEIGHT_FALLBACK);
        a.recycle();
        // Any non-negative size counts as present, including 0.
        return value != -1;
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        // Runs after super so the line height from the resId style is applied last.
        if (isLineHeightEnabled(context)) {
            applyLineHeight(context.getTheme(), resId);
        }
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // applyStyleAttrs must follow super because it reads getContext(); this constructor always
        // passes 0 as defStyleRes.
        super(ThemeOverlays.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyStyleAttrs(attrs, defStyleAttr, 0);
    }
}
