/*
 * Represents a content-uri-keyed plugin whose instances register themselves in a static map.
 * Lookups fall back to the AddOn registry when the map has no entry. The uri is flattened into a
 * path key. That key names the asset paths under "plugins/<path>/", the storage-manager install
 * and update dirs, and the zip file names. Manifests come from several places: bundled assets,
 * installer zips found among backups or partial downloads, and the install dirs. The latest
 * manifest and slow install-dir reads are cached per instance. createInstaller picks the bundled
 * installer zip, or else the first compatible zip on storage, and hands it to the subclass's
 * createInstallerFor.
 */
package app.plugin;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;

import app.analytics.AnalyticsFacade;

import com.lannora.dictroid.util.ContextPrefs;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.NotificationHelper;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plugin identified by its uri; instances register themselves by uri.
 */
abstract public class Plugin implements Comparable {

    private static final String LOG_TAG = Plugin.class.getSimpleName();

    /**
     * The map is keyed by corrected uri, and a later plugin with an equal uri replaces the earlier
     * one. forUri checks it before consulting AddOn.
     */
    private static final Map/*<Uri, Plugin>*/ registry = new TreeMap/*<Uri, Plugin>*/();

    protected final Uri uri;

    public final Language product;

    /** The same language as {@link #product}. */
    public final Language language;

    protected final String path;

    /**
     * -1 means no id has been assigned yet. getVersionCode replaces it once and never resets it.
     */
    private int cachedVersion = -1;

    // manifest of the install dir, kept for a short while when reading it was slow
    private Pair/*<File, PluginManifest>*/ cachedInstallDirManifest = null;

    /**
     * -1 pairs with a null cachedInstallDirManifest to mean nothing is cached.
     */
    private long cachedInstallDirManifestTime = -1L;

    protected Plugin(final Uri uri) {
        this.uri = DictionaryUris.correctLegacyUri(uri);
        this.product = Language.fromUri(this.uri);
        this.language = this.product;
        this.path = uriToPath(this.uri);
        registry.put(this.uri, this);
    }

    /**
     * Returns null for a null uri. It also returns null, and logs, when neither this registry nor
     * any add-on for the uri yields a plugin.
     */
    public static Plugin forUri(final Uri uri) {
        if (uri == null) {
            return null;
        }
        final Uri correctedUri = DictionaryUris.correctLegacyUri(uri);
        final Object result = registry.get(correctedUri);
        if (result != null) {
            return (Plugin) result;
        }
        final AddOn addOn = AddOn.forUri(correctedUri);
        if (addOn == null) {
            FileLog.error(LOG_TAG, "could not get addOn for: " + correctedUri);
            return null;
        }
        final Plugin plugin = addOn.getPlugin();
        if (plugin == null) {
            FileLog.error(LOG_TAG, "null plugin for addOn: " + correctedUri);
            return null;
        }
        return plugin;
    }

    public static String uriToPath(final Uri uri) {
        String uriPath = uri.isHierarchical() ? uri.getPath()
                // opaque uri: everything after the first slash
                : uri.toString().substring(uri.toString().indexOf("/") + 1);
        if (TextHelper.isBlank(uriPath)) {
            throw new IllegalStateException("blank uri");
        }
        // Leading slashes are stripped and the inner ones become underscores. For example, "/a/b"
        // becomes "a_b".
        while (uriPath.charAt(0) == '/') {
            uriPath = uriPath.substring(1);
        }
        return uriPath.replaceAll("/", "_");
    }

    public static String buildZipName(final Uri uri, final int versionCode, final boolean isUpdate) {
        final StringBuilder sb = new StringBuilder();
        sb.append("dpa_");
        sb.append(uriToPath(uri));
        // Negative version codes add no version part. For uri path "a_b", version 7 and isUpdate
        // true, the name is "dpa_a_b_007_raw.zip".
        if (versionCode >= 0) {
            final String vString;
            if (versionCode >= 1000) {
                FileLog.warning(LOG_TAG, "Version code bigger than expected: " + versionCode);
                vString = "" + versionCode;
            } else {
                // Adding 1000 and dropping the first digit zero-pads to three digits, so 7 becomes
                // "1007" and then "007". This only works below 1000. Larger codes are logged and
                // written unpadded, for example "1234".
                vString = ("" + (1000 + versionCode)).substring(1);
            }
            sb.append('_');
            sb.append(vString);
        }
        if (isUpdate) {
            sb.append("_raw");
        }
        sb.append(".zip");
        return sb.toString();
    }

