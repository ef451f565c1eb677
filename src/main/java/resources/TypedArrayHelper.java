/*
 * Static helpers that read styled attribute values from a TypedArray, plus checks on the font
 * scale. Color, drawable and tint lookups take the resource id at an index and load it through
 * AppCompatResources; the color and drawable lookups fall back to the array's own value when there
 * is no id. Dimension lookups resolve theme-attribute references through the context's theme.
 */
package resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

@SuppressWarnings("WeakerAccess")
public abstract class TypedArrayHelper {
	/**
	 * Loads a resource reference through AppCompatResources. Falls back to the TypedArray when there
	 * is no value, the id is 0, or the compat lookup returns null.
	 */
	public static ColorStateList getColorStateList(Context context, TypedArray ta, int index) {
		if (ta.hasValue(index)) {
			int resId = ta.getResourceId(index, 0);
			if (resId != 0) {
				ColorStateList value = AppCompatResources.getColorStateList(context, resId);
				if (value != null) {
					return value;
				}
			}
		}
		return ta.getColorStateList(index);
	}

	/**
	 * Same lookup and fallback as getColorStateList, for a TintTypedArray.
	 */
	public static ColorStateList getColorStateListCompat(Context context, TintTypedArray ta, int index) {
		if (ta.hasValue(index)) {
			int resId = ta.getResourceId(index, 0);
			if (resId != 0) {
				ColorStateList value = AppCompatResources.getColorStateList(context, resId);
				if (value != null) {
					return value;
				}
			}
		}
		return ta.getColorStateList(index);
	}

	public static int getDimensionPixelSize(Context context, TypedArray ta, int index, int defaultValue) {
		TypedValue value = new TypedValue();
		// a theme attribute reference is resolved against the context's theme
		if (ta.getValue(index, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
			// value.data holds the referenced attribute id. The temporary array is read at index 0
			// and recycled before returning.
			TypedArray themeArray = context.getTheme().obtainStyledAttributes(new int[]{value.data});
			// defaultValue is used when the theme does not define the referenced attribute.
			int dimensionPixelSize = themeArray.getDimensionPixelSize(0, defaultValue);
			themeArray.recycle();
			return dimensionPixelSize;
		}
		return ta.getDimensionPixelSize(index, defaultValue);
	}

	public static Drawable getDrawable(Context context, TypedArray ta, int index) {
		if (ta.hasValue(index)) {
			int resId = ta.getResourceId(index, 0);
			if (resId != 0) {
				Drawable value = AppCompatResources.getDrawable(context, resId);
				if (value != null) {
					return value;
				}
			}
		}
		return ta.getDrawable(index);
	}

	public static boolean isFontScaleLarge(Context context) {
		// Example: fontScale 1.5 counts as large but not huge; huge needs 2.0 or more.
		return context.getResources().getConfiguration().fontScale >= 1.3f;
	}

	public static boolean isFontScaleHuge(Context context) {
		return context.getResources().getConfiguration().fontScale >= 2.0f;
	}

	/**
	 * Returns an attribute index rather than a value: idx when it is set, otherwise defaultIndex.
	 */
	static int resolveAttrIndex(TypedArray a, int idx, int defaultIndex) {
		if (a.hasValue(idx)) {
			return idx;
		}
		return defaultIndex;
	}

	/**
	 * Unlike the other lookups, there is no fallback. An inline value with no resource id, or an
	 * unset index, gives null.
	 */
	public static TintInfo getTintInfo(Context context, TypedArray ta, int index) {
		if (ta.hasValue(index)) {
			int resourceId = ta.getResourceId(index, 0);
			if (resourceId != 0) {
				return new TintInfo(context, resourceId);
			}
		}
		return null;
	}
}
