/*
 * Dictionary installer whose completion intent opens the screen for the plugin's language. The
 * constructor passes false for the installer flag of PluginInstaller and forwards everything else
 * unchanged.
 */
package app.dict;

import android.content.Context;
import android.content.Intent;

import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.util.UriBuilder;

import java.net.URL;

import app.plugin.PluginInstaller;
import app.plugin.PluginManifest;

public abstract class DictInstallIntentProvider extends PluginInstaller {
    protected DictInstallIntentProvider(URL installationUrl, PluginManifest pluginIdOverrideInfo, DictPlugin plugin, Context context) {
        super(installationUrl, pluginIdOverrideInfo, plugin, false, context);
    }

    @Override
    public Intent createIntent() {
        // The cast holds because the constructor only accepts a DictPlugin.
        return UriBuilder.createIntentForLang(((DictPlugin) plugin).lang, context);
    }
}
