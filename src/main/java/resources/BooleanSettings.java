package resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Reads attributes of the current theme.
 */
public abstract class BooleanSettings {

    /**
     * @return the attribute's value in the context's theme, or null if the theme has none
     */
    public static TypedValue resolve(Context context, int attrId) {
        final TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    /**
     * Like resolve, but a missing attribute is an error naming the component that needs it.
     */
    public static TypedValue resolveRequired(Context context, int attrId, String componentName) {
        final TypedValue typedValue = resolve(context, attrId);
        if (typedValue == null) {
            throw new IllegalArgumentException(componentName + " requires a value for the "
                    + context.getResources().getResourceName(attrId)
                    + " attribute to be set in your app theme.");
        }
        return typedValue;
    }

    public static TypedValue resolveRequired(View view, int attrId) {
        return resolveRequired(view.getContext(), attrId, view.getClass().getCanonicalName());
    }

    public static boolean getBoolean(Context context, int attrId, boolean defaultValue) {
        final TypedValue typedValue = resolve(context, attrId);
        if (typedValue != null && typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            return typedValue.data != 0;
        }
        return defaultValue;
    }
}
