package app.plugin;

import java.net.URL;

/**
 * Where a plugin can be installed from, together with its manifest.
 */
public abstract class PluginSource {

    /**
     * plugin where this can install from
     */
    protected final Plugin plugin;

    /**
     * where the source can install from
     */
    protected final URL url;

    /**
     * Plugin.getLatestManifest falls back to this manifest when no asset manifest exists.
     */
    protected final PluginManifest manifest;

    /**
     * All three values are stored as given; none is checked for null.
     */
    public PluginSource(final URL url, final PluginManifest manifest, final Plugin plugin) {
        this.url = url;
        this.manifest = manifest;
        this.plugin = plugin;
    }

    public URL getUrl() {
        return url;
    }

    public PluginManifest getManifest() {
        return manifest;
    }

}
