/*
 * Base for factories that open sessions over an installed dictionary plugin's directory, keeping
 * the plugin with its DictPlugin type; createSession may return null, which callers treat as a
 * failure to open.
 */
package app.dict;

import com.lannora.dictroid.dict.DictPlugin;

import app.search.AnkiCollection;

import java.io.File;

import app.plugin.PluginDirectory;
import app.plugin.PluginManifest;

public abstract class PluginDictFactory extends PluginDirectory {

    protected final DictPlugin plugin;

    public PluginDictFactory(File file, PluginManifest pluginInfo, DictPlugin plugin) {
        super(file, pluginInfo, plugin);
        this.plugin = plugin;
    }

    public abstract DictSession createSession(AnkiCollection learningLangContext);
}
