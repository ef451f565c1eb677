/*
 * Plugin source rooted in a directory on disk: the parent receives the directory converted to a
 * URL, and the File itself stays available through getDir.
 */
package app.plugin;

import com.lannora.dictroid.util.FileUtils;

import java.io.File;

/** {@link PluginSource} backed by a directory. */
public class PluginDirectory extends PluginSource {
    protected final File dir;

    public PluginDirectory(final File dir, final PluginManifest manifest, Plugin plugin) {
        super(FileUtils.fileToUrl(dir), manifest, plugin);
        this.dir = dir;
    }

    public File getDir() {
        return this.dir;
    }
}
