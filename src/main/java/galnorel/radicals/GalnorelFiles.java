/*
 * Maps a plugin directory to the two files the radicals code reads from it, galnorel.db and
 * kangxi_radicals.txt, building each path on demand.
 */
package galnorel.radicals;

import app.plugin.Plugin;
import app.plugin.PluginDirectory;
import app.plugin.PluginManifest;

import java.io.File;

public class GalnorelFiles extends PluginDirectory {

    public GalnorelFiles(File dir, PluginManifest manifest, Plugin plugin) {
        super(dir, manifest, plugin);
    }

    public File getGalnorelDbFile() {
        return new File(dir, "galnorel.db");
    }

    public File getRadicalsTextFile() {
        return new File(dir, "kangxi_radicals.txt");
    }
}
