/*
 * Contract for content that is written to a staging location and later committed, or discarded
 * when stale.
 */
package com.lannora.dictroid.util;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;

public interface StagedFile {

    @Nullable
    public Object commit() throws IOException;

    public boolean discardIfStale();

    OutputStream openOutputStream(Context context) throws IOException;
}
