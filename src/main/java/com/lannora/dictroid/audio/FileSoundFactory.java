/*
 * Gives the shared sound-factory base class a plugin's audio.dat file from the plugin's
 * installation directory, which the constructor finds through the storage manager. The file path
 * is used as the asset name and as the start of each cache key, and each open returns a new 16 KB
 * buffered stream over the file.
 */
package com.lannora.dictroid.audio;

import app.plugin.PluginDirectory;

import android.content.Context;

import com.lannora.dictroid.audio.AudioUtil.SampleFrequency;
import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.lannora.dictroid.util.StorageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a plugin's audio data from its installation directory.
 */
public class FileSoundFactory extends EeaAtomicSoundFactoryBase {
    private final File audioFile;

    protected FileSoundFactory(ZhAudioPlugin plugin, SampleFrequency output,
            int channelCount, AacPacketDecoder.OutputFormatListener callback,
            Context context) {
        super(plugin, output, channelCount, callback, context);
        final StorageManager storage = StorageManager.getInstance(context);
        // The cast requires a directory-installed plugin, and PluginAudioProvider only builds this
        // factory when the plugin's source is a PluginDirectory.
        final PluginDirectory source = (PluginDirectory) plugin
                .getSource(storage);
        audioFile = new File(source.getDir(), "audio.dat");
    }

    @Override
    protected String getCacheKey(SampleFrequency output, int channelCount) {
        // Same key scheme as the asset factory: path, then frequency number, then channel count,
        // e.g. 44100 Hz stereo appends "441002".
        return this.audioFile.getPath() + output + String.valueOf(channelCount);
    }

    @Override
    protected InputStream openAssetStream(boolean isRandomAccess)
            throws FileNotFoundException {
        // The random-access flag has no effect here, since both modes read the file through the
        // same buffered stream, and a missing file raises FileNotFoundException.
        InputStream rawInput = new FileInputStream(audioFile);
        return new BufferedInputStream(rawInput, 16384);
    }

    @Override
    protected String getAssetName() {
        return audioFile.toString();
    }
}