    /**
     * Lazily assigned id for this plugin, usable as a notification id.
     */
    public int getVersionCode() {
        // Double-checked locking: the outer test skips the lock once an id is set, and the inner
        // test stops two threads from both drawing a new notification id.
        if (cachedVersion < 0) {
            synchronized (this) {
                if (cachedVersion < 0) {
                    cachedVersion = NotificationHelper.nextNotificationId();
                }
            }
        }
        return cachedVersion;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName(final Context context) {
        final int nameResId = getNameResId(context);
        // Resource ids of 0 or less count as missing and give the fallback name.
        if (nameResId <= 0) {
            return "Unknown Name";
        }
        return context.getString(nameResId);
    }

    public int getNameResId(final Context context) {
        // The name comes from the registered add-on's title resource. Without an add-on for this
        // uri the result is 0.
        final AddOn addOn = AddOn.forUri(this.uri);
        if (addOn == null) {
            return 0;
        }
        return addOn.getTitleMsgId(context);
    }

    /**
     * @return the install dir and its manifest, or null if it is missing or unreadable
     */
    protected Pair/*<File, PluginManifest>*/ getInstallDirManifest(final StorageManager storageManager) {
        final File installDir = getInstallDir(storageManager);
        // A missing or unreadable dir returns null before the cache is consulted. A deleted dir is
        // therefore never answered from the cache.
        if ((installDir == null) || !installDir.exists() || !installDir.canRead()) {
            return null;
        }
        final long start = SystemClock.uptimeMillis();
        if (cachedInstallDirManifest != null) {
            // A cached pair is reused for under 5000 ms of uptime. An older one is dropped and the
            // manifest is read again.
            if (start - cachedInstallDirManifestTime < 5000L) {
                FileLog.debug(LOG_TAG, "Using cached dictroidmanifest for: " + this);
                return cachedInstallDirManifest;
            }
            cachedInstallDirManifest = null;
            cachedInstallDirManifestTime = -1L;
        }
        final PluginManifest manifest = PluginManifest.fromDirectory(installDir);
        if (manifest == null) {
            return null;
        }
        final Pair/*<File, PluginManifest>*/ pair = Pair.create(installDir, manifest);
        final long elapsed = SystemClock.uptimeMillis() - start;
        // Only reads taking 50 ms or more are cached and logged. Fast reads are simply repeated on
        // the next call.
        if (elapsed >= 50L) {
            AnalyticsFacade.logDuration("readDictroidManifestSlow", elapsed);
            cachedInstallDirManifest = pair;
            cachedInstallDirManifestTime = SystemClock.uptimeMillis();
        }
        return pair;
    }

    /**
     * @return the updated plugin dir and its manifest, or null if there is none
     */
    public Pair/*<File, PluginManifest>*/ getInstalledManifest(final StorageManager storageManager) {
        // This reads the update dir rather than the install dir, and unlike getInstallDirManifest
        // it has no canRead check and no cache.
        final File installDir = getDownloadDir(storageManager);
        if ((installDir == null) || !installDir.exists()) {
            return null;
        }
        final PluginManifest manifest = PluginManifest.fromDirectory(installDir);
        if (manifest == null) {
            return null;
        }
        return Pair.create(installDir, manifest);
    }

    /**
     * Finds and returns all the manifests for this plugin.  The first element is a {@link URL}
     * (usually a
     * {@link java.io.File} URL, pointing to the zip file for this plugin at that version). The
     * second element is the {@link PluginManifest}.
     */
    public List/*<Pair<URL, PluginManifest>>*/ listManifests(final StorageManager storageManager) {
        // The latest manifest supplies the expected installer size that findManifestFiles uses to
        // accept partial downloads. Zips whose manifest cannot be read are skipped.
        final PluginManifest latestManifest = getLatestManifest(storageManager.getContext());
        final Collection/*<File>*/ manifestFiles = findManifestFiles(latestManifest, storageManager);
        if (manifestFiles.isEmpty()) {
            return Collections.emptyList();
        }
        final List/*<Pair<URL, PluginManifest>>*/ manifests = new ArrayList/*<Pair<URL, PluginManifest>>*/();
        for (final Object manifestFullPathObj : manifestFiles) {
            final File manifestFullPath = (File) manifestFullPathObj;
            final PluginManifest manifest = PluginManifest.tryReadZipFile(manifestFullPath);
            if (manifest == null) {
                FileLog.debug(LOG_TAG, "Could not get manifest for: " + manifestFullPath);
                continue;
            }
            manifests.add(Pair.create(FileUtils.fileToUrl(manifestFullPath), manifest));
        }
        return manifests;
    }

    /**
     * @param manifest  the manifest from the latest version of the plugin, or null if this could
     *                  not be
     *                  loaded
     * @param storageDir the StorageManager for the context
     * @return the full paths to all possible found manifests
     */
    private Collection/*<File>*/ findManifestFiles(final PluginManifest manifest,
            final StorageManager storageDir) {
        // Finished backups win. Files still carrying the downloading suffix are considered only
        // when there are no backups.
        final Collection/*<File>*/ result = storageDir.listBackupsFor(uri, false);
        if (!result.isEmpty()) {
            return result;
        }
        // a download that still carries its downloading suffix can be used
        // if its size matches the installer size of the manifest
        final int size = (manifest == null) ? -1 : manifest.getInstallerSize();

        // A size of 0 or less, including when the manifest is null, skips the downloads. The empty
        // backup list is then returned.
        if (size > 0) {
            final Collection/*<File>*/ downloads = storageDir.listBackupsFor(uri, true);
            for (final Object downloadObj : downloads) {
                final File download = (File) downloadObj;
                // An exact byte-length match with the manifest's installer size counts as a
                // complete download. The suffix is removed and only that file is returned.
                if (download.length() == size) {
                    try {
                        final File finishedFile = ContextPrefs.finishDownload(download);
                        AnalyticsFacade.logCategoryFile(AnalyticsFacade.LogCategory.SYSTEM,
                                "useCompletedDownloadingFile", download
                                );
                        return Collections.singleton(finishedFile);
                    } catch (final IOException ioEx) {
                        FileLog.errorWithException(LOG_TAG,
                                "Unable to remove downloading suffix: " + download,
                                ioEx
                                );
                    }
                }
            }
            // When no download finished cleanly, every downloading file is returned. Callers then
            // try to read each one as a zip.
            return downloads;
        }
        return result;
    }

    protected File getInstallDir(final StorageManager storageManager) {
        return storageManager.findPluginFile(path);
    }

    /**
     * See also: {@link #getInstalledManifest(StorageManager)}
     */
    protected File getDownloadDir(final StorageManager storageManager) {
        return storageManager.findUpdatedPlugin(path);
    }

    /**
     * Get zip file name
     */
    public String getZipName(final Context context) {
        // With no latest manifest there is no version code, so null is returned instead of a name.
        final PluginManifest manifest = getLatestManifest(context);
        if (manifest == null) {
            return null;
        }
        // isUpgradable is true here, so the name ends in "_raw" unless a subclass overrides it.
        return buildZipName(uri, manifest.getVersionCode(), isUpgradable());
    }

    protected String getInstallerZipName() {
        return resolvePath("installer.zip");
    }

    /**
     * This Plugin's latest manifest.
     */
    private PluginManifest manifestCache;

    public PluginManifest getLatestManifest(final Context context) {
        // The fallbacks are tried in order: a remote installer manifest asset, then the manifest
        // inside the bundled installer zip, then the subclass's source. A null result is not
        // cached, so the next call tries all three again.
        if (manifestCache == null) {
            synchronized (this) {
                if (manifestCache == null) {
                    manifestCache = PluginManifest.loadFromAssetOrNull(resolvePath("remote_installer_manifest.xml"),
                            context);
                    if (manifestCache == null) {
                        manifestCache = PluginManifest.fromAssetZip(getInstallerZipName(), context);
                        if (manifestCache == null) {
                            final StorageManager sm = StorageManager.getInstance(context);
                            final PluginSource source = getSource(sm);
                            if (source != null) {
                                manifestCache = source.getManifest();
                            }
                        }
                    }
                }
            }
        }
        return manifestCache;
    }

    public Pair/*<URL,PluginManifest>*/ getInstallerPair(final Context context) {
        // Pairs the bundled installer zip's asset URL with its manifest. It returns null when that
        // asset has no readable manifest.
        final String path = resolvePath("installer.zip");
        final PluginManifest manifest = PluginManifest.fromAssetZip(path, context);
        if (manifest == null) {
            return null;
        }
        final URL assetUrl = FileUtils.getAssetUrl(path);
        return Pair.create(assetUrl, manifest);
    }

    public PluginManifest loadManifest(final Context context) {
        return PluginManifest.loadFromAssetOrNull(resolvePath("manifest.xml"), context);
    }

    public PluginInstaller createInstaller(final StorageManager input) {
        final Context context = input.getContext();
        final Pair/*<URL,PluginManifest>*/ pair = getInstallerPair(context);
        // The bundled asset installer wins. The stored zips are searched only when it is absent.
        if (pair == null) {
            // Returns null when there is no latest manifest or no stored zip passes the checks.
            final Pair/*<URL,PluginManifest>*/ manifestUrlPair = findValidManifest(input);
            if (manifestUrlPair == null) {
                return null;
            }
            return createInstallerFor((URL) manifestUrlPair.first,
                    (PluginManifest) manifestUrlPair.second,
                    context
                    );
        }
        return createInstallerFor((URL) pair.first,
                (PluginManifest) pair.second,
                context
                );
    }

    abstract public PluginInstaller createInstallerFor(URL url,
            PluginManifest manifest,
            Context context);

    /**
     * @return the first valid manifest, or null if there is none
     */
    private Pair/*<URL, PluginManifest>*/ findValidManifest(final StorageManager storageManager) {
        final Context context = storageManager.getContext();
        final PluginManifest latestManifest = getLatestManifest(context);
        if (latestManifest == null) {
            FileLog.warning(LOG_TAG, "Unable to get latest manifest for plugin: " + this);
            return null;
        }

        // Candidates come in the order findManifestFiles returns them, and the first one passing
        // every check is used.
        final Collection/*<File>*/ manifestPaths = findManifestFiles(latestManifest, storageManager);
        if (manifestPaths.isEmpty()) {
            return null;
        }

        for (final Object manifestPathObj : manifestPaths) {
            final File manifestPath = (File) manifestPathObj;
            final PluginManifest manifest = PluginManifest.tryReadZipFile(manifestPath);
            if (manifest == null) {
                FileLog.debug(LOG_TAG, "Could not get manifest for: " + manifestPath);
                continue;
            }
            if (!manifest.isSupported()) {
                FileLog.debug(LOG_TAG, "manfiestVersionCode unsupported: "
                        + manifest.getManifestSpecVersionCode() + " for: " + manifestPath);
                continue;
            }
            // Both spec ranges must overlap. With the app at spec 5 and minimum 3, a zip needing
            // minimum 6 is skipped by this check. A zip at spec 2 is skipped by the next one,
            // since 3 > 2.
            if (latestManifest.getSpecVersionCode() < manifest.getSpecMinVersionCode()) {
                FileLog.debug(LOG_TAG, "the app (specVersionCode: "
                        + latestManifest.getSpecVersionCode()
                        + ") is too old to use: "
                        + manifestPath
                        + " (specMinVersionCode: "
                        + manifest.getSpecMinVersionCode()
                        + ")"
                        );
                continue;
            }
            if (latestManifest.getSpecMinVersionCode() > manifest.getSpecVersionCode()) {
                FileLog.debug(LOG_TAG, "the app (specMinVersionCode: "
                        + latestManifest.getSpecMinVersionCode()
                        + ") does not support old: "
                        + manifestPath
                        + " (specVersionCode: "
                        + manifest.getSpecVersionCode()
                        + ")"
                        );
                continue;
            }
            return Pair.create(FileUtils.fileToUrl(manifestPath), manifest);
        }
        return null;
    }

    public boolean hasInstallFile(final StorageManager storageManager) {
        final File installDir = getInstallDir(storageManager);
        // Only checks that the install dir exists. It does not check whether a manifest can be
        // read there.
        return (installDir != null) && installDir.exists();
    }

    /**
     * Whether zip names of this plugin get the "_raw" suffix.
     */
    public boolean isUpgradable() {
        return true;
    }

    /**
     * @return true if a source for this plugin is available
     */
    public boolean isInstalled(final StorageManager sm) {
        // Installation is judged only by whether the subclass finds a source, not by inspecting
        // files.
        return getSource(sm) != null;
    }

    abstract public PluginSource getSource(StorageManager sm);

    protected LocalPluginSource createSource(final Context context) {
        final PluginManifest manifest = loadManifest(context);
        if (manifest == null) {
            return null;
        }
        // resolvePath("") gives "plugins/<path>/", so the source's asset URL points at the
        // plugin's asset directory.
        return new LocalPluginSource(this.resolvePath(""), manifest, this);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Plugin)) {
            return false;
        }
        final Plugin other = (Plugin) o;
        // Equality uses only the uri, which keeps it consistent with hashCode and compareTo.
        return uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public int compareTo(final Object o) {
        // A non-Plugin argument makes the cast throw ClassCastException.
        final Plugin other = (Plugin) o;
        return compareByUri(other);
    }

    public int compareByUri(final Plugin other) {
        if (other == null) {
            // A null other sorts before this plugin.
            return 1;
        }
        return uri.compareTo(other.uri);
    }

    public String getPathKey() {
        return path;
    }

    @Override
    public String toString() {
        return uri.toString();
    }

    public String resolvePath(final String pathSuffix) {
        // For path "a_b" and suffix "installer.zip" this gives "plugins/a_b/installer.zip".
        return "plugins/" + path + "/" + pathSuffix;
    }

}
