/*
 * Gives the shared sound-factory base class a plugin's audio.dat read from the app's bundled
 * assets. The asset path comes from the plugin when the factory is built, and the same path is
 * used for opening the data, naming it and forming cache keys.
 */
package com.lannora.dictroid.audio;

import android.content.Context;
import android.content.res.AssetManager;

import com.lannora.dictroid.audio.AudioUtil.SampleFrequency;
import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a plugin's audio data from the app's assets.
 */
public class AssetSoundFactory extends EeaAtomicSoundFactoryBase {
    private final AssetManager assets;
    private final String assetPath;

    protected AssetSoundFactory(ZhAudioPlugin plugin, SampleFrequency output,
            int channelCount, AacPacketDecoder.OutputFormatListener callback,
            Context context) {
        super(plugin, output, channelCount, callback, context);
        assets = context.getAssets();
        assetPath = plugin.resolvePath("audio.dat");
    }

    @Override
    protected String getCacheKey(SampleFrequency output, int channelCount) {
        // Appends the frequency's number and the channel count with no separator, so 22050 Hz mono
        // adds "220501" to the asset path.
        return this.assetPath + output + String.valueOf(channelCount);
    }

    @Override
    protected InputStream openAssetStream(boolean isRandomAccess)
            throws IOException {
        // Random access opens the asset with ACCESS_RANDOM and returns it unwrapped, while
        // sequential reads use ACCESS_STREAMING behind a 16384-byte buffer.
        if (isRandomAccess) {
            return assets.open(assetPath,
                    AssetManager.ACCESS_RANDOM);
        } else {
            InputStream rawInput = assets.open(assetPath,
                    AssetManager.ACCESS_STREAMING);
            return new BufferedInputStream(rawInput, 16384);
        }
    }

    @Override
    protected String getAssetName() {
        return assetPath;
    }
}
