/*
 * Abstract Plugin subtype for audio, constructed from a package Uri.
 */
package com.lannora.dictroid.audio;

import android.net.Uri;

import app.plugin.Plugin;

public abstract class AudioPlugin extends Plugin {

    public AudioPlugin(Uri packageUri) {
        super(packageUri);
    }
    
    
}
