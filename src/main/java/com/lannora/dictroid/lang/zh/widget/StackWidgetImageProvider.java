/*
 * Serves rendered word images for stack widgets as file descriptors through a content provider.
 * Each widget id has a renderer and a small access-ordered cache, paired in a static map whose
 * lock guards all per-widget work. openFile reads the widget id and margin from the uri query,
 * reuses a cached file or bitmap when it can, and otherwise looks up the word named by the uri,
 * renders it, and writes it to one of a few rotating PNG files or streams it through a pipe.
 * buildImageUri makes the uris openFile parses; clearWidget discards a widget's renderer, cache
 * and files.
 */
package com.lannora.dictroid.lang.zh.widget;

import app.dict.words.Word;
import app.dict.words.WordOps;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.util.SparseArray;

import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.UserPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.FileLog;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import app.core.Dictionary;
import search.LanguageHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StackWidgetImageProvider extends ContentProvider {
    
    private static final String TAG = StackWidgetImageProvider.class.getSimpleName();
    
    /**
     * Next file slot per widget id, cycling from 0 to maxCacheSize − 1; only touched from openFile
     * while the widgetFactories lock is held.
     */
    private final SparseArray slotCounters = new SparseArray();
    
    /**
     * Access-ordered map from image uri to the File or Bitmap last served for it, so the least
     * recently used entry is evicted first.
     */
    private static class ImageCache extends LinkedHashMap {
        ImageCache() {
            super(AppUtils.scaleForLowDensity(maxCacheSize), 0.75f, true);
        }

        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            // Once a put pushes the size past maxCacheSize, the eldest entry is dropped and its
            // value released: a file is deleted, a bitmap recycled.
            if (size() <= maxCacheSize) {
                return false;
            }
            recycleAll(eldest.getValue());
            return true;
        }
    }

    /**
     * Writes one bitmap as PNG into a pipe's write end on its own thread, so the reader can
     * consume the image while it is produced.
     */
    private static class PngWriterThread extends Thread {
        private final Bitmap bitmap;
        private final OutputStream os;
        private final AtomicBoolean started = new AtomicBoolean(false);

        private PngWriterThread(Bitmap bitmap, OutputStream os) {
            this.bitmap = bitmap;
            this.os = os;
        }

        @Override
        public void run() {
            // Raises the started flag under its own monitor before compressing, waking
            // openBitmapPipe if it is waiting.
            synchronized(started) {
                started.set(true);
                started.notifyAll();
            }
            // Closing the stream closes the pipe's write end, which gives the reader end of file,
            // also when compression fails.
            try (OutputStream toClose = os) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, toClose);
            } catch (Exception e) {
                FileLog.error(TAG,
                        "Unable to compress widget image to PNG: "
                                + e.getMessage());
            }
        }
    }

    /**
     * Maps each widget id to a Pair of its renderer and ImageCache, and is the lock for all of
     * them.
     */
    private static final SparseArray widgetFactories = new SparseArray();

    @Override
    public boolean onCreate() {

        FileLog.debug(TAG, "onCreate()");

        // An existing images directory is renamed to a ".tmp" sibling and deleted in the
        // background, so when the rename works a provider start begins with no slot files without
        // blocking creation. Renaming first keeps the deletion away from new files written under
        // the original name.
        File oldImagesDirToRename = getImagesDir(getContext());
        if (oldImagesDirToRename != null && oldImagesDirToRename.exists()) {
            final File imagesDir = new File(oldImagesDirToRename.getPath()
                    + ".tmp");
            boolean renamed = FileUtils.renameFile(oldImagesDirToRename,
                    imagesDir);
            if (renamed) {
                // delete asynchronously
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        FileLog.debug(TAG, "Removing imagesDir: " + imagesDir);
                        boolean removed = FileUtils.deleteFile(imagesDir);
                        FileLog.debug(TAG, "...finished removing imagesDir: "
                                + removed);
                        return null;
                    }
                };
                task.execute();
            }
        }
        return true;
    }

    private static ParcelFileDescriptor openBitmapPipe(Bitmap bitmap) throws FileNotFoundException {
        try {
            // pipe[0] is the read end handed back; pipe[1] is the write end, wrapped so closing
            // the stream also closes the descriptor.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            final OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(
                    pipe[1]);
            // Each call replaces the static pngWriter with the new thread.
            pngWriter = new PngWriterThread(bitmap, os);
            pngWriter.start();
            final AtomicBoolean started = pngWriter.started;
            // The flag is checked under the monitor the writer notifies on, so a writer that
            // already started is not waited for; otherwise the wait lasts at most one second, and
            // the read end is returned either way.
            synchronized(started) {
                if (!started.get()) {
                    try {
                        started.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return pipe[0];
        } catch (IOException e) {
            // Pipe creation failures are rethrown as FileNotFoundException, the only checked
            // exception openFile declares.
            throw new FileNotFoundException("Unable to create output steam: "
                    + e.getMessage());
        }
    }

    /**
     * Serves the rendered image of the word in the uri for a widget, using a
     * cached file or bitmap where possible, otherwise a new image file or a
     * pipe.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {

        String appWidgetIdStr = uri
                .getQueryParameter("appWidgetId");
        final int appWidgetId;
        try {
            // A missing or non-numeric appWidgetId makes Integer.valueOf throw, and the request
            // yields null.
            appWidgetId = Integer.valueOf(appWidgetIdStr);
        } catch (Exception e) {
            FileLog.warning(TAG, "Could not get appWidgetId from uri: " + uri);
            return null;
        }
        
        String horizontalMarginDpStr = uri
                .getQueryParameter("horizontalMargin");
        final int horizontalMarginDp;
        try {
            // The margin only takes effect when the widget's renderer is first created below.
            horizontalMarginDp = Integer.valueOf(horizontalMarginDpStr);
        } catch (Exception e) {
            FileLog.warning(TAG, "Could not get horizontalMarginDp from uri: "
                    + uri);
            return null;
        }

        // Lookup, rendering and caching all run under this lock, so requests from every widget are
        // handled one at a time and the slot counters and caches stay consistent.
        synchronized (widgetFactories) {
        Pair factoryAndCache = (Pair) widgetFactories.get(appWidgetId);
        StackWidgetBitmapRenderer factory;
        ImageCache cache;

        // A widget's first request creates its renderer and empty cache and skips the cache check.
        if (factoryAndCache == null) {
            factory = new StackWidgetBitmapRenderer(appWidgetId,
                    horizontalMarginDp, getContext());
            cache = new ImageCache();
            widgetFactories.put(appWidgetId,
                    Pair.create(factory, cache));
            FileLog.debug(TAG, "created factory for appWidgetId: "
                    + appWidgetId);
        } else {
            factory = (StackWidgetBitmapRenderer) factoryAndCache.first;
            cache = (ImageCache) factoryAndCache.second;
            Object cachedValue = cache.get(uri);
            // A cached file no longer on disk, or a cached bitmap already recycled, loses its
            // entry and the image is rebuilt below.
            if (cachedValue instanceof File) {
                File cachedFile = (File) cachedValue;
                if (cachedFile.exists()) {
                    ParcelFileDescriptor cachedFd = ParcelFileDescriptor.open(
                            cachedFile, parseFileMode(mode));
                    if (cachedFd != null) {
                        FileLog.info(TAG, "Using cached image file for uri: "
                                + uri);
                        return cachedFd;
                    }
                    // fall through and attempt to reopen file
                } else {
                    // cached file removed from disk
                    cache.remove(uri);
                }
            } else if (cachedValue instanceof Bitmap) {
                Bitmap cachedBitmap = (Bitmap) cachedValue;
                if (cachedBitmap.isRecycled()) {
                    FileLog.info(TAG, "bitmap already recycled for: " + uri);
                    cache.remove(uri);
                } else {
                    ParcelFileDescriptor pipeFd = openBitmapPipe(cachedBitmap);
                    if (pipeFd != null) {
                        FileLog.info(TAG, "Using cached bitmap for uri: "
                                + uri);
                        return pipeFd;
                    }
                    // fall through and attempt to create pipe again
                }
            }
        }
        
        // The last path segment carries the word keys, and the uri also names the language, whose
        // file info must be a Dictionary for the lookup.
        final String keyStr = uri.getLastPathSegment();
        final String[] keys = TextHelper.splitKeys(keyStr);
        if (keys == null) {
            FileLog.error(TAG,
                    "Could not get keys from keyStr: " + keyStr);
            return null;
        }
        
        final Language language = Language.fromUri(uri);
        if (language == null) {
            FileLog.error(TAG, "Could not get langCode from uri: " + uri);
            return null;
        }
        final LanguageHandler appBaseLang = language.getFileInfo();
        if (!(appBaseLang instanceof Dictionary)) {
            FileLog.error(TAG, "lang for uri is not a ZhLang: " + uri);
            return null;
        }
        final Dictionary zhLang = (Dictionary) appBaseLang;
        Word word = WordOps.lookupWord(keys, zhLang);
        if (word == null)
            return null;
        Bitmap bitmap = factory.renderBitmap(word);
        if (bitmap == null) {
            FileLog.error(TAG, "Unable to create bitmap for word: " + word);
            return null;
        }
        
        WidgetConfig widgetSettings = WidgetConfig.load(appWidgetId,
                UserPreferences.getInstance(getContext()));
        // With debug settings on and the widget in compatibility mode, the file cache is skipped
        // and the image goes straight to a pipe.
        if (UserPreferences.getInstance(getContext()).isDebugSettingsEnabled()
                && widgetSettings != null
                && widgetSettings.compatibilityMode) {
            FileLog.debug(TAG, "not attempting image file cache for widget: "
                    + appWidgetId);
        } else {
            try {
                File file = cacheBitmap(appWidgetId, bitmap, cache);
                if (file != null) {
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(file,
                            parseFileMode(mode));
                    if (fd != null) {
                        FileLog.debug(TAG,
                                "created new image file for uri: " + uri);
                        // This put may evict the eldest entry, deleting its file or recycling its
                        // bitmap.
                        cache.put(uri, file);
                        return fd;
                    }
                    // SHOULD NOT OCCUR
                    FileUtils.deleteFile(file);
                }
                FileLog.warning(TAG,
                        "unable to use image file cache so trying pipe instead");
            } catch (IOException e) {
                FileLog.errorWithException(TAG,
                        "unable to use image file cache so trying pipe instead",
                        e);
            }
        }

        // Reached when the file cache is skipped, fails, or has no directory; caching the bitmap
        // lets a repeat of the uri stream it again.
        ParcelFileDescriptor pipeFd = openBitmapPipe(bitmap);
        if (pipeFd != null) {
            FileLog.debug(TAG, "created new image pipe for uri: " + uri);
            cache.put(uri, bitmap);
        }
        return pipeFd;
        }
    }
    
    public static void clearWidget(int appWidgetId) {
        FileLog.debug(TAG, "clear() for widget: " + appWidgetId);
        synchronized (widgetFactories) {
            Pair factoryAndCache = (Pair) widgetFactories.get(appWidgetId);
            if (factoryAndCache == null) {
                FileLog.debug(TAG, "appWidget not being used: " + appWidgetId);
            } else {
                // Releases every cached file and bitmap, deletes any of the widget's slot files
                // still on disk, and removes its entry so the next openFile builds a new renderer
                // and cache.
                recycleAll(((ImageCache) factoryAndCache.second).values().toArray());
                deleteCachedImages(appWidgetId, AppBase.getInstance());
                widgetFactories.remove(appWidgetId);
            }
        }
    }

    private File cacheBitmap(int appWidgetId, Bitmap bitmap, ImageCache cache)
            throws IOException {
        // Slot names rotate per widget as appWidgetId × maxCacheSize + slot, so widget 7 writes
        // 35.png through 39.png in turn and wraps back to 35.png. The counter advances before the
        // directory is checked.
        final int slotCounter = (Integer) slotCounters.get(appWidgetId, 0);
        final int newFileNumber = appWidgetId * maxCacheSize + slotCounter;
        slotCounters.put(appWidgetId, (slotCounter + 1) % maxCacheSize);
        final File imagesDir = getImagesDir(getContext());
        if (imagesDir == null)
            return null;
        File file = new File(imagesDir, newFileNumber + ".png");
        // Reusing a slot overwrites an older image, so its cache entry goes first; otherwise
        // evicting that stale entry later would delete the file now holding the new image.
        if (file.exists()) {
            // remove as early as possible within cache
            boolean removed = cache.values().remove(file);
            if (removed) {
                FileLog.info(TAG, "successfully removed file from cache: "
                        + file);
            }
        }
        // Writing to a ".tmp" file and renaming means the slot name never holds a half-written
        // PNG.
        File tempFile = new File(file.getPath() + ".tmp");
        com.lannora.dictroid.util.BitmapFiles.writeBitmap(bitmap, tempFile);
        FileUtils.renameFileForce(tempFile, file);
        return file;
    }

    public static int deleteCachedImages(int appWidgetId, Context context) {
        File imagesDir = getImagesDir(context);
        if (imagesDir == null)
            return 0;
        int deleted = 0;
        for (File file : FileUtils.listFilesUnfiltered(imagesDir)) {
            String baseName = FileUtils.getFileBaseName(file);
            try {
                // Reverses the slot naming: 38.png gives floor(38 / 5) = 7. Base names that are
                // not integers throw and are skipped; the count includes every matching file
                // passed to deleteFile.
                int widgetId = (int) Math.floor(Integer.valueOf(baseName)
                        / (double) maxCacheSize);
                if (widgetId == appWidgetId) {
                    FileUtils.deleteFile(file);
                    deleted++;
                }
            } catch (Exception e) {
                FileLog.debug(TAG, "Unexpected filename (ignoring): "
                        + file.getName());
            }
        }
        return deleted;
    }

    private static File getImagesDir(Context context) {
        // Prefers the cache directory, falls back to the files directory, and gives null only when
        // neither is available.
        File parentDir = context.getCacheDir();
        if (parentDir == null) {
            parentDir = context.getFilesDir();
            if (parentDir == null)
                return null;
        }
        return new File(parentDir, "stackwidgetimages");
    }

    /**
     * Converts the provided mode string to the flags needed for
     * {@link ParcelFileDescriptor#open(File, int)}.
     * 
     * @param mode
     *            The mode string, e.g. "rw", "wt".
     * 
     * @return The matching combination of {@link ParcelFileDescriptor} mode
     *         flags.
     */
    private static int parseFileMode(String mode) {
        int flags;
        // Any other mode throws IllegalArgumentException, which propagates out of openFile.
        if ("r".equals(mode))
            flags = ParcelFileDescriptor.MODE_READ_ONLY;
        else if ("w".equals(mode) || "wt".equals(mode))
            flags = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        else if ("wa".equals(mode))
            flags = ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_APPEND;
        else if ("rw".equals(mode))
            flags = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE;
        else if ("rwt".equals(mode))
            flags = ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        else
            throw new IllegalArgumentException("Invalid mode: " + mode);
        return flags;
    }

    private static void recycleAll(Object... recyclables) {

        // Files are deleted, bitmaps recycled and other values ignored; each failure is logged on
        // its own so the remaining items are still released.
        for (final Object recyclableObj : recyclables) {
            try {
                if (recyclableObj instanceof File) {
                    FileUtils.deleteFile((File) recyclableObj);
                } else if (recyclableObj instanceof Bitmap) {
                    ((Bitmap) recyclableObj).recycle();
                }
            } catch (Exception e) {
                AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.WIDGETS, "tidyUp", e);
            }
        }
    }

    public static Uri buildImageUri(int appWidgetId, Uri keyUri, int horizontalMarginPx, Context context) {
        if (keyUri == null)
            return null;
        // Keeps keyUri's path and query, swaps in the content scheme and this provider's
        // authority, then appends the two parameters openFile parses.
        Uri.Builder builder = keyUri.buildUpon();
        final String authority = context.getPackageName()
                + ".stackwidgetimageprovider";
        builder.scheme(ContentResolver.SCHEME_CONTENT).authority(authority);
        builder.appendQueryParameter(
                "appWidgetId",
                String.valueOf(appWidgetId));
        
        builder.appendQueryParameter(
                "horizontalMargin",
                String.valueOf(horizontalMarginPx));
        return builder.build();
    }

    @Override
    public String getType(Uri uri) {
        return "application/image";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Images are reachable only through openFile; every table operation throws.
        throw new UnsupportedOperationException("No external queries");
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
    
    /**
     * Bounds each widget's cache entries and slot files, and is the divisor that maps file names
     * back to widget ids.
     */
    private static final int maxCacheSize = 5;
    private static PngWriterThread pngWriter;
}
