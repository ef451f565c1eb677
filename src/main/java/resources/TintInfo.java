/*
 * Resolves a color resource to its ColorStateList once, in the constructor, through
 * AppCompatResources, and keeps it.
 */
package resources;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * The tint colors of a color resource.
 */
public class TintInfo {

    public final ColorStateList tintList;

    public TintInfo(Context context, int resId) {
        this.tintList = AppCompatResources.getColorStateList(context, resId);
    }
}
