/*
 * Creates one GlyphChecker per typeface and keeps it in a WeakHashMap under the class lock. There
 * are three kinds. For null, a system-font checker reports any drawable string as FALLBACK. If the
 * factory gives no parts, a dummy reports every string as present. Normally, a wrapper around
 * GlyphCheckerFactory's lookup and definer memoizes up to 1000 answers per kind, keyed by string.
 */
package font;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class GlyphCheckerCache {
    private static final String TAG = "k";
    private static final Map<Typeface, GlyphChecker> checkerCache =
            new WeakHashMap<>();

    private static GlyphChecker createChecker(final Typeface typeface) {
        GlyphLookup lookup;
        GlyphDefiner definer;
        // The system font has nothing to be compared with, so a drawable string is FALLBACK rather
        // than DEFINED.
        if (typeface == null) {
            // null means default system font
            final TextPaint paint = new TextPaint();
            return new GlyphChecker() {
                @Override
                public Typeface getTypeface() {
                    return typeface;
                }

                @Override
                public boolean hasGlyph(String chineseChars) {
                    return paint.hasGlyph(chineseChars);
                }

                @Override
                public GlyphDefiner.DefinitionStatus getStatus(
                        String chineseChars) {
                    return paint.hasGlyph(chineseChars)
                            ? GlyphDefiner.DefinitionStatus.FALLBACK
                            : GlyphDefiner.DefinitionStatus.UNDEFINED;
                }
            };
        } else {
            Pair<GlyphLookup, GlyphDefiner> providers = GlyphCheckerFactory
                    .createCheckerPair(typeface);
            lookup = providers == null ? null : providers.first;
            definer = providers == null ? null : providers.second;
        }
        // Used when the factory gave neither a lookup nor a definer. Here typeface is non-null, so
        // getStatus returns DEFINED.
        if (lookup == null && definer == null) {
            // last resort, just say you have the glyph, and let the caller
            // decide how to handle if the glyph was undefined
            FileLog.w(TAG, "Using dummy glyph checker (always says defined)");
            return new GlyphChecker() {

                @Override
                public boolean hasGlyph(String chineseChars) {
                    return true;
                }

                @Override
                public Typeface getTypeface() {
                    return typeface;
                }

                @Override
                public GlyphDefiner.DefinitionStatus getStatus(
                        String chineseChars) {
                    return typeface == null
                            ? GlyphDefiner.DefinitionStatus.FALLBACK
                            : GlyphDefiner.DefinitionStatus.DEFINED;
                }
            };
        }
        // results are cached per string
        final GlyphLookup finalLookup = lookup;
        final GlyphDefiner finalDefiner = definer;
        return new GlyphChecker() {

            // These are LRU maps of up to 1000 strings each, built by AppUtils.createLruCache, one
            // for presence and one for status.
            private final LinkedHashMap<String, Boolean> hasGlyphCache =
                    AppUtils.createLruCache(1000);

            private final LinkedHashMap<String, GlyphDefiner.DefinitionStatus
                    > statusCache = AppUtils.createLruCache(1000);

            @Override
            public Typeface getTypeface() {
                return typeface;
            }

            @Override
            public boolean hasGlyph(String chineseChars) {
                Boolean hasGlyph = hasGlyphCache.get(chineseChars);
                if (hasGlyph == null) {
                    // Without a lookup, presence comes from the definer: DEFINED or FALLBACK count
                    // as present and UNDEFINED as absent; with neither part the answer is true.
                    // For example, a definer answer of FALLBACK gives true.
                    hasGlyph = finalLookup == null
                            ? finalDefiner == null || finalDefiner.getStatus
                            (chineseChars) != GlyphDefiner.DefinitionStatus
                            .UNDEFINED
                            : finalLookup.hasGlyph(chineseChars);
                    hasGlyphCache.put(chineseChars, hasGlyph);
                }
                return hasGlyph;
            }

            @Override
            public GlyphDefiner.DefinitionStatus getStatus(
                    String chineseChars) {
                GlyphDefiner.DefinitionStatus status = statusCache.get
                        (chineseChars);
                if (status == null) {
                    // Without a definer, a lookup hit, or no lookup at all, gives DEFINED and a
                    // miss gives UNDEFINED, so FALLBACK never appears on this path.
                    status = finalDefiner == null ? (finalLookup == null ||
                            finalLookup.hasGlyph(chineseChars)) ?
                            GlyphDefiner.DefinitionStatus.DEFINED :
                            GlyphDefiner.DefinitionStatus.UNDEFINED :
                            finalDefiner.getStatus(chineseChars);
                    statusCache.put(chineseChars, status);
                }
                return status;
            }
        };
    }

    /**
     * @param typeface for custom font or null for system font
     */
    public synchronized static GlyphChecker getChecker(Typeface typeface) {
        // Synchronized so that threads asking for the same typeface share one checker. Null is a
        // valid key here and stands for the system font.
        GlyphChecker checker = checkerCache.get(typeface);
        if (checker == null) {
            checker = createChecker(typeface);
            FileLog.d(TAG, "Successfully created new GlyphChecker");
            checkerCache.put(typeface, checker);
        }
        return checker;
    }
}
