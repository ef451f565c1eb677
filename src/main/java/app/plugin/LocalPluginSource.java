package app.plugin;

import com.lannora.dictroid.util.FileUtils;

/**
 * A plugin source read from the app's assets.
 */
public class LocalPluginSource extends PluginSource {

    private final String path;

    public LocalPluginSource(final String path,
            final PluginManifest manifest,
            final Plugin plugin) {
        // The asset url is derived from the relative asset path, e.g. "plugins/" + path + "/".
        super(FileUtils.getAssetUrl(path), manifest, plugin);
        this.path = path;
    }

}
