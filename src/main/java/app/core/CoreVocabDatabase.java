/*
 * Points at an installed core vocabulary plugin's database inside the plugin directory, named as
 * the lower-case language name plus _core_vocab.db, the same name CoreVocabBuilder gives a non-raw
 * file.
 */
package app.core;

import app.plugin.PluginDirectory;
import app.plugin.PluginManifest;

import com.lannora.dictroid.lang.zh.CoreVocabPlugin;

import java.io.File;

public class CoreVocabDatabase extends PluginDirectory {


	public CoreVocabDatabase(File dir, PluginManifest manifest,
			CoreVocabPlugin plugin) {
		super(dir, manifest, plugin);
	}

	public File dbFile() {
		return new File(dir, this.plugin.language.getLowerName()
				+ "_core_vocab.db");
	}
}
