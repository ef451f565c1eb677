/*
 * A FileOutputStream that can create missing parent directories before opening and can sync the
 * file to storage before closing. Its constructor is private, so instances come only from the two
 * static factories.
 */
package com.lannora.dictroid.util;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SyncingFileOutputStream extends FileOutputStream {

    private final boolean syncOnClose;

    private SyncingFileOutputStream(@NonNull final File file, final boolean append, boolean syncOnClose) throws FileNotFoundException {
        super(file, append);
        this.syncOnClose = syncOnClose;
    }

    public static SyncingFileOutputStream open(@NonNull final File file) throws IOException {
        // Opens in truncate mode and does not sync on close.
        return openCreatingParents(file, false, false);
    }

    public static SyncingFileOutputStream openCreatingParents(@NonNull final File file, final boolean append, boolean syncOnClose) throws IOException {
        final File parentDir = file.getParentFile();
        if (parentDir != null) {
            FileUtils.ensureDirectoryOrThrow(parentDir);
        }
        return new SyncingFileOutputStream(file, append, syncOnClose);
    }

    @Override
    public void close() throws IOException {
        if (this.syncOnClose) {
            // This runs before super.close so the stream is still open when it is handed to
            // FileUtils.syncStream.
            FileUtils.syncStream(this);
        }
        super.close();
    }
}
