/*
 * Base for plugin dictionary factories tied to one file: the parent constructor receives the
 * file's directory, while the file and plugin stay available to subclasses.
 */
package dict.info;

import app.dict.PluginDictFactory;
import app.plugin.PluginManifest;

import com.lannora.dictroid.dict.dsd.DsdDictPlugin;

import java.io.File;

public abstract class DsdDictBase extends PluginDictFactory {

    protected final DsdDictPlugin plugin;
    protected final File file;

    public DsdDictBase(File file, PluginManifest manifest,
            DsdDictPlugin plugin) {
        super(file.getParentFile(), manifest, plugin);
        this.plugin = plugin;
        this.file = file;
    }
}
