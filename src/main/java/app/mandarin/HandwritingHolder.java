package app.mandarin;

import com.lannora.lib.gpen.HandwritingPlugin;

/**
 * Holds the one handwriting plugin, created when first used.
 */
public final class HandwritingHolder {

    public static final HandwritingPlugin plugin = new HandwritingPlugin();

    private HandwritingHolder() {
    }
}
