/*
 * Base for dictionary plugins tied to a language, each identified by a URI built from the
 * language's store and the plugin name. findPlugin maps a possibly legacy URI to the registered
 * plugin instance by scanning the dictionary add-on entries, and subclasses supply the dictionary
 * source and the installer.
 */
package com.lannora.dictroid.dict;

import app.lookup.LookupItem;

import app.dict.DictInstallIntentProvider;
import app.dict.DictPluginEntry;
import app.dict.PluginDictFactory;
import app.plugin.AddOn;
import app.plugin.Plugin;
import app.plugin.PluginManifest;

import android.content.Context;
import android.net.Uri;

import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;

import java.net.URL;
import java.util.Collection;

public abstract class DictPlugin<W extends LookupItem, S extends LookupItem> extends Plugin {

  public final Language lang;
  protected final String pluginName;
  protected final Uri pluginUri;

  public DictPlugin(Language language, String pluginName) {
    super(language.getStore().buildDictUri(pluginName));
    this.lang = language;
    this.pluginName = pluginName;
    // Built again from the inherited product's store with the same name; findPlugin compares
    // against this value.
    this.pluginUri = product.getStore().buildDictUri(pluginName);
  }

  public static DictPlugin findPlugin(Uri pluginUri) {
    if (pluginUri == null) return null;
    // Legacy forms are mapped to the current URI form before any comparison is made.
    pluginUri = DictionaryUris.correctLegacyUri(pluginUri);
    /* compare hanping uris without their scheme */
    if ("hanping".equals(pluginUri.getScheme()))
      pluginUri = pluginUri.buildUpon().scheme(null).build();
    // Entries whose plugin is null are skipped; the first plugin with an equal URI wins, and null
    // means none matched.
    for (DictPluginEntry dictPluginEntry : (Collection<DictPluginEntry>) AddOn.listByType(DictPluginEntry.class)) {
      DictPlugin pluginDict = (DictPlugin) dictPluginEntry.getPlugin();
      if (pluginDict != null && pluginDict.getPluginUri().equals(pluginUri)) return pluginDict;
    }
    return null;
  }

  public String getPluginName() {
    return pluginName;
  }

  public Uri getPluginUri() {
    return pluginUri;
  }

  @Override
  public abstract PluginDictFactory getSource(StorageManager storageManager);

  @Override
  public abstract DictInstallIntentProvider createInstallerFor(
      URL zipUrl, PluginManifest pluginManifest, Context context);
}
