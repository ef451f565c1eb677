package app.core;

import app.dict.DictPluginEntry;

import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.util.Language;

public class PluginDictionary extends DictPluginEntry {

	public PluginDictionary(Language lang, String url, String dictName,
			boolean isDefUrl) {
		super(lang, url, dictName, isDefUrl);
	}

	protected DictPlugin plugin;

	/**
	 * The plugin is loaded from dictUri on first call and reused afterwards. A null result is
	 * loaded again on the next call.
	 */
	@Override
	public DictPlugin getPlugin() {
		if (this.plugin == null) {
			plugin = loadPlugin(dictUri);
		}
		return plugin;
	}
}
