/*
 * Installs a downloaded audio plugin through DatabaseInstallerBase, passing true for the base's
 * boolean flag, then tells the user which plugin was installed.
 */
package tts;

import android.content.Context;

import app.plugin.PluginManifest;

import com.lannora.dictroid.audio.AudioPlugin;
import com.lannora.dictroid.util.DatabaseInstallerBase;
import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.AppResources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

public class AudioDownloader extends DatabaseInstallerBase {
    public AudioDownloader(URL url, PluginManifest manifest, AudioPlugin audioPlugin, Context context) {
        super(url, manifest, audioPlugin, true, context);
    }

    @Override
    public void installInternal(File file, AtomicLong atomicLong) throws IOException {
        super.installInternal(file, atomicLong);
        // Reached only when the base install returns without throwing; the toast names the plugin
        // using its manifest.
        Toaster.showResToast(this.context, AppResources.StringRes.audioPluginInstalled, this.manifest.getName());
    }
}
