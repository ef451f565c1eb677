package com.lannora.dictroid.framework;

import app.analytics.AnalyticsFacade;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.lannora.dictroid.util.AppLog;

/**
 * Tile for controlling clipboard monitor from the quick settings tray
 */
@TargetApi(Build.VERSION_CODES.N)
public class ClipboardMonitorTileService extends TileService {
    /**
     * The tile is updated only in response to taps and panel opens, and the listening flag is only
     * included in bind failure reports.
     */
    private static final String logTag = ClipboardMonitorTileService.class.getSimpleName();
    //Flag indicating whether we have called the onStartListening method
    private boolean listening = false;

    /**
     * Reflects the service state on the tile. A missing tile is logged and skipped, and updateTile
     * failures are reported instead of thrown.
     */
    private void updateTileState(boolean isRunningService) {
        Tile tile = QsTileHelper.getTile(this);
        if (tile == null) {
            AppLog.warning(logTag, "tile null");
            return;
        }
        tile.setState(isRunningService ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        try {
            tile.updateTile();
        } catch (Exception e) {
            AnalyticsFacade.logLegacyException("updateTile", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        try {
            return super.onBind(intent);
        } catch (RuntimeException e) {
            // report the failure and refuse the binding
            AnalyticsFacade.errorBuilder("onBind", e).withTrace().flag("mIsListening", listening).send();
            return null;
        }
    }


    //Called when the user taps the tile
    @Override
    public void onClick() {
        // The result of the toggle is taken as the new running state, so the tile is set without
        // querying the service again.
        boolean result = AppForegroundService.toggleService(this);

        updateTileState(result);
    }

    //Called when the Quick Settings panel is opened
    @Override
    public void onStartListening() {
        AppLog.debug(logTag, "onStartListening");
        listening = true;
        // The service may have started or stopped while the panel was closed, so its state is
        // re-read every time the panel opens.
        boolean result = AppForegroundService.isRunningInstance();
        updateTileState(result);
    }

    //Called when the Quick Settings panel is closed.
    @Override
    public void onStopListening() {
        AppLog.debug(logTag, "onStopListening");
        listening = false;
    }
}
