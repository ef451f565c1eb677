/*
 * Static helpers for local files, streams, zip archives, storage paths and document pickers; the
 * class keeps no mutable state, only shared empty results and two comparators. A move goes through
 * moveFileWithProgress: renameFile first (tryRename then renameFileForce), and if that fails,
 * copyFile followed by deleteFile. Deletion renames a path to a timestamp-suffixed name before
 * removing it, and reaches directories through deleteRecursively. The ensure* methods all rest on
 * ensureDirectoryExists. Display strings come from splitExternalStoragePath or splitTreeUri, which
 * yield a {volume root, sub path} pair that joinPathPair formats.
 */
package com.lannora.dictroid.util;

import app.analytics.AnalyticsFacade;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Pair;

import com.lannora.lib.common.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Declared abstract and every member is static, including the nested interface and class, so
 * callers use it without an instance.
 */
public abstract class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Shared zero-length result from listFilesFiltered for a null, missing, non-directory or
     * unreadable path, so callers can loop over the result without a null check.
     */
    public static final File[] EMPTY_FILES = new File[0];

    /**
     * Unmodifiable shared result of listFiles for empty cases; a caller that adds to the returned
     * set gets UnsupportedOperationException whenever this instance came back.
     */
    public static final SortedSet EMPTY_FILE_SET = Collections.unmodifiableSortedSet(new TreeSet<File>());

    /**
     * Document counterpart of EMPTY_FILE_SET, returned by listDocumentFiles when there is nothing
     * to list or the listing fails.
     */
    public static final SortedSet EMPTY_DOCUMENT_SET = Collections.unmodifiableSortedSet(new TreeSet<DocumentInfo>());

    /**
     * Orders files newest first, breaking ties by path, with null before any file; each element
     * must be a File or the cast throws ClassCastException.
     */
    public static final Comparator FILE_MODIFIED_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByModified((File) o1, (File) o2);
        }

        @SuppressWarnings("WeakerAccess")
        public int compareByModified(File file1, File file2) {
            if (AppUtils.equalsNullSafe(file1, file2)) {
                return 0;
            }

            if (file1 == null) {
                return -1;
            } else if (file2 == null) {
                return 1;
            }

            // The difference is kept as a long and only its sign is returned. Example: file1
            // modified at 2000 and file2 at 1000 gives -1000, so -1 and file1 sorts first.
            long comparison = file2.lastModified() - file1.lastModified();
            if (comparison < 0) {
                return -1;
            } else if (comparison > 0) {
                return 1;
            }

            // Without this tie-break, two distinct files with the same timestamp would compare
            // equal and a TreeSet using this comparator would keep only one of them.
            return file1.compareTo(file2);
        }
    };

    /**
     * Orders by simple file name and uses the full path only on a tie, so files with the same name
     * in different directories both stay in a sorted set; nulls sort first.
     */
    public static final Comparator FILE_NAME_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((File) o1, (File) o2);
        }

        @SuppressWarnings("WeakerAccess")
        public int compareByName(File file1, File file2) {
            if (AppUtils.equalsNullSafe(file1, file2)) {
                return 0;
            }

            if (file1 == null) {
                return -1;
            } else if (file2 == null) {
                return 1;
            }

            // String.compareTo is case-sensitive and compares UTF-16 units, so "B.txt" sorts
            // before "a.txt".
            int comparison = file1.getName().compareTo(file2.getName());
            if (comparison != 0) {
                return comparison;
            }

            //break tie
            return file1.compareTo(file2);
        }
    };

    /**
     * Fallback spellings of the primary storage root, tried only when a path does not start with
     * Environment.getExternalStorageDirectory(); splitExternalStoragePath accepts a match only at
     * index 0.
     */
    private static final Pattern STORAGE_PATH_PATTERN =
            Pattern.compile("(?:/storage/emulated/\\d)|(?:/storage/emulated/legacy)|(?:/sdcard)|(?:/data/media)");

    /**
     * Reads to end of stream in 16 KiB chunks; neither stream is flushed or closed here.
     */
    @SuppressWarnings("WeakerAccess")
    public static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        copyStreamWithBuffer(in, out, 16 * 1024);
    }

    /**
     * @param treeUri
     * @return "primary", or volume UUID, or null if failure
     */
    private static String getTreeVolumeId(Uri treeUri) {
        // A file URI carries no tree document id, so it is rejected with a warning instead of
        // being parsed.
        if ("file".equals(treeUri.getScheme())) {
            FileLog.warning(TAG, "passed a file uri instead of tree uri: " + treeUri);
            return null;
        }
        // something like primary:Android/data
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        // The volume id is the text before the first colon, e.g. "primary" from
        // "primary:Android/data"; an id with no colon comes back whole.
        String[] splitDocId = documentId.split(":");
        if (splitDocId.length <= 0) return null;
        return splitDocId[0];
    }

    /**
     * @param treeUri
     * @return non-null relative path (defaults to {@link File#separator} if none specified)
     */
    private static String getTreeSubPath(Uri treeUri) {
        // Tree document ids look like "primary:Android/data".
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        // something like primary:Android/data
        String[] splitDocId = documentId.split(":");
        // String.split drops trailing empty strings, so "primary:" splits to one element and
        // yields File.separator, while "primary:Android/data" yields "Android/data".
        if (splitDocId.length < 2) return File.separator;
        String subPath = splitDocId[1];
        return subPath != null ? subPath : File.separator;
    }

    /**
     * Loops until read returns a negative count; a read of 0 bytes writes nothing and loops again.
     * bufferSize must be greater than zero.
     */
    public static void copyStreamWithBuffer(InputStream in, OutputStream out, int bufferSize)
            throws IOException {
        byte[] buffer = new byte[bufferSize];
        while (true) {
            int bytesRead = in.read(buffer);
            if (bytesRead < 0) break;
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * The caller owns the returned stream, and closing it closes the file. FileInputStream throws
     * FileNotFoundException for a missing file before anything is wrapped.
     */
    public static ZipInputStream openZipInputStream(File zipFile)
            throws IOException {
        int bufferSize = 16 * 1024;
        FileInputStream fileIn = new FileInputStream(zipFile);
        try {
            BufferedInputStream bufferedIn = new BufferedInputStream(fileIn, bufferSize);
            return new ZipInputStream(bufferedIn);
        } catch (RuntimeException e) {
            fileIn.close();
            throw e;
        }
    }

    /**
     * Same layering as openZipInputStream, but over an APK asset; AssetManager.open throws
     * IOException for a missing asset, and the null check adds an explicit message.
     */
    public static ZipInputStream openAssetZip(String assetName, Context context) throws IOException {
        AssetManager assetManager = context.getAssets();
        int bufferSize = 16 * 1024;
        InputStream assetIn = assetManager.open(assetName);
        if (assetIn == null) throw new FileNotFoundException("Could not open asset: " + assetName);
        try {
            BufferedInputStream bufferedIn = new BufferedInputStream(assetIn, bufferSize);
            return new ZipInputStream(bufferedIn);
        } catch (RuntimeException e) {
            assetIn.close();
            throw e;
        }
    }

    /**
     * Walks up from the given path to the first ancestor that exists; if that is not a directory,
     * returns its parent. Example: with only /a/b on disk, /a/b/c/d.txt gives /a/b, and an
     * existing /a/b/x.txt also gives /a/b. Returns null if no ancestor exists.
     */
    public static File findExistingDirectory(File existingPathOrDir) {
        File dir = existingPathOrDir;
        while (dir != null) {
            if (dir.exists()) break;
            dir = dir.getParentFile();
        }
        if (dir == null) return null;
        if (dir.isDirectory()) return dir;
        dir = dir.getParentFile();
        if (dir == null) return null;
        return dir;
    }

    /**
     * Same upward walk as findExistingDirectory, but returns the nearest existing path even when
     * it is a regular file, or null.
     */
    public static File findExistingPath(File path) {
        File pathFinal = path;
        while (pathFinal != null) {
            if (pathFinal.exists()) break;
            pathFinal = pathFinal.getParentFile();
        }
        return pathFinal;
    }

    /**
     * @param prefs
     * @param outputStream must be non-null
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static void writePreferencesXml(
            SharedPreferences prefs, OutputStream outputStream)
            throws IOException, XmlPullParserException {
        // Uses compact output and a newly created serializer; see writePreferencesWithSerializer.
        writePreferencesWithSerializer(prefs, outputStream, false, null);
    }

    /**
     * @param prefs        must be non-null
     * @param outputStream must be non-null
     * @param prettyPrint
     * @param serializer   can be null
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static void writePreferencesWithSerializer(
            SharedPreferences prefs, OutputStream outputStream,
            boolean prettyPrint, XmlSerializer serializer)
            throws IOException, XmlPullParserException {
        // A null serializer is replaced by one from a fresh XmlPullParserFactory, so callers only
        // pass one to reuse or configure it.
        if (serializer == null) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            serializer = factory.newSerializer();
        }
        // Output is UTF-8 and the document is declared standalone; indentation is turned on
        // through the xmlpull feature URI.
        serializer.setOutput(outputStream, StandardCharsets.UTF_8.name());

        serializer.startDocument(null, Boolean.TRUE);
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        //noinspection unchecked
        Map<String, Object> entries = new TreeMap(prefs.getAll());
        PrefsParser.writeAll(entries, null, prettyPrint, serializer);
        serializer.endDocument();
        // The stream is flushed but left open; closing it stays with the caller.
        outputStream.flush();
    }

    @SuppressWarnings("unused")
    public static String getFileExtension(File file) {
        return getExtensionFromName(file.getName());
    }

    /**
     * Uses the last dot: "a.tar.gz" gives "gz", "name." gives "", ".hidden" gives "hidden", and a
     * name with no dot gives null.
     */
    public static String getExtensionFromName(String name) {
        int extensionStart = name.lastIndexOf('.');
        if (extensionStart < 0) return null;
        return name.substring(extensionStart + 1);
    }

    /**
     * Returns null when the context throws NullPointerException, reports no external cache, or the
     * directory cannot be created; ensureDirectorySafe creates it if missing.
     */
    public static File getExternalCacheDirIfMounted(Context context) {
        File externalCache;
        try {
            externalCache = context.getExternalCacheDir();
        } catch (NullPointerException e) {
            FileLog.warningWithException(TAG, "getExternalCacheDir(): " + context, e);
            return null;
        }
        if (externalCache == null) return null;
        if (!ensureDirectorySafe(externalCache)) return null;
        return externalCache;
    }

    @SuppressWarnings("unused")
    public static String getFileBaseName(File file) {
        return stripExtension(file.getName());
    }

    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar", ".hidden" gives "", and a name with no dot
     * comes back unchanged.
     */
    public static String stripExtension(String fileNameWithoutPath) {
        int extensionStart = fileNameWithoutPath.lastIndexOf('.');
        if (extensionStart < 0) return fileNameWithoutPath;
        return fileNameWithoutPath.substring(0, extensionStart);
    }

    public static File getFilesDirectory(Context context) {
        return getCacheOrFilesDirectory(false, context);
    }

    public static File getCacheDirectory(Context context) {
        return getCacheOrFilesDirectory(true, context);
    }

    /**
     * Asks the context for its cache or files dir. A null result or a thrown exception is reported
     * to analytics, and the path is then built by hand. The result is null only if the chosen
     * directory cannot be created.
     */
    private static File getCacheOrFilesDirectory(boolean cache, Context context) {
        File dir = null;
        try {
            if (cache) {
                dir = context.getCacheDir();
            } else {
                dir = context.getFilesDir();
            }
            if (dir == null) {
                AnalyticsFacade.logEventParams("getCacheFilesDirNull", String.valueOf(cache));
            }
        } catch (Exception e) {
            AnalyticsFacade.logLegacyExceptionWithParams(
                    "getCacheFilesDirError", e, String.valueOf(cache));
        }
        // Example: with a data directory of /data and package com.example, the cache fallback is
        // /data/data/com.example/cache.
        if (dir == null) {
            // fall back to the conventional location under the data directory
            dir = new File(Environment.getDataDirectory(),
                    "/data/" + context.getPackageName() + "/" + (cache ? "cache" : "files"));
            FileLog.warning(TAG, "Attempting to use hard-coded cache/files dir: " + dir);
        }
        if (!ensureDirectorySafe(dir)) return null;
        return dir;
    }

    /**
     * @param uri     tree URI
     * @param context must be non-null
     * @return {first, second} where first is volume root (without trailing slash)
     * and second is relative sub path (without trailing slash)
     */
    @SuppressWarnings("unused")
    public static Pair splitTreeUri(Uri uri, Context context) {
        // Resolves the tree's volume id to a mount path, then trims one trailing separator from
        // each half. Example: "primary:Android/data" on a primary volume at /storage/emulated/0
        // gives ("/storage/emulated/0", "Android/data"); "primary:" gives a sub path of "" because
        // the "/" default is trimmed.
        String volumeId = getTreeVolumeId(uri);
        if (volumeId == null) {
            return null;
        }
        String volumePath = getStorageVolumePath(volumeId, context);
        if (volumePath == null) return null;
        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }

        String subPath = getTreeSubPath(uri);
        if (subPath == null) {
            return null;
        }
        if (subPath.endsWith(File.separator)) {
            subPath = subPath.substring(0, subPath.length() - 1);
        }
        return Pair.create(volumePath, subPath);
    }

    /**
     * @param path likely 'file' URI path
     * @return {first, second} where first is volume root (without trailing slash)
     * and second is relative sub path (without leading or trailing slash)
     */
    public static Pair splitExternalStoragePath(String path) {
        // Prefers the platform external storage path as the volume root; the comparison is a plain
        // string prefix test.
        File storageDir = Environment.getExternalStorageDirectory();
        int splitIndex;
        if (storageDir != null) {
            String externalStoragePath = storageDir.getPath();
            splitIndex = path.startsWith(externalStoragePath) ?
                    externalStoragePath.length() : -1;
        } else {
            splitIndex = -1;
        }
        // Fallback: STORAGE_PATH_PATTERN must match at the very start. Example:
        // "/sdcard/Download/x" matches up to index 7, so the volume is "/sdcard" and the sub path
        // starts at index 8, giving "Download/x".
        if (splitIndex < 0) {
            Matcher storagePathMatcher = STORAGE_PATH_PATTERN.matcher(path);
            if (!storagePathMatcher.find()) return null;
            if (storagePathMatcher.start() > 0) return null;
            splitIndex = storagePathMatcher.end();
        }

        String volumePath = path.substring(0, splitIndex);
        if (volumePath.endsWith(File.separator))
            volumePath = volumePath.substring(0, volumePath.length() - 1);

        // also expect a leading slash...
        int subPathStart = Math.min(splitIndex + 1, path.length());
        String subPath = path.substring(subPathStart);
        if (subPath.endsWith(File.separator))
            subPath = subPath.substring(0, subPath.length() - 1);
        return Pair.create(volumePath, subPath);
    }

    /**
     * Looks up the storage volume path via reflection on the hidden StorageVolume API.
     *
     * @param uuid    "primary" or a volume UUID
     * @param context
     * @return volume path, or null if not found
     */
    private static String getStorageVolumePath(String uuid, Context context) {
        // Looks up StorageVolume's getVolumeList, getUuid, getPath and isPrimary by reflection,
        // then scans the volumes. Any reflective failure, cast failure or missing service ends in
        // the catch, which logs and returns null.
        try {
            StorageManager mStorageManager =
                    context.getSystemService(StorageManager.class);
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Object result = getVolumeList.invoke(mStorageManager);

            int length = Array.getLength(result);
            for (int i = 0; i < length; ++i) {
                Object storageVolumeElement = Array.get(result, i);
                String storageVolumeUuid = (String) getUuid.invoke(storageVolumeElement);
                Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                // The primary volume is matched by the literal id "primary" before UUIDs are
                // compared, since tree ids name the primary volume that way.
                if (primary && "primary".equals(uuid)) {
                    return (String) getPath.invoke(storageVolumeElement);
                }
                // Volumes that report no UUID can only be matched through the primary check above.
                if (storageVolumeUuid == null) continue;
                if (storageVolumeUuid.equals(uuid)) {
                    return (String) getPath.invoke(storageVolumeElement);
                }
            }
            return null;
        } catch (Throwable error) {
            FileLog.errorWithException(TAG, "Unable to get storage volume", error);
            return null;
        }
    }

    /**
     * @param status optional result parameter
     * @return
     * @see Environment#getExternalStorageState()
     */
    public static int getExternalStorageStatus(Map status) {
        // Returns a string resource id, not a state. Removable storage in the removed state gives
        // the "remove" message, any other removable state gives "insert", and non-removable
        // storage gives "built in". When a map is passed, it gets the removability and raw state
        // as strings under "isRemovable" and "state".
        boolean removable = Environment.isExternalStorageRemovable();
        String stateDesc = Environment.getExternalStorageState();
        if (status != null) {
            status.put("isRemovable", String.valueOf(Environment.isExternalStorageRemovable()));
            status.put("state", stateDesc);
        }
        if (removable) {
            if (Environment.MEDIA_REMOVED.equalsIgnoreCase(stateDesc)) {
                return R.string.main_storage_status_remove;
            } else {
                return R.string.main_storage_status_insert;
            }
        } else {
            return R.string.main_storage_status_built_in;
        }
    }

    /**
     * @param path
     * @param insertLineBreak
     * @return null if a path that shouldn't be displayed
     */
    private static String getPathForDisplay(String path, boolean insertLineBreak) {
        // Example: "/sdcard/Download" gives "Download", or "/sdcard\nDownload" when
        // insertLineBreak is true, because the flag decides whether the volume root is shown.
        // Paths under the data directory give null; any other unrecognized path is returned
        // unchanged.
        Pair volumeAndSubPath = splitExternalStoragePath(path);
        if (volumeAndSubPath == null) {
            if (path.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
                // don't expose app data directory
                return null;
            } else {
                return path;
            }
        }
        return joinPathPair(volumeAndSubPath, false, insertLineBreak);
    }

    /**
     * Example: "a/b/c" becomes "a/b\nc"; a path with no separator is returned as is.
     */
    private static String insertLineBreakBeforeName(String path) {
        int lastSlash = path.lastIndexOf(File.separatorChar);
        if (lastSlash >= 0) {
            path = path.substring(0, lastSlash) + '\n' + path.substring(lastSlash + 1);
        }
        return path;
    }

    /**
     * @param file
     * @param insertLineBreak whether to include the volume root on its own line
     * @return
     */
    public static String getFileDisplayPath(File file, boolean insertLineBreak) {
        // A regular file shows as its parent's display path plus a line holding its name, e.g.
        // /sdcard/Download/x.txt gives "Download\nx.txt". Directories and missing paths are
        // formatted whole, and null passes through when the parent must not be shown.
        if (file.isFile()) {
            String parentDirPath = getPathForDisplay(
                    file.getParentFile().getAbsolutePath(), insertLineBreak);
            if (parentDirPath == null) return null;
            String name = file.getName();
            return parentDirPath + '\n' + name;
        } else {
            return getPathForDisplay(file.getAbsolutePath(), insertLineBreak);
        }
    }

    /**
     * @param uri
     * @param insertLineBreak optional
     * @param context         must be non-null if {@code uri} is a tree URI
     * @return
     * @see #joinPathPair(Pair, boolean, boolean)
     */
    public static String getUriDisplayPath(Uri uri, boolean insertLineBreak, Context context) {
        Pair volumeAndSubPath;
        if ("file".equals(uri.getScheme())) {
            volumeAndSubPath = FileUtils.splitExternalStoragePath(uri.getPath());
        } else {
            volumeAndSubPath = FileUtils.splitTreeUri(uri, context);
        }
        if (volumeAndSubPath == null) return uri.getPath();
        return joinPathPair(volumeAndSubPath, false, insertLineBreak);
    }

    /**
     * Joins a volume root and sub path for display.
     *
     * @param pathPair                  {volume root, relative sub path}; must be non-null
     * @param insertLineBreakBeforeName put the last sub path portion on its own line
     * @param insertLineBreakBeforePath include the volume root, on its own line
     * @return
     */
    public static String joinPathPair(
            Pair pathPair, boolean insertLineBreakBeforeName,
            boolean insertLineBreakBeforePath) {
        // Both pair members must be CharSequences or the casts throw. The volume appears only when
        // requested and non-blank, and a newline goes only between two non-blank parts. Example:
        // ("/sdcard", "Download/x") with both flags true gives "/sdcard\nDownload\nx"; two blank
        // parts give "".
        if (pathPair == null)
            throw new NullPointerException("pathPair null");
        String result = "";
        if (insertLineBreakBeforePath &&
                !TextHelper.isBlank((CharSequence) pathPair.first)) {
            result = (String) pathPair.first;
        }
        if (!TextHelper.isBlank((CharSequence) pathPair.second)) {
            String name = (String) pathPair.second;
            if (insertLineBreakBeforeName) {
                name = insertLineBreakBeforeName(name);
            }
            if (!TextHelper.isBlank(result)) {
                result += '\n';
            }
            result += name;
        }
        return result;
    }

    /**
     * A plain string-prefix test of absolute paths against the platform external storage
     * directory; false for null or when that directory is unavailable.
     */
    public static boolean isOnExternalStorage(File file) {
        if (file == null) return false;
        File storageDir = Environment.getExternalStorageDirectory();
        if (storageDir == null) return false;
        return file.getAbsolutePath().startsWith(storageDir.getAbsolutePath());
    }

    /**
     * File.toURI makes an absolute file: URI, so MalformedURLException is not expected and is
     * rethrown unchecked.
     */
    public static URL fileToUrl(File file) {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unused")
    public static URL getAssetUrl(String assetPath) {
        String path = assetPath.startsWith("/") ?
                assetPath.substring(1) : assetPath;
        try {
            return new URL("file:///android_asset/" + path);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The zip stream stays open for more entries; a second entry with the same name makes
     * putNextEntry throw ZipException.
     */
    public static void copyFileToZip(File srcFile, String entryName, ZipOutputStream zipOut)
            throws IOException {
        zipOut.putNextEntry(new ZipEntry(entryName));
        copyFileToStream(srcFile, zipOut);
        zipOut.closeEntry();
    }

    /**
     * @param pathInAssets
     * @param manager
     * @return true if the asset can be opened
     */
    public static boolean assetExists(String pathInAssets, AssetManager manager) {
        // Existence is tested by opening the asset; any failure counts as absent, and the probe
        // stream is closed again with close errors ignored.
        if (pathInAssets == null) return false;
        InputStream stream;
        try {
            stream = manager.open(pathInAssets);
        } catch (Exception e) {
            return false;
        }
        if (stream == null) return false;
        try {
            stream.close();
        } catch (Exception e) {
            // ignored
        }
        return true;
    }

    public static String getAssetPath(URL url) {
        if (url == null) return null;
        if (!"file".equals(url.getProtocol())) return null;
        String path = url.getPath();
        String prefix = "/android_asset/";
        if (!path.startsWith(prefix)) return null;
        return path.substring(prefix.length());
    }

    @SuppressWarnings("unused")
    public static File urlToFile(URL url) {
        // Reparses the URL as an android Uri so the rules of uriToFile apply unchanged.
        if (url == null) return null;
        return uriToFile(Uri.parse(url.toExternalForm()));
    }

    public static File uriToFile(Uri uri) {
        // Only a file-scheme URI with a path outside /android_asset/ produces a File; a
        // scheme-less URI fails either the first or the second test below.
        String scheme = uri.getScheme();
        // app-internal schemes never map to local files
        if ("dictroid".equals(scheme)) return null;
        if ("hanping".equals(scheme)) return null;
        String path = uri.getPath();
        if (path == null) {
            FileLog.debug(TAG, "Cannot convert uri to file (no path): " + uri);
            return null;
        }
        if (scheme == null && !uri.toString().equals(path)) {
            FileLog.debug(TAG, "Cannot convert uri to file: " + uri);
            return null;
        } else if (!"file".equals(scheme)) {
            FileLog.debug(TAG, "Cannot convert uri to file (because scheme): " + uri);
            return null;
        } else if (path.startsWith("/android_asset/")) {
            // Asset URLs point inside the APK, not at a path on disk, so no File is made for them.
            return null;
        } else {
            return new File(path);
        }
    }

    /**
     * Same as writeStreamToFileWithProgress without a progress counter, so the destination is
     * still removed if the write fails.
     */
    public static void writeStreamToFile(InputStream in, File f, boolean closeIn)
            throws IOException {
        writeStreamToFileWithProgress(in, f, closeIn, null);
    }

    /**
     * Read failures are rethrown as InputStreamException, which is still an IOException, so
     * callers' IOException handling covers them.
     */
    private static int readStream(InputStream in, byte[] buffer)
            throws InputStreamException {
        try {
            return in.read(buffer);
        } catch (IOException e) {
            throw new InputStreamException(e);
        }
    }

    /**
     * Turns renameFileForce's exception into false. When logging is on, a failure on a writable
     * destination is logged as an error with its exception, and a non-writable one only as a
     * warning. isRenameBlocked turns logging off because failure is the answer it is looking for.
     */
    private static boolean tryRename(
            File src, File dest, boolean logDestCantWrite) {
        try {
            renameFileForce(src, dest);
            return true;
        } catch (Exception e) {
            boolean canWriteDest;
            try {
                canWriteDest = dest.canWrite();
            } catch (Exception ex) {
                if (logDestCantWrite)
                    FileLog.errorWithException(TAG, "canWrite() failed: " + dest, ex);
                canWriteDest = false;
            }
            if (logDestCantWrite) {
                if (canWriteDest) {
                    FileLog.errorWithException(TAG,
                            "Unable to rename: " + src + " to: " + dest, e);
                } else {
                    FileLog.warning(TAG,
                            "Unable to rename because dest is not writable: " + dest);
                }
            }
            return false;
        }
    }

    /**
     * Creates a temporary file in {@code srcDir} and tries to rename it into {@code destDir}.
     *
     * @param srcDir
     * @param destDir
     * @return true if the rename failed; false if it succeeded, either dir is null or the
     * check itself failed
     */
    public static boolean isRenameBlocked(File srcDir, File destDir) {
        if (srcDir == null || destDir == null) return false;
        File tmpFile = null;
        File movedFile = null;
        try {
            // The probe file is created inside srcDir, so an IOException here, such as an
            // unwritable srcDir, lands in the catch and reports false.
            tmpFile = File.createTempFile("canRename", null, srcDir);
            movedFile = new File(destDir, tmpFile.getName());
            return !tryRename(tmpFile, movedFile, false);
        } catch (Exception e) {
            return false;
        } finally {
            // deleteFile returns true for a missing path, so both probe locations can be cleaned
            // up whichever one holds the file after the attempt.
            if (tmpFile != null) deleteFile(tmpFile);
            if (movedFile != null) deleteFile(movedFile);
        }
    }

    /**
     * Moves the directory.  If the destination already exists, the files are
     * moved into it, replacing any existing ones with the same name.
     *
     * @param src
     * @param dest
     * @return true if successful
     * @throws IOException
     */
    public static boolean moveDirectory(File src, File dest)
            throws IOException {
        // A single rename is tried only when dest is absent; otherwise, or if that rename fails,
        // contents are merged entry by entry, recursing into subdirectories. The result is whether
        // src itself could finally be deleted.
        if (!dest.exists()) {
            if (renameFile(src, dest)) return true;
        }
        ensureWritableDirectoryOrThrow(dest);
        for (File oldFile : listFilesUnfiltered(src)) {
            File newFile = new File(dest, oldFile.getName());
            if (oldFile.isFile()) {
                moveFile(oldFile, newFile);
            } else if (oldFile.isDirectory()) {
                moveDirectory(oldFile, newFile);
            } else {
                // Entries that are neither files nor directories are only logged here;
                // deleteFile(src) below still tries to remove them with the rest of src.
                FileLog.warning(TAG, "Unknown file type: " + oldFile);
            }
        }
        return deleteFile(src);
    }

    public static void moveFile(File src, File dest)
            throws IOException {
        moveFileWithProgress(src, dest, null);
    }

    /**
     * Logging variant of tryRename; false means both rename attempts in renameFileForce failed.
     */
    public static boolean renameFile(File src, File dest) {
        return tryRename(src, dest, true);
    }

    public static void copyFile(
            File src, File dest, AtomicLong progressBytesCopied)
            throws IOException {

        // Without a counter, the faster channel copy is used; with one, a stream copy adds each
        // chunk to the counter, which is added to and never reset.
        if (progressBytesCopied == null) {
            copyFileChannel(src, dest);
        } else {
            // Checked before the FileInputStream is opened, so a missing source gets this message.
            if (!src.exists()) {
                throw new FileNotFoundException("src file does not exist: " + src.getPath());
            }

            writeStreamToFileWithProgress(new FileInputStream(src), dest, true, progressBytesCopied);
        }
    }

    /**
     * Copies using file channels, replacing any existing destination.
     *
     * @param srcFile
     * @param destFile
     * @throws IOException
     */
    public static void copyFileChannel(File srcFile, File destFile) throws IOException {
        // The destination is deleted first, or its parent created when it does not exist, so the
        // copy always starts from an empty file.
        if (!srcFile.exists()) {
            throw new FileNotFoundException("src file does not exist: " + srcFile.getPath());
        }

        if (destFile.exists()) {
            if (!deleteFile(destFile))
                throw new IOException("Unable to delete: " + destFile);
        } else {
            ensureWritableDirectoryOrThrow(destFile.getParentFile());
        }

        FileChannel input = null;
        FileChannel output = null;
        try {
            input = new FileInputStream(srcFile).getChannel();
            if (input == null)
                throw new IllegalStateException("Unable to get file channel for: " + srcFile);

            output = SyncingFileOutputStream.openCreatingParents(destFile, false, true).getChannel();
            if (output == null)
                throw new IllegalStateException("Unable to get file channel for: " + srcFile);

            // The whole source is handed to transferTo in one call, starting at offset 0.
            input.transferTo(0, input.size(), output);
        } finally {
            // If closing either channel fails, the partly written destination is deleted before
            // the error is rethrown.
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                deleteFile(destFile);
                throw e;
            } catch (RuntimeException e) {
                deleteFile(destFile);
                throw e;
            }
        }
    }

    /**
     * @param src
     * @param dest
     * @param progressBytesCopied optional
     * @throws IOException
     */
    @SuppressWarnings("SameParameterValue")
    public static void moveFileWithProgress(
            File src, File dest, AtomicLong progressBytesCopied)
            throws IOException {
        // A rename is tried first and is enough on one file system; otherwise the file is copied
        // and the source deleted afterwards.
        if (renameFile(src, dest)) return;
        // might be different file system...
        FileLog.debug(TAG, "Could not move file (" +
                src + " to " + dest + ") by renaming, " +
                "so attempting copy instead...");
        copyFile(src, dest, progressBytesCopied);
        deleteFile(src);
    }

    /**
     * @param dest
     * @return false if {@code dest} is null, or is on external storage that isn't mounted
     */
    public static boolean isStorageWritable(File dest) {
        // External paths defer to isExternalStorageReadable; any other non-null path is reported
        // true without checking the disk.
        if (dest == null) return false;
        if (isOnExternalStorage(dest)) {
            return isExternalStorageReadable();
        } else {
            return true;
        }
    }

    /**
     * Checks if external storage is available to at least read
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * @param zin
     * @param entryName
     * @return true if a zip entry was found matching the given name
     */
    public static boolean seekZipEntry(ZipInputStream zin, String entryName) {
        // Consumes entries up to the match. On true, the stream is positioned at the start of that
        // entry's data, ready to read; skipped entries cannot be reread. A null entryName or a
        // read error gives false.
        try {
            ZipEntry entry;
            while (true) {
                entry = zin.getNextEntry();
                if (entry == null) return false;
                if (entryName.equals(entry.getName())) return true;
                zin.closeEntry();
            }
        } catch (Throwable e) {
            FileLog.errorWithException(TAG, "Unable to read zipInputStream", e);
            return false;
        }
    }

    /**
     * Finds the latest entry time and returns it negated (so 1 if there are
     * no entries with a known time).
     * <p>
     * Return -2 if on error.
     *
     * @param zin
     * @return negated latest entry time
     */
    public static long getZipLatestTime(ZipInputStream zin) {
        // Starts at -1, the value ZipEntry.getTime gives for an unknown time, and consumes the
        // whole stream. Example: entries timed 1000 and 5000 return -5000, no entries return 1,
        // and a read error returns -2.
        long latestTime = -1;
        try {
            ZipEntry entry;
            while (true) {
                entry = zin.getNextEntry();
                if (entry == null) return -latestTime;
                if (entry.getTime() > latestTime)
                    latestTime = entry.getTime();
            }
        } catch (Throwable e) {
            FileLog.errorWithException(TAG, "Unable to read zipInputStream", e);
            return -2;
        }
    }

    /**
     * Write the given stream to the destination file.  The destination is
     * deleted if writing fails.
     *
     * @param in                  the stream
     * @param destFile
     * @param closeStreamOnExit   whether to close input stream on exit
     * @param progressBytesCopied optional progress indicator
     * @throws IOException
     */
    public static void writeStreamToFileWithProgress(
            InputStream in, File destFile,
            boolean closeStreamOnExit, AtomicLong progressBytesCopied)
            throws IOException {
        // A null input fails at once, before the destination is touched.
        if (in == null)
            throw new NullPointerException("in null");
        OutputStream out = null;
        try {
            try {
                // An existing destination is deleted first, or its parent directory is created, so
                // the write never appends to old content.
                if (destFile.exists()) {
                    if (!deleteFile(destFile))
                        throw new IOException("Unable to delete destFile: " + destFile);
                } else {
                    ensureWritableDirectoryOrThrow(destFile.getParentFile());
                }

                out = SyncingFileOutputStream.openCreatingParents(destFile, false, true);

                int bufferSize = 16 * 1024;
                byte[] buffer = new byte[bufferSize];
                while (true) {
                    int bytesRead = readStream(in, buffer);

                    if (bytesRead < 0) break;

                    // A read of 0 bytes is skipped, so only real data reaches the file and the
                    // progress counter.
                    if (bytesRead == 0) continue;

                    out.write(buffer, 0, bytesRead);

                    // The AtomicLong lets another thread poll progress while this one is still
                    // writing.
                    if (progressBytesCopied != null)
                        progressBytesCopied.addAndGet(bytesRead);
                }
                out.flush();
            } finally {
                // Errors from closing either stream are printed, not thrown, so they cannot hide
                // an earlier failure or fail a complete copy.
                if (closeStreamOnExit) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        //noinspection CallToPrintStackTrace
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        //noinspection CallToPrintStackTrace
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any IOException or RuntimeException from the delete, directory or copy steps removes
            // the destination before rethrowing, so no partial file remains.
            deleteFile(destFile);
            throw e;
        }
    }

    /**
     * FileDescriptor.sync forces buffered data to the device. A null stream counts as success, and
     * an IOException gives false.
     */
    public static boolean syncStream(FileOutputStream out) {
        try {
            if (out != null) out.getFD().sync();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Deletes the file, first renaming it to a temporary name.
     *
     * @param file
     * @return {@code true} if delete was successful
     */
    public static boolean delete(File file) {
        // Same as deleteFile.
        return deleteFile(file);
    }

    /**
     * Renames the path to "<absolute path>.<current millis>" and then deletes it, clearing any
     * leftover with that name first. After a successful rename the result is true even if the
     * following delete fails. If the rename fails, a plain File.delete is tried, which cannot
     * remove a non-empty directory.
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            throw new NullPointerException("f null");
        }
        if (!file.exists()) return true;
        File tmpFile =
                new File(file.getAbsolutePath() + '.' + System.currentTimeMillis());
        if (tmpFile.exists()) {
            FileLog.warning(TAG,
                    "tmp file/dir already exists: " + tmpFile);
            //noinspection ResultOfMethodCallIgnored
            tmpFile.delete();
        }
        if (renameFile(file, tmpFile)) {
            // now delete the renamed file or directory
            if (tmpFile.isDirectory()) {
                // Depth 2 empties the renamed directory and its direct subdirectories; deeper
                // subdirectories are removed only if already empty.
                deleteRecursively(tmpFile, 2);
            } else {
                //noinspection ResultOfMethodCallIgnored
                tmpFile.delete();
            }
        } else {
            FileLog.debug(TAG, "Unable to rename to temporary location: " +
                    file + " to: " + tmpFile);
            return file.delete();
        }
        return true;
    }

    /**
     * @param file
     * @param maxDepth
     * @return true if successful
     */
    private static boolean deleteRecursively(File file, int maxDepth) {
        // Stops at the first child that cannot be removed, leaving later children in place. At
        // maxDepth 0 no children are deleted, so only an empty directory succeeds. Exceptions are
        // reported to analytics and give false.
        try {
            if (!file.exists())
                return true;
            if (file.isFile()) {
                return deleteFile(file);
            }
            if (file.isDirectory()) {
                File[] subFiles = listFilesUnfiltered(file);
                // deleteFile to depth maxDepth...
                if (maxDepth > 0) {
                    for (File subFile : subFiles) {
                        if (subFile.isDirectory()) {
                            boolean success = deleteRecursively(subFile, maxDepth - 1);
                            if (!success) {
                                return false;
                            }
                        } else {
                            // Regular files go through deleteFileSafely, which renames before
                            // deleting but never recurses.
                            boolean success = deleteFileSafely(subFile);
                            if (!success) {
                                return false;
                            }
                        }
                    }
                }
                // may not be empty if a sub-file wasn't deleted
                boolean success = (listFilesUnfiltered(file).length == 0);
                if (success) {
                    return file.delete();
                }
                return false;
            }
            // file is unknown type
            AnalyticsFacade.logCategoryFile(AnalyticsFacade.LogCategory.IO, "deleteFileTypeUnexpected", file);
            // attempt to deleteFile anyways
            return file.delete();
        } catch (Exception e) {
            AnalyticsFacade.logLegacyExceptionWithFile(
                    "deleteRecursivelyError", e, file);
            return false;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void startFontPicker(int rc, Fragment fragment) {
        String[] mimeTypes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mimeTypes = new String[]{"application/octet-stream", "application/x-font-ttc", "application/x-font-ttf", "application/x-font-otf", "application/font-sfnt"};
        } else {
            mimeTypes = new String[]{"application/octet-stream", "application/x-font-ttc", "application/x-font-ttf", "application/x-font-otf", "application/font-sfnt", "text/plain"};
        }

        startStorageAccessFragment(rc, fragment, mimeTypes);
    }

    public static void startStorageAccess(int rc, final Activity activity) {
        startStorageAccessActivity(rc, activity);
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean startStorageAccessFragment(
            int rc, Fragment fragment, String... mimeTypes) {
        // On Android Q and later the MIME list is always dropped; below Q it is dropped only when
        // debug settings are enabled. Unlike the Activity variant, the intent is started directly,
        // not through a chooser. Any exception is reported with the possibly cleared MIME list and
        // gives false.
        try {
            Context context = fragment.getActivity();
            PackageManager pm = context != null ?
                    context.getPackageManager() : null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (context != null) {
                    UserPreferences userPrefs = UserPreferences.getInstance(context);
                    if (userPrefs.isDebugSettingsEnabled()) {
                        FileLog.info(TAG, "debug settings mode: setting mime types to null in hope of enabling all files");
                        mimeTypes = null;
                    }
                }
            } else {
                mimeTypes = null;
            }
            Intent intent = createStorageAccessIntent(pm, mimeTypes);
            if (intent == null) return false;
            fragment.startActivityForResult(intent, rc);
            return true;
        } catch (Exception e) {
            AnalyticsFacade.logCategoryErrorParams(
                    AnalyticsFacade.LogCategory.SYSTEM,
                    "storageAccessIntentError",
                    Arrays.toString(mimeTypes));
            return false;
        }
    }

    /**
     * Starts the picker wrapped in a system chooser with no title and passes the MIME types
     * unchanged; false if no activity handles it or starting it throws.
     */
    public static boolean startStorageAccessActivity(
            int rc, final Activity activity, String... mimeTypes) {
        try {
            PackageManager pm = activity.getPackageManager();
            Intent intent = createStorageAccessIntent(pm, mimeTypes);
            if (intent == null) return false;
            activity.startActivityForResult(Intent.createChooser(intent, null), rc);
            return true;
        } catch (Exception e) {
            AnalyticsFacade.logCategoryErrorParams(
                    AnalyticsFacade.LogCategory.SYSTEM,
                    "storageAccessIntentError",
                    Arrays.toString(mimeTypes));
            return false;
        }
    }

    /**
     * @param pm
     * @param mimeTypes optional
     * @return storage access intent on success
     */
    private static Intent createStorageAccessIntent(PackageManager pm, String... mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        if (mimeTypes != null && mimeTypes.length > 0)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        if (intent.resolveActivity(pm) == null) {
            AnalyticsFacade.logCategoryErrorParams(
                    AnalyticsFacade.LogCategory.SYSTEM,
                    "storageAccessIntentError",
                    Arrays.toString(mimeTypes));
            return null;
        }
        return intent;
    }

    /**
     * @param file must be non-null
     * @return {@code true} if the file did not exist or was deleted,
     * {@code false} if it could not be deleted
     */
    private static boolean deleteFileSafely(File file) {
        // Like deleteFile but never recurses, so a non-empty directory is not removed. After a
        // successful rename the result is true whatever the delete did. If the rename fails, a
        // plain delete is tried. Exceptions are reported to analytics and give false.
        if (file == null) {
            throw new NullPointerException("f null");
        }
        if (!file.exists()) return true;
        File tmpFile = new File(file.getPath() + "." + System.currentTimeMillis());
        boolean renameSuccess = renameFile(file, tmpFile);
        try {
            if (renameSuccess) {
                //noinspection ResultOfMethodCallIgnored
                tmpFile.delete();
                return true;
            } else {
                FileLog.warning(AppUtils.TAG, "Unable to rename before deleting: " + file
                        + " to: " + tmpFile);
                return file.delete();
            }
        } catch (Exception e) {
            AnalyticsFacade.errorBuilder("deleteError", e).nonFatal()
                    .param("file", String.valueOf(file))
                    .param("tmpFile", String.valueOf(tmpFile))
                    .param("renameSuccess", String.valueOf(renameSuccess)).log();
            return false;
        }
    }

    /**
     * Creation failures are caught and give false; success also needs the nearest existing
     * directory to be writable.
     */
    public static boolean ensureWritableDirectory(File dir) {
        if (dir == null) {
            throw new NullPointerException("dir null");
        }

        boolean result;
        try {
            result = ensureDirectoryExists(dir);
        } catch (Throwable e) {
            FileLog.warningWithException(TAG, "Failed to ensureDir: " + dir, e);
            return false;
        }

        return result && canWriteFile(dir);
    }

    /**
     * Only checks that the directory exists or could be created, not that it is writable; failures
     * are logged, not thrown.
     */
    public static boolean ensureDirectorySafe(File dir) {
        if (dir == null) {
            throw new NullPointerException("dir null");
        }

        try {
            return ensureDirectoryExists(dir);
        } catch (Throwable e) {
            FileLog.warningWithException(TAG, "Failed to ensureDir: " + dir, e);
            return false;
        }
    }

    /**
     * Creates the directory if needed, first deleting any non-directory at that path.
     */
    private static boolean ensureDirectoryExists(File dir) {
        // A regular file at the path is removed first. mkdirs returns false when the directory
        // already exists, such as when another thread created it meanwhile, so isDirectory settles
        // the result.
        if (dir.exists()) {
            if (dir.isDirectory()) return true;
            if (!deleteFileSafely(dir)) return false;
        }
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Measures the nearest existing path, so a path not yet created reports its ancestor's volume;
     * -1 when no ancestor exists or the stat fails.
     */
    public static long getFreeSpace(File file) {
        try {
            file = findExistingPath(file);
            if (file == null) return -1;
            return file.getUsableSpace();
        } catch (IllegalArgumentException e) {
            AnalyticsFacade.logExceptionWithDetails(
                    "statFs", e, String.valueOf(file));
            return -1;
        }
    }

    /**
     * @param existingPathOrDir dir or file of interest
     * @return usable space in bytes, or -1 if unavailable or not writable
     */
    @SuppressWarnings("unused")
    public static long getWritableFreeSpace(File existingPathOrDir) {
        // Like getFreeSpace, but measures the nearest existing directory and gives -1 when it
        // cannot be written.
        try {
            File dir = findExistingDirectory(existingPathOrDir);
            if (dir == null) return -1;
            if (!canWriteFile(dir)) return -1;
            return dir.getUsableSpace();
        } catch (IllegalArgumentException e) {
            AnalyticsFacade.logExceptionWithDetails(
                    "statFs", e, String.valueOf(existingPathOrDir));
            return -1;
        }
    }

    /**
     * Unlike the methods above, unavailability gives 0; a -1 from getFreeSpace still passes
     * through. canWriteFile resolves the same nearest directory, so the writability check matches
     * the measured one.
     */
    public static long getAvailableSpace(File existingPathOrDir) {
        if (existingPathOrDir == null) return 0;
        File dir = findExistingDirectory(existingPathOrDir);
        if (dir == null) return 0;
        if (!canWriteFile(existingPathOrDir)) return 0;
        return getFreeSpace(dir);
    }

    /**
     * @param file
     * @return true if the nearest existing directory of the given path can be written to.
     */
    public static boolean canWriteFile(File file) {
        // Tests the nearest existing directory, not the path itself, so a file not yet created is
        // judged by where it would go. Exceptions give false; ones whose message mentions
        // permission are logged without a stack trace.
        if (file == null) return false;
        File dir = findExistingDirectory(file);
        if (dir == null) return false;

        try {
            return dir.canWrite();
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.toLowerCase(Locale.US).contains("permission")) {
                FileLog.warning(TAG, "Not permitted to write: " + dir);
            } else {
                FileLog.warningWithException(TAG, "Cannot write: " + dir, e);
            }
            return false;
        }
    }

    /**
     * Decodes UTF-8 through a 16 KiB buffered reader; the caller owns and closes it, which also
     * closes the input.
     */
    public static BufferedReader newUtf8Reader(InputStream in) {
        InputStreamReader reader = new InputStreamReader(in,
                StandardCharsets.UTF_8);
        int bufferSize = 16 * 1024;
        return new BufferedReader(reader, bufferSize);
    }

    private static String dumpContentInfo(ContentResolver resolver, Uri uri, boolean warn) {
        // Writes each column as "name<TAB>value" on its own line, with a blank line after each
        // row. Column names containing "mime" or "display_name" capture the type and extension,
        // with the last row winning. The analytics event is sent only when warn is set and a MIME
        // column held a value. Null when the query returns no cursor.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor == null) return null;

            StringBuilder result = new StringBuilder();
            String contentType = null;
            String extension = null;
            while (cursor.moveToNext()) {
                for (int columnIndex = 0; columnIndex < cursor.getColumnCount(); ++columnIndex) {
                    String columnName = cursor.getColumnName(columnIndex);
                    String columnValue = cursor.getString(columnIndex);
                    if (columnName != null && columnValue != null) {
                        if (columnName.contains("mime")) {
                            contentType = columnValue;
                        } else if (columnName.contains("display_name")) {
                            extension = getExtensionFromName(columnValue);
                        }
                    }
                    result.append(columnName);
                    result.append('\t');
                    result.append(columnValue);
                    result.append('\n');
                }
                result.append('\n');
            }
            if (warn && contentType != null) {
                AnalyticsFacade.uncategorizedEventBuilder("contentUriQuery")
                        .param("mimeType", contentType)
                        .param("extension", extension)
                        .param("authority", uri.getAuthority())
                        .log();
            }
            return result.toString();
        }
    }

    /**
     * The dump is logged before the check, so a failed query logs "null" and then throws
     * IllegalStateException.
     */
    public static void dumpContentUri(ContentResolver resolver, Uri uri, boolean imporantUri) {
        String uriInfo = dumpContentInfo(resolver, uri, imporantUri);
        FileLog.debug(TAG, "contentUriDump: " + uriInfo);
        if (uriInfo == null)
            throw new IllegalStateException("Unable to get content uri info");
    }

    /**
     * @param dir must be non-null.
     * @return true if it is a directory containing files
     */
    public static boolean hasFiles(File dir) {
        // False for a null, missing or non-directory path, because listFilesUnfiltered returns an
        // empty array for those.
        return FileUtils.listFilesUnfiltered(dir).length > 0;
    }

    /**
     * Unlike ensureDirectorySafe, exceptions from creation propagate, and writability is not
     * checked.
     */
    public static void ensureDirectoryOrThrow(File dir) throws IOException {
        if (dir == null) {
            throw new NullPointerException("dir null");
        }

        if (!ensureDirectoryExists(dir)) {
            throw new IOException("could not ensureDir: " + dir);
        }
    }

    /**
     * Declares no checked exception but throws IOException through sneakyThrow, so a caller can
     * catch IOException only when its own try body also throws one. The message records what is at
     * the path and how accessible it is.
     */
    public static void ensureWritableDirectoryOrThrow(File dir) {
        if (dir == null) {
            throw new NullPointerException("dir null");
        }

        if (!ensureDirectoryExists(dir)) {
            String type = dir.isDirectory() ? "dir" :
                    dir.isFile() ? "file" : "unknown";
            String access = dir.canWrite() ? "writable" :
                    dir.canRead() ? "readable" : "none";
            throw sneakyThrow(new IOException("could not ensureDir: " + dir +
                    " (type: " + type + ") (access: " + access + ")"));
        }

        if (!canWriteFile(dir)) {
            throw sneakyThrow(new IOException("dir not writable: " + dir));
        }
    }

    /**
     * NOTE: responsibility of caller to close output stream.
     *
     * @param inFile
     * @param out
     * @throws IOException
     */
    public static void copyFileToStream(File inFile, OutputStream out) throws IOException {
        // Only the input file is closed; the output stream stays open for the caller.
        InputStream in = new FileInputStream(inFile);
        try {
            copyStreamWithBuffer(in, out, 16 * 1024);
        } finally {
            in.close();
        }
    }

    /**
     * Renames f to "<name>.archived-<timestamp>" in its own directory and returns the new path, or
     * null if f is missing, the directory is not writable, or any step fails.
     */
    public static File archiveFile(File f) {
        if (!f.exists()) return null;
        File destDir;
        try {
            destDir = f.getParentFile();
            if (!canWriteFile(destDir)) return null;
            String archiveFileName = f.getName() + ".archived-" + AppUtils.getFileTimestamp(true);
            // The prefix runs through the last '-' of the archive name; the filter below counts
            // files with that prefix and the same total name length as earlier archives of this
            // file.
            final String archiveFileNamePrefix = archiveFileName.substring(
                    0, archiveFileName.lastIndexOf('-') + 1);
            File archiveFile = new File(destDir, archiveFileName);
            // Clears any file already holding this exact archive name so the rename below cannot
            // collide with it.
            deleteFile(archiveFile);
            SortedSet<File> existingArchiveFiles = listFiles(
                    f.getParentFile(),
                    new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (!pathname.isFile()) return false;
                            String name = pathname.getName();
                            if (!name.startsWith(archiveFileNamePrefix)) return false;
                            return name.length() == archiveFileName.length();
                        }
                    }, null);
            // Deleting while the count is 10 or more leaves at most 9, so with the new archive
            // there are at most 10. Example: 12 existing gives 3 deleted. first() is the smallest
            // path in File's natural order. When none exist, the unmodifiable empty set fails the
            // loop test before remove is ever reached.
            final int MAX_ARCHIVE_COUNT = 10;
            while (existingArchiveFiles.size() >= MAX_ARCHIVE_COUNT) {
                File oldArchiveFile = existingArchiveFiles.first();
                existingArchiveFiles.remove(oldArchiveFile);
                deleteFile(oldArchiveFile);
            }
            if (!renameFile(f, archiveFile)) {
                FileLog.debug(TAG, "Unable to archive: " + f + " to: " + archiveFile);
                return null;
            }
            return archiveFile;
        } catch (Exception e) {
            FileLog.warningWithException(TAG, "Unable to get archive file for: " + f, e);
            return null;
        }
    }

    /**
     * Never null; see listFilesFiltered for the empty cases.
     */
    public static File[] listFilesUnfiltered(File dir) {
        return listFilesFiltered(dir, null);
    }

    /**
     * Never returns null. Null, missing, non-directory and unreadable paths, and exceptions, all
     * give EMPTY_FILES, with the non-directory and exception cases reported to analytics.
     */
    public static File[] listFilesFiltered(File dir, FileFilter fileFilter) {
        if (dir == null) {
            return EMPTY_FILES;
        }
        try {
            if (!dir.exists()) return EMPTY_FILES;
            if (!dir.isDirectory()) {
                AnalyticsFacade.logLegacyFile("listFilesNonDir", dir);
                return EMPTY_FILES;
            }
            File[] files = (fileFilter == null ? dir.listFiles() : dir.listFiles(fileFilter));
            if (files == null) return EMPTY_FILES;
            return files;
        } catch (Exception e) {
            AnalyticsFacade.logLegacyExceptionWithFile(
                    "listFilesError", e, dir);
            return EMPTY_FILES;
        }
    }

    /**
     * A null comparator sorts by File's natural path order. Any pair the comparator calls equal
     * keeps only one file. Empty cases return the shared unmodifiable EMPTY_FILE_SET; otherwise
     * the set is a fresh, modifiable TreeSet.
     */
    public static SortedSet<File> listFiles(File dir, FileFilter fileFilter, Comparator<File> comparator) {
        if (dir == null) {
            return EMPTY_FILE_SET;
        }
        try {
            if (!dir.exists()) return EMPTY_FILE_SET;
            if (!dir.isDirectory()) {
                AnalyticsFacade.logLegacyFile("listFilesNonDir", dir);
                return EMPTY_FILE_SET;
            }
            File[] files = (fileFilter == null ? dir.listFiles() : dir.listFiles(fileFilter));
            if (files == null) {
                FileLog.debug(TAG, "listFiles() null (presumably storage permission not granted): " + dir);
                return EMPTY_FILE_SET;
            }
            // An empty directory also returns the shared unmodifiable set, not a new one.
            if (files.length == 0) return EMPTY_FILE_SET;
            SortedSet<File> result;
            if (comparator == null) {
                result = new TreeSet<File>();
            } else {
                result = new TreeSet<File>(comparator);
            }
            result.addAll(Arrays.asList(files));
            return result;
        } catch (Exception e) {
            AnalyticsFacade.logLegacyExceptionWithParams(
                    "listFilesError", e, String.valueOf(dir));
            return EMPTY_FILE_SET;
        }
    }

    /**
     * Same contract as listFiles, except the filter runs after listing and the default order is
     * compareDocumentFiles. When nothing passes the filter, the result is a fresh, empty,
     * modifiable set instead of EMPTY_DOCUMENT_SET.
     */
    public static SortedSet<DocumentInfo> listDocumentFiles(
            DocumentInfo dir, final DocumentFilter documentFilter, Comparator<DocumentInfo> comparator) {
        if (dir == null) {
            return EMPTY_DOCUMENT_SET;
        }
        try {
            if (!dir.exists()) return EMPTY_DOCUMENT_SET;
            if (!dir.isDirectory()) {
                AnalyticsFacade.logLegacyParams("listDocumentFilesNonDir", dir.toString());
                return EMPTY_DOCUMENT_SET;
            }
            DocumentInfo[] files = dir.listFiles();
            if (files == null) return EMPTY_DOCUMENT_SET;
            if (files.length == 0) return EMPTY_DOCUMENT_SET;
            SortedSet<DocumentInfo> result;
            if (comparator == null) {
                result = new TreeSet<DocumentInfo>((a, b) -> compareDocumentFiles(a, b));
            } else {
                result = new TreeSet<DocumentInfo>(comparator);
            }
            if (documentFilter == null) {
                result.addAll(Arrays.asList(files));
            } else {
                for (DocumentInfo file : files) {
                    if (documentFilter.accept(file)) {
                        result.add(file);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            AnalyticsFacade.logLegacyExceptionWithParams(
                    "listDocumentFiles", e, String.valueOf(dir));
            return EMPTY_DOCUMENT_SET;
        }
    }

    /**
     * Document counterpart of archiveFile with the same naming and 10-archive limit. A document is
     * created to fix the archive name, deleted again, and f is then renamed to that name. A
     * missing parent or any exception gives null.
     */
    public static DocumentInfo archiveDocumentFile(DocumentInfo f) {
        if (!f.exists()) return null;
        DocumentInfo destDir;
        try {
            destDir = f.getParentFile();
            if (!destDir.canWrite()) return null;
            String archiveFileName = f.getName() + ".archived-" + AppUtils.getFileTimestamp(true);
            final String archiveFileNamePrefix = archiveFileName.substring(
                    0, archiveFileName.lastIndexOf('-') + 1);
            DocumentInfo archiveFile = destDir.createFile(f.getType(), archiveFileName);
            archiveFile.delete();
            SortedSet<DocumentInfo> existingArchiveFiles = listDocumentFiles(
                    destDir,
                    new DocumentFilter() {
                        @Override
                        public boolean accept(DocumentInfo pathname) {
                            if (!pathname.isFile()) return false;
                            String name = pathname.getName();
                            if (!name.startsWith(archiveFileNamePrefix)) return false;
                            return name.length() == archiveFileName.length();
                        }
                    }, null);
            final int MAX_ARCHIVE_COUNT = 10;
            while (existingArchiveFiles.size() >= MAX_ARCHIVE_COUNT) {
                DocumentInfo oldArchiveFile = existingArchiveFiles.first();
                existingArchiveFiles.remove(oldArchiveFile);
                oldArchiveFile.delete();
            }
            if (!f.renameTo(archiveFile.getName())) {
                FileLog.debug(TAG, "Unable to archive: " + f + " to: " + archiveFile);
                return null;
            }
            return archiveFile;
        } catch (Exception e) {
            FileLog.warningWithException(TAG, "Unable to get archive file for: " + f, e);
            return null;
        }
    }


    /**
     * Orders by name, then URI, then identity hash, so distinct objects sharing a name and URI
     * usually both stay in a TreeSet.
     */
    private static int compareDocumentFiles(DocumentInfo a, DocumentInfo b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        int c = a.getName().compareTo(b.getName());
        if (c != 0) return c;
        c = a.getUri().compareTo(b.getUri());
        if (c != 0) return c;
        return System.identityHashCode(a) - System.identityHashCode(b);
    }

    /**
     * A plain rename is tried first. If it fails, a non-empty destination directory is removed
     * with deleteFile and anything else with File.delete, or the parent directories are created
     * when dest is absent. The rename is then retried once; a missing src or a failed delete or
     * retry throws IOException.
     */
    public static void renameFileForce(File src, File dest)
            throws IOException {
        if (src.renameTo(dest))
            return;
        // delete the dest file, then retry the rename
        if (!src.exists()) throw new FileNotFoundException("src not found: " + src);
        if (dest.exists()) {
            boolean deleteSuccess = (dest.isDirectory() && listFilesUnfiltered(dest).length > 0) ?
                    deleteFile(dest) : dest.delete();
            if (!deleteSuccess) throw new IOException("Unable to delete: " + dest);
        } else {
            try {
                // Failures here, including a null parent, are only logged; the retried rename
                // below still reports the real outcome.
                dest.getParentFile().mkdirs();
            } catch (Exception e) {
                FileLog.errorWithException(TAG, "failed to mkDirs: " + dest.getParentFile(), e);
            }
        }
        if (!src.renameTo(dest)) {
            throw new IOException("Unable to rename: " + src + " to: " + dest);
        }
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, is thrown without
        // a throws clause. The method never returns; its return type lets callers write "throw
        // sneakyThrow(e)" to end a path.
        throw (T) thrown;
    }

    /**
     * Filter used by listDocumentFiles and archiveDocumentFile to choose which documents enter the
     * sorted result.
     */
    public interface DocumentFilter {
        boolean accept(DocumentInfo pathname);
    }

    /**
     * Marks failures that came from reading the input stream in writeStreamToFileWithProgress; it
     * keeps the original exception's message.
     */
    private static class InputStreamException extends IOException {

        public InputStreamException(IOException e) {
            super(e.getMessage());
        }

    }
}
