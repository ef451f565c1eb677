/*
 * Holds a final target file and its temporary counterpart. Data is written to tmpFile first,
 * through openOutputStream, copyFrom, copyFileAsync or writeFromStream. commit then moves it onto
 * targetFile with FileUtils.renameFileForce, so the target is replaced in one step rather than
 * written piece by piece. discardIfStale compares the sizes of the two files to decide whether the
 * existing target is archived.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class for targeting and committing to a temporary file
 */
public class TempFileTarget implements StagedFile {

    private final static String TAG = "z";
    @NonNull
    private final File targetFile;
    @NonNull
    private final File tmpFile;

    TempFileTarget(@NonNull final File targetFile, @NonNull final File tmpFile) {
        this.targetFile = targetFile;
        this.tmpFile = tmpFile;
    }

    @Override
    public OutputStream openOutputStream(final Context context) throws IOException {
        // Truncates tmpFile and syncs it on close, so its data reaches storage before a later
        // commit renames it.
        return SyncingFileOutputStream.openCreatingParents(tmpFile, false, true);
    }

    @Override
    public boolean discardIfStale() {
        // Returns true only when an existing target is strictly larger than the temporary file;
        // that target is then archived. For example, a 10 KB target with a 4 KB temp file is
        // archived and returns true, while a 4 KB target with a 10 KB temp file is kept and
        // returns false.
        if (!targetFile.exists()) {
            return false;
        } else if (targetFile.length() <= tmpFile.length()) {
            //target is not larger, so keep it
            return false;
        } else {
            FileUtils.archiveFile(targetFile);
            return true;
        }
    }

    @Override
    public File commit() throws IOException {
        // Committing before anything has been written to the temporary file throws instead of
        // replacing the target.
        if (!tmpFile.exists()) {
            throw new FileNotFoundException("Could not find tmp file: " + tmpFile);
        }
        FileUtils.renameFileForce(tmpFile, targetFile);
        return targetFile;
    }

    public File copyFrom(final File sourceFile) throws IOException {
        FileUtils.copyFileChannel(sourceFile, tmpFile);
        commit();
        return targetFile;
    }

    public void copyFileAsync(final File sourceFile) {
        // The copy and commit run on an AsyncTask, so the caller gets no result and failures
        // appear only in the log.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                try {
                    // The logged time covers both the copy and the rename done by commit.
                    final long startTime = SystemClock.uptimeMillis();
                    FileUtils.copyFileChannel(sourceFile, tmpFile);
                    commit();
                    final long copyTime = SystemClock.uptimeMillis() - startTime;
                    FileLog.info(TAG, "Successfully copied file: " + sourceFile + " to: " + getTargetFile() + " (took: " + copyTime + "ms)");
                } catch (final IOException e) {
                    FileLog.errorWithException(TAG, "Unable to copy file: " + sourceFile + " to: " + getTargetFile(), e);
                }
                return null;
            }
        }.execute();
    }

    @NonNull
    public File getTargetFile() {
        return targetFile;
    }

    @NonNull
    public File getTmpFile() {
        return tmpFile;
    }

    public File writeFromStream(InputStream is, boolean closeWhenDone)
            throws IOException {
        // closeWhenDone is passed through to decide whether the input stream is closed after the
        // write.
        FileUtils.writeStreamToFile(is, tmpFile, closeWhenDone);
        // swap tmpFile for targetFile
        commit();
        return this.targetFile;
    }
}
