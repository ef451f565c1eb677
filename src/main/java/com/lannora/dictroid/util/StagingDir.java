/*
 * Pairs a final target directory with a temporary directory and creates TempFileTarget pairs whose
 * temporary file sits in tmpDir and whose final file sits in targetDir. The two directories may be
 * the same, and deleteTmpDir checks for that case.
 */
package com.lannora.dictroid.util;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

public class StagingDir {

    private final static String TAG = "y";
    @NonNull
    private final File targetDir;
    @NonNull
    private final File tmpDir;

    StagingDir(@NonNull final File targetDir, @NonNull final File tmpDir) {
        this.targetDir = targetDir;
        this.tmpDir = tmpDir;
    }

    public TempFileTarget createTempFile(@NonNull final String target) throws IOException {
        // File.createTempFile needs a prefix of at least 3 characters, so a short base such as
        // "ab.db" is padded with "_". "data.db" gives "data", random digits, then ".db".
        String prefix = FileUtils.stripExtension(target);
        while (prefix.length() < 3) {
            prefix += "_";
        }
        // createTempFile makes the empty temporary file on disk right away under a unique name.
        // The target file is only a path here and is not created.
        final File tmpTargetFile = File.createTempFile(prefix, "." + FileUtils.getExtensionFromName(target), tmpDir);
        final File targetFile = new File(targetDir, target);
        return new TempFileTarget(targetFile, tmpTargetFile);
    }

    public long getFreeSpace() {
        // Free space is measured for the target directory, where committed files end up, not for
        // tmpDir.
        return FileUtils.getFreeSpace(this.targetDir);
    }

    @NonNull
    public File getTargetDir() {
        return targetDir;
    }

    @NonNull
    public File getTmpDir() {
        return tmpDir;
    }

    public boolean isSameDir() {
        return targetDir.equals(tmpDir);
    }

    public void deleteTmpDir() {
        // When the two paths are equal, deleting tmpDir would also delete the target directory and
        // the files already committed there, so the method returns early.
        if (isSameDir()) {
            FileLog.debug(TAG, "Not deleting tmpDir because same as targetDir: " + tmpDir);
            return;
        }
        FileUtils.deleteFile(tmpDir);
    }
}
