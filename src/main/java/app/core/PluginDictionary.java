/*
 * Dictionary plugin entry that keeps its Language and loads its DictPlugin from dictUri on the
 * first request, then caches it for later calls. get and getDictPlugin both go through getPlugin,
 * and getUri returns getDictUri. Both installed checks call isPluginInstalled.
 */
package app.core;

import app.dict.DictPluginEntry;

import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;

import android.net.Uri;

public class PluginDictionary extends DictPluginEntry {

	public PluginDictionary(Language lang, String url, String dictName,
			boolean isDefUrl) {
		super(lang, url, dictName, isDefUrl);
		this.language = lang;
	}

	public final Language language;

	protected DictPlugin plugin;

	@Override
	public DictPlugin getPlugin() {
		// If loadPlugin returns null, the field stays null and the next call tries to load again.
		if (this.plugin == null) {
			plugin = loadPlugin(dictUri);
		}
		return plugin;
	}

	public DictPlugin get() {
		return getPlugin();
	}

	public DictPlugin getDictPlugin() {
		return getPlugin();
	}

	public Uri getUri() {
		return getDictUri();
	}

	public boolean isInstalled(StorageManager storageManager) {
		return isPluginInstalled(storageManager);
	}

	public boolean isInstalledIn(StorageManager storageManager) {
		return isPluginInstalled(storageManager);
	}
}
