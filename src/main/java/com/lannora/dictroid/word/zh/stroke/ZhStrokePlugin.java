/*
 * Declares four fixed stroke plugin instances, each identified by its own URI under "/zh/stroke"
 * and all created with the name "stroke". Sources are built by createSource from the storage
 * manager's Context, no installer is offered, and every instance resolves paths under the STROKE
 * instance's path.
 */
package com.lannora.dictroid.word.zh.stroke;

import app.plugin.LocalPluginSource;
import app.plugin.PluginInstaller;
import app.plugin.PluginManifest;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.lannora.dictroid.util.CorePlugin;
import com.lannora.dictroid.util.StorageManager;

import java.net.URL;

public class ZhStrokePlugin extends CorePlugin {

    private final static Uri STROKE_URI = Uri.parse("/zh/stroke");

    private final static Uri FREE_URI = Uri.parse("/zh/stroke/free");
    private final static Uri BASE_URI = Uri.parse("/zh/stroke/base");
    private final static Uri EXTENDED_URI = Uri.parse("/zh/stroke/extended");

    public final static ZhStrokePlugin STROKE = new ZhStrokePlugin(STROKE_URI);

    public final static ZhStrokePlugin FREE = new ZhStrokePlugin(FREE_URI);
    public final static ZhStrokePlugin BASE = new ZhStrokePlugin(BASE_URI);
    public final static ZhStrokePlugin EXTENDED = new ZhStrokePlugin(EXTENDED_URI);

    /**
     * The constructor is private, so these four constants are the only instances.
     */
    private ZhStrokePlugin(final Uri index) {
        super(index, "stroke");
    }

    @NonNull
    @Override
    public LocalPluginSource getSource(StorageManager storageManager) {
        return createSource(storageManager.getContext());
    }

    @Override
    public PluginInstaller createInstallerFor(URL remoteZipFile, PluginManifest manifest, Context context) {
        // Returning null means no installer is offered for a remote zip of this plugin.
        return null;
    }

    @Override
    public String resolvePath(String path) {
        // This uses STROKE.path rather than the instance's own path, so FREE, BASE and EXTENDED
        // all resolve to the same "plugins/" prefix as STROKE.
        return "plugins/" + ZhStrokePlugin.STROKE.path + "/" + path;
    }
}
