/*
 * Installer base for DSD dictionaries that keeps the plugin again under its concrete DsdDictPlugin
 * type, so subclasses can call its DSD methods without a cast.
 */
package com.lannora.dictroid.dict.dsd;

import app.dict.DictInstallIntentProvider;
import app.plugin.PluginManifest;

import android.content.Context;

import java.net.URL;

public abstract class DsdDictContainer extends DictInstallIntentProvider {

  protected final DsdDictPlugin plugin2;

  DsdDictContainer(URL zipUrl, PluginManifest pluginManifest, DsdDictPlugin plugin, Context context) {
    super(zipUrl, pluginManifest, plugin, context);
    this.plugin2 = plugin;
  }
}
