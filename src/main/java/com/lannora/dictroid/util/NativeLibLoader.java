/*
 * Loads a native library by name, first through the system loader and, if that throws
 * UnsatisfiedLinkError and a Context is given, by copying the library file for a supported ABI out
 * of the installed APK into the app's private "lib" directory and loading it from there by
 * absolute path. loadLibrary drives the flow and calls extractLibraryFromApk only when that file
 * is not already present. Both methods get the destination from getLibFile, so they agree on the
 * path. Failures while opening the APK or copying the entry are swallowed, so the final
 * System.load call is what reports a failed fallback.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import app.analytics.AnalyticsFacade;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class NativeLibLoader {

    /**
     * A null is accepted so streams that were never opened can be passed. Close errors are dropped
     * so cleanup in finally blocks cannot replace the real outcome.
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void copyStream(final InputStream is, final OutputStream os) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        // read returns -1 only at end of stream. Writing just bytesRead bytes keeps a short final
        // read from adding leftover buffer contents.
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
    }

    private static File getLibDir(final Context context) {
        return context.getDir("lib", Context.MODE_PRIVATE);
    }

    private static File getLibFile(final Context context, final String library) {
        // mapLibraryName turns a bare name such as "foo" into the platform file name, "libfoo.so"
        // on Android, which matches the APK entry name built the same way during extraction.
        final String path = System.mapLibraryName(library);
        return new File(getLibDir(context), path);
    }

    public static void loadLibrary(final Context context, final String library) {
        if (TextHelper.isBlank(library)) {
            throw new IllegalArgumentException("blank library");
        }
        try {
            System.loadLibrary(library);
        } catch (final UnsatisfiedLinkError e) {
            // Without a Context there is no private directory or APK path to fall back on, so the
            // original error is rethrown unchanged.
            if (context == null) {
                throw e;
            }
            AnalyticsFacade.logCategoryParamsError(AnalyticsFacade.LogCategory.SYSTEM, "loadLibraryErrorBeforeAtemptWorkaround", e, library);
            final File libraryFile = getLibFile(context, library);
            // A file left by an earlier extraction is reused as is, without opening the APK again.
            if (!libraryFile.exists()) {
                extractLibraryFromApk(context, library);
            }
            // If extraction found no entry or every attempt failed, the file is missing and this
            // call throws UnsatisfiedLinkError to the caller. The success event below is logged
            // only when the load returns.
            System.load(libraryFile.getAbsolutePath());
            AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.SYSTEM, "loadLibrarySuccessAfterAtemptedWorkaround", library);
        }
    }

    // Copies the library for a supported ABI out of the APK into the private lib dir
    private static void extractLibraryFromApk(final Context context, final String library) {
        // These are declared outside the try so the finally block can close the zip whatever path
        // the method takes.
        ZipFile zipFile = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            final ApplicationInfo appInfo = context.getApplicationInfo();
            int maxTries = 5;
            // Up to five attempts are made to open the APK, ignoring each IOException. If all five
            // fail, the method returns without extracting anything.
            for (int tries = 0; tries < maxTries; tries++) {
                try {
                    zipFile = new ZipFile(new File(appInfo.sourceDir), ZipFile.OPEN_READ);
                    break;
                } catch (final IOException ignored) {
                }
            }
            if (zipFile == null) {
                return;
            }

            maxTries = 5;
            // Retries only when the extraction attempt failed
            for (int tries = 0; tries < maxTries; tries++) {
                try {
                    ZipEntry zipEntry = null;
                    // SUPPORTED_ABIS is ordered from most preferred, so the first ABI with a
                    // matching entry wins, for example "lib/arm64-v8a/libfoo.so" before
                    // "lib/armeabi-v7a/libfoo.so".
                    for (final String abi : Build.SUPPORTED_ABIS) {
                        zipEntry = zipFile.getEntry("lib/" + abi + "/" + System
                                .mapLibraryName(library));
                        if (zipEntry != null) {
                            break;
                        }
                    }
                    // No supported ABI has the entry, so retrying cannot help and the loop stops.
                    if (zipEntry == null) {
                        break;
                    }
                    final File libraryFile = getLibFile(context, library);
                    //noinspection ResultOfMethodCallIgnored
                    libraryFile.delete();
                    // Any old file is deleted first so createNewFile can succeed. If it still
                    // returns false, this counts as a failed try and the loop goes on.
                    if (!libraryFile.createNewFile()) {
                        continue;
                    }
                    boolean successfullyCopied;
                    // FileNotFoundException is a subclass of IOException. Both mark the copy as
                    // failed, so the outer loop tries again, up to five times in total.
                    try {
                        is = zipFile.getInputStream(zipEntry);
                        os = new FileOutputStream(libraryFile);
                        copyStream(is, os);
                        successfullyCopied = true;
                    } catch (final FileNotFoundException ignored) {
                        successfullyCopied = false;
                    } catch (final IOException ignored) {
                        successfullyCopied = false;
                    } finally {
                        // Both streams are closed after every attempt, successful or not, and
                        // reset so the next attempt opens its own.
                        closeQuietly(is);
                        closeQuietly(os);
                        is = null;
                        os = null;
                    }
                    // The file is made readable and executable by all users and writable by its
                    // owner, so the loader can map it. Then the retry loop ends.
                    if (successfullyCopied) {
                        //noinspection ResultOfMethodCallIgnored
                        libraryFile.setReadable(true, false);
                        //noinspection ResultOfMethodCallIgnored
                        libraryFile.setExecutable(true, false);
                        libraryFile.setWritable(true);
                        break;
                    }
                } catch (final IOException ignored) {
                }
            }
        } finally {
            // The zip is closed whether extraction succeeded, found no entry, or failed on every
            // try.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }
}
