/*
 * Returns the Quick Settings tile of the given ClipboardMonitorTileService through its getQsTile
 * method.
 */
package com.lannora.dictroid.framework;

import android.service.quicksettings.Tile;

public abstract class QsTileHelper {

    public static Tile getTile(ClipboardMonitorTileService clipboardMonitorTileService) {
        return clipboardMonitorTileService.getQsTile();
    }
}
