package app.ui.color;

import resources.BooleanSettings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/**
 * Theme-color resolution + basic color math.
 */
public abstract class ThemeColors {
    /**
     * Scales the alpha of {@code color} by {@code alpha}/255.
     */
    public static int withAlpha(int color, int alpha) {
        // Integer math keeps the result within 0..255 when alpha is within 0..255. Example: color
        // alpha 200 with alpha 128 gives 200*128/255 = 100, truncated.
        return ColorUtils.setAlphaComponent(
                color,
                Color.alpha(color) * alpha / 255
        );
    }

    public static int resolveColorOrDefault(Context context, int resId, int defaultColor) {
        Integer color = resolveColorOrNull(context, resId);
        // A null from resolveColorOrNull means the attribute could not be resolved, so
        // defaultColor is used.
        return color != null ? color : defaultColor;
    }

    public static int resolveColorByName(Context context, int darkMode, String resName) {
        // This has no default, unlike resolveColorOrDefault, so resName must resolve.
        return resolveTypedColor(context, BooleanSettings.resolveRequired(context, darkMode, resName));
    }

    public static int resolveViewColor(View view, int resId) {
        Context viewContext = view.getContext();
        return resolveTypedColor(viewContext, BooleanSettings.resolveRequired(view, resId));
    }

    public static int resolveViewColorOrDefault(View view, int resId, int defaultColor) {
        return resolveColorOrDefault(view.getContext(), resId, defaultColor);
    }

    /**
     * Resolves a theme color attribute, or returns {@code null} when the
     * attribute can't be resolved.
     */
    public static Integer resolveColorOrNull(Context context, int resId) {
        TypedValue typedValue = BooleanSettings.resolve(context, resId);
        if (typedValue == null) return null;
        return resolveTypedColor(context, typedValue);
    }

    /** Resolves a theme color attribute to a ColorStateList, or
     * {@code null} if no state list is registered. */
    public static ColorStateList resolveColorStateList(Context context, int resId) {
        TypedValue typedValue = BooleanSettings.resolve(context, resId);
        if (typedValue == null) return null;
        // A resource reference wins over inline data. Inline data of 0 counts as no color and
        // gives null.
        if (typedValue.resourceId != 0) {
            return androidx.core.content.ContextCompat.getColorStateList(context, typedValue.resourceId);
        } else if (typedValue.data != 0) {
            return ColorStateList.valueOf(typedValue.data);
        }
        return null;
    }

    /** True if the color is non-zero and its luminance is above 0.5. */
    public static boolean isLightColor(int color) {
        // Zero would give luminance 0 anyway, so this check only skips the computation.
        return color != 0 && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    /** Composites {@code overlayColor} over {@code baseColor}. */
    public static int compositeColors(int baseColor, int overlayColor) {
        // ColorUtils takes the foreground first, so the arguments are swapped relative to this
        // method's order.
        return ColorUtils.compositeColors(overlayColor, baseColor);
    }

    /** Composites {@code overlayColor}, with its alpha scaled by {@code factor},
     * over {@code baseColor}. */
    public static int blendColors(int baseColor, int overlayColor, float factor) {
        // Example: overlay alpha 200 with factor 0.5 gives 100. Keep factor within 0..1 so the
        // scaled alpha stays in 0..255, the range setAlphaComponent accepts.
        return compositeColors(baseColor, ColorUtils.setAlphaComponent(overlayColor, Math.round(Color.alpha(overlayColor) * factor)));
    }

    /** Blends two state-resolved theme colors (via {@link #resolveViewColor})
     * into a single composited color. */
    public static int blendViewColors(View view, int baseColor, int overlayColor, float factor) {
        // Both ids must resolve, because resolveViewColor has no fallback.
        return blendColors(resolveViewColor(view, baseColor), resolveViewColor(view, overlayColor), factor);
    }

    /**
     * A nonzero resourceId points to a color resource to load. Otherwise data already holds the
     * packed ARGB value.
     */
    private static int resolveTypedColor(Context context, TypedValue typedValue) {
        return typedValue.resourceId != 0
                ? androidx.core.content.ContextCompat.getColor(context, typedValue.resourceId)
                : typedValue.data;
    }
}
