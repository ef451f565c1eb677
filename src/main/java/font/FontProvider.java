package font;

import android.graphics.Typeface;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Resolver interface. {@link #resolve(String)} returns null if no typeface can
 * show the given characters. Otherwise the returned reference holds the
 * typeface to use, where a null value means the system typeface.
 */
public interface FontProvider {

    AtomicReference<Typeface> resolve(String chineseChars);

    /**
     * The first typeface of the chain; null when the chain is empty or starts with the system
     * font.
     */
    Typeface getTypeface();
}
