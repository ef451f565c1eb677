/*
 * Locates the examples database inside an installed plugin directory. The file name comes from
 * getDatabaseFileName(false), the same final name the installer renames the indexed file to.
 */
package examples;

import app.plugin.PluginDirectory;
import app.plugin.PluginManifest;

import com.lannora.dictroid.lang.zh.examples.ZhExamplesPlugin;

import java.io.File;

/**
 * Installed plugin directory holding the examples database file.
 */
public class ExamplesDirectory extends PluginDirectory {
	private final ZhExamplesPlugin plugin4;

	public ExamplesDirectory(final File sic_dir, final PluginManifest sic_manifest, final ZhExamplesPlugin sic_plugin) {
		super(sic_dir, sic_manifest, sic_plugin);
		this.plugin4 = sic_plugin;
	}

	public File getDataFile() {
		return new File(dir, plugin4.getDatabaseFileName(false));
	}
}
