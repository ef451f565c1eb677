/*
 * Creates, describes and restores zip backups of the app's shared preferences and SQLite
 * databases, and records in AppPreferences when user data last changed and how many items it held.
 * writeBackup picks the preference stores and database files, builds a BackupManifest and hands
 * both to writeEntries. writeEntries writes the manifest first, then "preferences/" and
 * "databases/" entries, optionally inside one encrypted "data" entry; backupToFile and
 * performBackup wrap this into a committed StagedFile. restoreFromZip routes each archive entry by
 * directory to database or preference restoration. getBackupStatus compares a local backup's
 * manifest time with the stored user-data time to recommend a backup or a restore.
 */
package com.lannora.dictroid.util;

import app.plugin.PluginManifest;
import app.plugin.PluginManifest.ManifestType;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Pair;

import com.lannora.dictroid.util.ContextPrefs.PrefFilter;
import com.lannora.dictroid.util.PrefsManager.PrefsOwner;
import com.lannora.lib.common.R;

import crypto.AesCipher;
import crypto.CipherFactory;

import app.analytics.AnalyticsFacade;


import search.TagUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherOutputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance pairs the backup's location uri with its manifest; openBackup returns FileBackup
 * or DocumentBackup instances, which supply location, size, availability and restorability.
 */
public abstract class BackupSource {

	private static final String LOG_TAG = "s";

	protected final Uri uri;

	protected final BackupManifest manifest;

	/**
	 * Returns null when appPrefs is null or no user-data time was ever stored (the -1 default);
	 * otherwise pairs the stored time with getUserDataCount, which can itself be -1.
	 */
	public static Pair<Long, Integer> getLastUserDataInfo(AppPreferences appPrefs) {
		if (appPrefs == null) {
			return null;
		}
		final long lastUserDataTimeMillis = appPrefs.getLong(
			"backup.lastUserDataTimeMillis", -1);
		if (lastUserDataTimeMillis < 0) {
			return null;
		}
		return Pair.create(lastUserDataTimeMillis, getUserDataCount(appPrefs));
	}

	/**
	 * Prefers the current vocab-count key and falls back to the older starred-count key only when
	 * the first is negative, so a stored 0 is returned as 0; -1 means neither key was ever
	 * written.
	 */
	private static int getUserDataCount(AppPreferences appPrefs) {
		final int lastUserDataFavoritesCount = appPrefs.getInt("backup.lastUserDataVocabCount", -1);
		if (lastUserDataFavoritesCount >= 0) {
			return lastUserDataFavoritesCount;
		} else {
			return appPrefs.getInt("backup.lastUserDataStarredCount", -1);
		}
	}

	/**
	 * Walks every entry of the archive, restoring database entries through
	 * storageManager.restoreDatabase and preference entries through UserPreferences, PrefsManager
	 * or ContextPrefs. Each restore call consumes the current entry's bytes from zis before
	 * getNextEntry advances; skipped entries are simply passed over by the next getNextEntry.
	 */
	protected static void restoreFromZip(ZipInputStream zis, StorageManager
		storageManager) throws IOException {
		final Context context = storageManager.getContext();
		final Language lang = Language.forPackage(context);
		// Records database names already restored in this pass, so a second entry that normalizes
		// to the same name can be detected and compared by size.
		final Map<String, File> nameToFileMap = new HashMap<String,
			File>();
		ZipEntry zipEntry;
		while ((zipEntry = zis.getNextEntry()) != null) {
			if (zipEntry.isDirectory()) {
				// skip directories
				continue;
			}
			final String entryName = zipEntry.getName();
			final int lastSlashIndex = entryName.lastIndexOf('/');
			// The directory is everything before the last slash, e.g. "databases/en_starred.db"
			// gives "databases"; a nested path such as "x/databases/a.db" gives "x/databases",
			// which matches neither branch below and is ignored.
			final String dirPath = (lastSlashIndex < 0) ? null :
				entryName.substring(0, lastSlashIndex);
			if (dirPath == null) {
				FileLog.info(LOG_TAG, "Ignoring top-level entry: " + entryName);
				continue;
			}
			// lastSlashIndex is never negative here, because entries without a slash were skipped
			// above.
			final String fileName = (lastSlashIndex < 0) ? entryName :
				entryName.substring(lastSlashIndex + 1);
			if (TextHelper.isBlank(fileName)) {
				FileLog.info(LOG_TAG, "Ignoring blank filename: " + entryName);
				continue;
			}
			// Legacy names are normalized: a "zh_" prefix becomes the CMN lower name plus "_", and
			// a "_tags_user.db" suffix becomes "_starred.db", so "zh_tags_user.db" is restored as
			// the CMN starred database.
			String normalFileName = fileName.startsWith("zh_") ? Language.CMN.getLowerName() + "_" +
				fileName.substring(3) : fileName;
			normalFileName = normalFileName.replace("_tags_user.db", "_starred.db");
			if (!fileName.equals(normalFileName)) {
				FileLog.info(LOG_TAG, "Correcting legacy filename from: " + fileName + " to: " +
					normalFileName);
			}
			final String fileName2 = normalFileName;
			// Splits at the last dot: "en_starred.db" gives ext "db" and part "en_starred"; a name
			// without a dot gives a null ext and the whole name as part.
			final int lastDotIndex = fileName2.lastIndexOf('.');
			final String ext = lastDotIndex < 0 ? null : fileName2.substring(lastDotIndex + 1);
			final String fileNamePart = (lastDotIndex < 0) ? fileName2 :
				fileName2.substring(0, lastDotIndex);
			if ("databases".equals(dirPath)) {
				if (!"db".equals(ext)) {
					FileLog.info(LOG_TAG, "Ignoring file in non-standard extension: " + entryName);
					continue;
				}
				if (fileName2.contains("analytics")) {
					FileLog.info(LOG_TAG, "Ignoring analytics database: " + entryName);
					continue;
				}
				// skip databases whose language code prefix belongs to another language
				final int naiveStripIdx = fileName2.indexOf('_');
				if (naiveStripIdx > 0) {
					final Language dbFileLang = Language.fromCode(fileName2.substring(0,
						naiveStripIdx));
					if (dbFileLang != null && dbFileLang != lang && dbFileLang !=
						Language.EN) {
						FileLog.info(LOG_TAG, "Ignoring lang-code irrelevant database: " + entryName);
						continue;
					}
				}
				// A second entry with the same name is restored as name + ".update"; when it is
				// larger it replaces the first file by delete and rename, otherwise nothing more
				// is done with it. The map keeps the first path, so a third copy is compared
				// against that path again.
				final File existingFile = nameToFileMap.get(fileName2);
				final String fileNameToRestore = existingFile == null ? fileName2 :
					fileName2 + ".update";
				// A null result skips both the duplicate handling and the map entry for this name.
				final File importedFile = storageManager.restoreDatabase(zis, fileNameToRestore);
				if (importedFile != null) {
					if (existingFile != null) {
						AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.BACKUP_RESTORE,
							"dbFileExistsTwice", existingFile.toString() + ":" + importedFile
								.toString());
						final long importedFileLength = importedFile.length();
						final long existingFileLength = existingFile.length();
						// keep the larger of the two files
						if (importedFileLength > existingFileLength) {
							FileUtils.deleteFile(existingFile);
							importedFile.renameTo(existingFile);
						}
					} else {
						nameToFileMap.put(fileName2, importedFile);
					}
				}
			} else if ("preferences".equals(dirPath)) {
				// Only names whose part before the extension ends in "_preferences" are restored;
				// names with one particular package prefix are dropped without a log line.
				if (!fileNamePart.endsWith("_preferences")) {
					if (!fileName2.startsWith("com.google.")) {
						FileLog.info(LOG_TAG, "Ignoring preferences file with non-standard name: " +
							entryName);
					}
					continue;
				}
				// only restore app prefs for this app package
				if (fileNamePart.startsWith("com.")) {
					if (!fileNamePart.startsWith(context.getPackageName() + "_")) {
						FileLog.info(LOG_TAG, "Ignoring app preferences for different app: " +
							fileName2);
						continue;
					}
					if (fileNamePart.equals(context.getPackageName() + "_preferences")) {
						FileLog.info(LOG_TAG, "Ignoring default preferences: " + fileName2);
						continue;
					}
				}
				// Special handling for user preferences/settings
				if (UserPreferences.restoreFromZip(fileNamePart, zis, context)) {
					FileLog.info(LOG_TAG, "Finished restoring user preferences: " +
						fileName2);
					continue;
				}
				final ContextPrefs prefs = ContextPrefs.getInstance(fileNamePart,
					context);
				final PrefsOwner prefsOwner = PrefsManager.getPrefsOwner(context,
					fileNamePart);
				// Stores owned by another user are accepted only when the app has a known
				// signature and the name lacks "locked"; they are restored into the store from
				// openPrefsFor(context, false), then writeUid runs and the edit is committed.
				// Stores of another app are always rejected, and a null owner or any other owner
				// falls through to plain restoration.
				if (prefsOwner != null) {
					if (prefsOwner == PrefsOwner.OTHER_USER) {
						if (!AppUtils.hasKnownSignature(context)) {
							FileLog.info(LOG_TAG, "rejecting prefs from other device: " +
								fileNamePart);
							continue;
						}
						final boolean isLocked = fileNamePart.contains("locked");
						// don't import locked prefs from another device
						if (!isLocked) {
							FileLog.info(LOG_TAG, "restoring prefs from other device: " +
								fileNamePart);
							final ContextPrefs lockedPrefs = PrefsManager.openPrefsFor(context,
								isLocked);
							if (!lockedPrefs.restoreFromStream(zis)) {
								FileLog.warning(LOG_TAG, "Could not restore from zip file: " +
									entryName);
								continue;
							} else {
								PrefsManager.writeUid(context, lockedPrefs, false);
								// saving preferences should make changes available
								lockedPrefs.edit().commit();
								continue;
							}
						}
						FileLog.info(LOG_TAG, "rejecting prefs from other device: " +
							fileNamePart);
						continue;
					} else if (prefsOwner == PrefsOwner.OTHER_APP) {
						FileLog.info(LOG_TAG, "rejecting prefs from other app: " + fileNamePart);
						continue;
					}
				}
				FileLog.debug(LOG_TAG, "Restoring: " + entryName);
				// A failed restore of one preferences entry is logged, and the loop continues with
				// the next entry.
				if (!prefs.restoreFromStream(zis)) {
					FileLog.warning(LOG_TAG, "Could not restore from zip file: " + entryName);
				}
			} else {
				FileLog.info(LOG_TAG, "Ignoring file in non-standard directory: " + entryName);
			}
		}
	}

	/**
	 * Handles archives in the older per-language layout, restoring preferences and databases as it
	 * walks them, and returns the sum of positive row counts of the restored databases, or 0 when
	 * none counted. Names not ending in "_preferences.xml" are remapped from the first two
	 * characters of the full entry name: "en/prefs.xml" becomes lang + "_preferences.xml",
	 * "en/starred.db" becomes lang + "_starred.db", and any other name is ignored.
	 */
	protected static int countRestoredRows(ZipInputStream zis, StorageManager
		storageManager) throws IOException {
		ZipEntry zipEntry;
		int rowCount = 0;
		while ((zipEntry = zis.getNextEntry()) != null) {
			if (zipEntry.isDirectory()) {
				// skip directories
				continue;
			}
			final String entryName = zipEntry.getName();
			final int lastSlashIndex = entryName.lastIndexOf('/');
			String fileName = (lastSlashIndex < 0) ? entryName :
				entryName.substring(lastSlashIndex + 1);
			if (!fileName.endsWith("_preferences.xml")) {
				// Entry names of two characters or fewer give a null code, which is passed on to
				// Language.fromCode.
				final String langCode = entryName.length() > 2 ? entryName.substring(0, 2) : null;
				final Language lang = Language.fromCode(langCode);
				if (lang != null) {
					if ("prefs.xml".equals(fileName)) {
						fileName = lang.toString() + "_preferences.xml";
					} else if ("starred.db".equals(fileName)) {
						fileName = lang.toString() + "_starred.db";
					} else {
						fileName = null;
					}
				} else {
					fileName = null;
				}
			}
			if (fileName == null) {
				FileLog.info(LOG_TAG, "Ignoring zip entry: " + entryName);
				continue;
			}
			// After remapping, ".xml" names are preference stores and every other name is restored
			// as a database file.
			if (fileName.endsWith(".xml")) {
				final Context context = storageManager.getContext();
				final String prefsName = FileUtils.stripExtension(fileName);
				// This package's own default store is read into a "<name>.tmp" store that is
				// cleared both before and after. When that copy holds a non-blank "historyCsv",
				// the "history_preferences" store is cleared. Other package-prefixed stores are
				// skipped entirely.
				if (prefsName.startsWith("com.")) {
					if (prefsName.equals(context.getPackageName() + "_preferences")) {
						final ContextPrefs prefs = ContextPrefs.getInstance(prefsName + ".tmp", context);
						// clear the temporary prefs before restoring into them
						prefs.edit().clear().commit();
						if (prefs.restoreFromStream(zis)) {
							final String historyEntriesCsv = prefs.getString("historyCsv", null);
							if (!TextHelper.isBlank(historyEntriesCsv)) {
								final ContextPrefs historyPrefs = ContextPrefs.getInstance("history_preferences", context);
								historyPrefs.edit().clear().commit();
							}
							prefs.edit().clear().commit();
						}
					} else {
						FileLog.debug(LOG_TAG, "Ignoring app prefs for other app: " + prefsName);
					}
					continue;
				}
				final ContextPrefs prefs = ContextPrefs.getInstance(prefsName, context);
				FileLog.debug(LOG_TAG, "Restoring pref: " + prefsName);
				if (!prefs.restoreFromStream(zis)) {
					FileLog.warning(LOG_TAG, "Could not restore from zip file: " + entryName);
				}
				continue;
			}
			// A failure counting rows is logged for this file only, so later entries are still
			// restored and counted; zero or negative counts add nothing.
			final File file = storageManager.restoreDatabase(zis, fileName);
			try {
				final int rows = TagUtils.countListInFile(file);
				if (rows > 0) {
					rowCount += rows;
				}
			} catch (Exception e) {
				AnalyticsFacade.logLegacyExceptionWithFile("restoreDbCountRowsError", e, file);
			}
		}
		return rowCount;
	}

	/**
	 * Writes only when the value differs from the stored one; since isOkayToAskUserToRestore
	 * defaults to true, calling with true on fresh preferences writes nothing.
	 */
	public static void setOkayToAskUserToRestore(boolean okayToAskUserToRestore, AppPreferences
		appPrefs) {
		if (BackupSource.isOkayToAskUserToRestore(appPrefs) == okayToAskUserToRestore) {
			return;
		}
		appPrefs.edit().putBoolean("backup.okayToAskUserToRestore",
			okayToAskUserToRestore).apply();
	}

	/**
	 * Writes the time and the count under the current vocab key only, never the legacy starred
	 * key, using apply(), which does not wait for the write; returns the same pair shape that
	 * getLastUserDataInfo reads back.
	 */
	public static Pair<Long, Integer> saveLastUserData(long userDataTimeMillis, int recordCount,
		AppPreferences appPrefs) {
		appPrefs.edit()
			.putLong("backup.lastUserDataTimeMillis", userDataTimeMillis)
			.putInt("backup.lastUserDataVocabCount", recordCount)
			.apply();
		return Pair.create(userDataTimeMillis, recordCount);
	}

	/**
	 * Updates only the time and leaves the stored count, so getLastUserDataInfo afterwards pairs
	 * the new time with the previous count.
	 */
	public static void markUserDataTime(Context context) {
		final AppPreferences appPrefs = AppPreferences.getInstance(context);
		appPrefs.edit()
			.putLong("backup.lastUserDataTimeMillis", System.currentTimeMillis())
			.apply();
	}

	/**
	 * Selects preference stores by name and owner, and database files from databaseList, then
	 * builds a manifest carrying the actual value and item counts and writes all entries into zos.
	 * The caller owns zos and must close it; the returned manifest describes what was written.
	 */
	public static BackupManifest writeBackup(ZipOutputStream zos,
		final boolean encryptArchiveBlob, final Context context) throws IOException,
			XmlPullParserException {
		// try and backup known prefs and dbfiles by default
		SortedSet<ContextPrefs> prefsToBackup = ContextPrefs.listPrefs(context, new PrefFilter<String>() {
			@Override
			public boolean accept(String prefName) {
				// Uses the same "_preferences" naming rule as restoreFromZip, and leaves out
				// stores whose owner is OTHER_USER or OTHER_APP.
				if (!prefName.endsWith("_preferences")) {
					if (!prefName.startsWith("com.google.")) {
						FileLog.debug(LOG_TAG, "Ignoring pref with non-standard naming: " + prefName);
					}
					return false;
				}
				final PrefsOwner prefsOwner = PrefsManager.getPrefsOwner(context, prefName);
				if (prefsOwner == PrefsOwner.OTHER_USER || prefsOwner == PrefsOwner.OTHER_APP) {
					FileLog.debug(LOG_TAG, "Ignoring pref for other device/app: " +
						prefName);
					return false;
				}
				return true;
			}
		});
		List<File> dbFiles;
		// databaseList names every file in the databases directory, including companion files;
		// only ".db" files are collected, "db-wal" files are just logged when non-empty, and other
		// extensions are dropped silently.
		final String[] nameArray = context.databaseList();
		if (nameArray == null) {
			dbFiles = null;
		} else {
			dbFiles = new ArrayList<File>();
			for (String dbName : nameArray) {
				if (TextHelper.isBlank(dbName)) {
					continue;
				}
				final File dbFile = context.getDatabasePath(dbName);
				if (!dbFile.exists()) {
					AnalyticsFacade.logLegacyFile("getDatabasesPathNotExists", dbFile);
					continue;
				}
				final String dbFileExt = FileUtils.getFileExtension(dbFile);
				if ("db-wal".equals(dbFileExt)) {
					if (dbFile.length() != 0) {
						FileLog.warning(LOG_TAG, "non-empty db wal file: " + dbFile +
							" size: " + dbFile.length());
					}
				} else if ("db".equals(dbFileExt)) {
					if (dbName.contains("analytics")) {
						FileLog.debug(LOG_TAG, "Ignoring db: " + dbFile);
						continue;
					}
					if (dbName.contains("webview")) {
						FileLog.debug(LOG_TAG, "Ignoring db: " + dbFile);
						continue;
					}
					// checkpoint WAL if needed
					final File walFile = new File(dbFile.getPath() + "-wal");
					if (walFile.exists() && walFile.length() > 0) {
						FileLog.info(LOG_TAG, "handling non-empty db wal file: " + walFile);
						try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0)) {
							try (Cursor pragmaCursor = db.rawQuery("pragma wal_checkpoint(TRUNCATE)", null)) {
								if (pragmaCursor.moveToNext()) {
									FileLog.debug(LOG_TAG, "wal_checkpoint result: " + pragmaCursor
										.getInt(0) + "," + pragmaCursor.getInt(1) + "," + pragmaCursor
										.getInt(2));
								}
							}
							if (walFile.length() > 0) {
								FileLog.info(LOG_TAG, "wal file still not empty!");
							}
						} catch (Exception e) {
							FileLog.verboseWithException(LOG_TAG, "Unable fix db wal file", e);
						}
					}
					dbFiles.add(dbFile);
				}
			}
		}
		// createManifest fills counts from stored preferences; they are then replaced by the
		// counted values, which are -1 when no store or starred database qualified.
		BackupManifest manifest = BackupManifest.createManifest(context);
		if (prefsToBackup != null) {
			manifest.setPrefsCount(countPrefValues(prefsToBackup));
		}
		if (dbFiles != null) {
			manifest.setVocabCount(countStarredItems(dbFiles));
		}
		writeEntries(zos, prefsToBackup, dbFiles, manifest, encryptArchiveBlob, context);
		return manifest;
	}

	/**
	 * Synchronized on the class, so overlapping background backups run one after another. On
	 * success it records the manifest time, which is the user-data time rather than the moment of
	 * backup, and the vocab count with a synchronous commit. Any Throwable, including the
	 * empty-backup IllegalStateException, is logged and shown in a toast, and null is returned.
	 */
	private synchronized static BackupSource performBackup(Context context) {
		final BackupSource backup;
		try {
			backup = backupToFile(true, context);
			final BackupManifest manifest = backup.getManifest();
			final SharedPreferences.Editor editor = AppPreferences.getInstance(context).edit();
			editor
				.putLong("backup.lastBackupTimeMillis", manifest.getTimeMillis())
				.putInt("backup.lastBackupVocabCount", manifest.getVocabCount());
			editor.commit();
		} catch (Throwable e) {
			FileLog.errorWithException(LOG_TAG, "Unable to backup data", e);
			Toaster.showResToast(context, R.string.backupErrorTemplate, e.getMessage());
			return null;
		}
		return backup;
	}

	private static BackupSource backupToFile(boolean encryptArchiveBlob, final Context context) throws IOException,
		XmlPullParserException {
		// The try-with-resources closes the zip stream, writing its central directory, before
		// openBackup commits the staged file.
		final StagedFile stagingFile = StorageManager.getInstance(context).openBackupWriter();
		final BackupManifest manifest;
		try (ZipOutputStream zos = new ZipOutputStream(stagingFile.openOutputStream(context))) {
			manifest = BackupSource.writeBackup(zos, encryptArchiveBlob, context);
		}
		return openBackup(stagingFile, manifest);
	}

	/**
	 * Writes the manifest as a plain entry at the start of the outer archive. With encryption, a
	 * single "data" entry holds a second zip written through the cipher stream, so every
	 * preferences and database entry lands inside it. The okay-to-ask flag is cleared before
	 * anything is written. Failing entries are logged and skipped; if none succeeds, an
	 * IllegalStateException with a localized message is thrown after the streams are finished.
	 */
	private static void writeEntries(ZipOutputStream zos,
		Collection<ContextPrefs> prefsToBackup, Collection<File> dbFiles, BackupManifest manifest,
		boolean encryptArchiveBlob, final Context context)
			throws IOException, XmlPullParserException {
		int filesBackedUp = 0;
		AppPreferences appPrefs = AppPreferences.getInstance(context);
		setOkayToAskUserToRestore(false, appPrefs);
		// the manifest is written at the beginning of the backup
		manifest.props.writeToZip(zos);
		ZipOutputStream zos2;
		if (encryptArchiveBlob) {
			final AesCipher cipher = manifest.getArchiveUrl();
			zos.putNextEntry(new ZipEntry("data"));
			final CipherOutputStream cos =
				cipher.encryptStream(new UncloseableOutputStream(zos, true));
			// now we write the zip file data to the cipher output stream stream
			zos2 = new ZipOutputStream(cos);
		} else {
			// now we just write the zip file data to the zip output stream
			zos2 = zos;
		}
		if (prefsToBackup != null) {
			for (ContextPrefs prefs : prefsToBackup) {
				final String zipEntryName = prefsEntryName(prefs.getName());
				try {
					prefs.writeToZip(zipEntryName, zos2);
					filesBackedUp++;
				} catch (Exception e) {
					FileLog.errorWithException(LOG_TAG, "Failed to write known shared prefs: " + prefs.getName(), e);
				}
			}
		}
		if (dbFiles != null) {
			for (File dbFile : dbFiles) {
				final String name = dbFile.getName();
				final String zipEntryName = databaseEntryName(name);
				// The entry name is computed before this check but is not used for the skipped
				// legacy name, which restoreFromZip would rename to the CMN form anyway.
				if (name.equals("zh_starred.db")) {
					FileLog.info(LOG_TAG, "ignoring legacy db file: " + name);
					continue;
				}
				try {
					FileUtils.copyFileToZip(dbFile, zipEntryName, zos2);
					filesBackedUp++;
				} catch (Exception e) {
					FileLog.errorWithException(LOG_TAG, "Failed to write dbFile: " + dbFile, e);
				}
			}
		}
		// Closing the inner zip finishes the inner archive and the cipher stream, then closeEntry
		// ends the "data" entry while leaving zos open for the caller.
		if (zos2 != zos) {
			zos2.close();
			zos.closeEntry();
		}
		if (filesBackedUp == 0) {
			throw new IllegalStateException(context.getString(R.string.backupErrorEmpty));
		}
	}

	/**
	 * Runs performBackup on an AsyncTask with the application context; onDone runs in
	 * onPostExecute and only when a backup was produced, since performBackup has already reported
	 * failures.
	 */
	public static void backupInBackground(final Context context, final Runnable onDone) {
		new AsyncTask<Void, Void, BackupSource>() {
			@Override
			protected BackupSource doInBackground(Void... params) {
				FileLog.info(LOG_TAG, "running backup in background");
				Context appContext = AppUtils.getApplicationContextSafe(context);
				return performBackup(appContext);
			}

			@Override
			protected void onPostExecute(final BackupSource backup) {
				if (backup == null) {
					FileLog.warning(LOG_TAG, "backup null");
				} else if (onDone != null) {
					FileLog.info(LOG_TAG, "running backup completion runnable: " + backup);
					onDone.run();
				}
			}
		}.execute();
	}

	/**
	 * Returns -1 for an empty collection, otherwise the sum of each store's getAll size; a store
	 * whose getAll throws adds 0. Example: stores with 3 and 5 values give 8.
	 */
	private static int countPrefValues(Collection<ContextPrefs> prefsToBackup) {
		int prefsCount = -1;
		for (ContextPrefs prefs : prefsToBackup) {
			if (prefsCount < 0) prefsCount = 0;
			try {
				prefsCount += prefs.getAll().size();
			} catch (Exception e) {
				FileLog.errorWithException(LOG_TAG, "Failed to write known shared prefs", e);
			}
		}
		return prefsCount;
	}

	/**
	 * True when either the current or the legacy count key holds a value of zero or more.
	 */
	public static boolean hasUserDataBackupInfo(AppPreferences appPrefs) {
		return getUserDataCount(appPrefs) >= 0;
	}

	/**
	 * Drops a stale staged file first, then commits it; a DocumentInfo result becomes a
	 * DocumentBackup, a File becomes a FileBackup, and anything else, null included, raises
	 * IllegalStateException.
	 */
	public static BackupSource openBackup(final StagedFile stagingFile, BackupManifest manifest) throws IOException {
		stagingFile.discardIfStale();
		final Object backupFileOrUri = stagingFile.commit();
		if (backupFileOrUri instanceof DocumentInfo) {
			return new DocumentBackup((DocumentInfo) backupFileOrUri, manifest);
		} else if (backupFileOrUri instanceof File) {
			return new FileBackup((File) backupFileOrUri, manifest);
		}
		throw new IllegalStateException("Unknown backup file type: " + backupFileOrUri);
	}

	/**
	 * Counts rows only in files whose name contains "starred", returning -1 when there are none.
	 * "zh_starred.db" is keyed as "cmn_starred.db", so a legacy and a current Mandarin file keep
	 * the larger count instead of both adding. Example: zh with 10 rows, then cmn with 14: total
	 * 10, then +4 to 14. Negative counts are skipped; a file with zero rows still lifts the total
	 * from -1 to 0.
	 */
	private static int countStarredItems(Collection<File> dbFiles) {
		Map<String, Integer> dbFileUidToItemCountMap = new HashMap<String, Integer>();
		int totalItemCount = -1;
		for (final File dbFile : dbFiles) {
			final String fileName = dbFile.getName();
			if (!fileName.contains("starred")) {
				if (!fileName.startsWith("google_")) {
					FileLog.info(LOG_TAG, "ignoring non-starred db: " + dbFile);
				}
				continue;
			}
			if (totalItemCount < 0)
				totalItemCount = 0;
			try {
				final int rowCount = TagUtils.countListInFile(dbFile);
				if (rowCount < 0) {
					continue;
				}
				if (rowCount > 0) {
					final String dbFileUid = fileName.equals("zh_starred.db") ?
						"cmn_starred.db" : fileName;
					final Integer oldValue = dbFileUidToItemCountMap.get(dbFileUid);
					if (oldValue != null) {
						FileLog.info(LOG_TAG, "backup has at least two mandarin starred db files: " +
							dbFileUid);
						if (rowCount > oldValue) {
							dbFileUidToItemCountMap.put(dbFileUid, rowCount);
							totalItemCount += rowCount - oldValue;
						}
					} else {
						dbFileUidToItemCountMap.put(dbFileUid, rowCount);
						totalItemCount += rowCount;
					}
				}
			} catch (Exception e) {
				AnalyticsFacade.logExceptionWithDetails("countListItemsForOneFile", e, String.valueOf(dbFile));
			}
		}
		return totalItemCount;
	}

	/**
	 * Document URIs go first to DocumentBackup; when that yields null, the uri is imported into a
	 * file by StorageManager and checked by FileBackup.fromFileChecked. A null import returns
	 * null, and a SecurityException becomes PermissionNotGrantedException for
	 * READ_EXTERNAL_STORAGE.
	 */
	public static BackupSource fromUri(Uri uri, Context context) throws PermissionNotGrantedException {
		try {
			if (DocumentInfo.isDocumentUri(context, uri)) {
				DocumentBackup uriBackup = DocumentBackup.fromDocumentFile(DocumentInfo.fromUri(context, uri), context);
				if (uriBackup != null) return uriBackup;
				FileLog.warning(LOG_TAG, "Cannot get physical backup document file for uri: " + uri);
				// fall through to using a file
			}
			File backupFile = StorageManager.getInstance(context).importBackup(uri, context);
			if (backupFile == null) {
				return null;
			}
			return FileBackup.fromFileChecked(backupFile, context);
		} catch (SecurityException e) {
			AnalyticsFacade.logLegacyException("Unable to get backup file", e);
			throw new PermissionNotGrantedException(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}

	/**
	 * A document-based backup is preferred; the file-based lookup runs only when none is found.
	 */
	public static BackupSource getLocalBackup(boolean hasFilePermission, Context context) {
		DocumentBackup uriBackup = DocumentBackup.findBackup(context);
		if (uriBackup != null) {
			return uriBackup;
		}
		return FileBackup.findBackup(hasFilePermission, StorageManager.getInstance(context));
	}

	/**
	 * Example: "en_starred" gives "databases/en_starred.db"; "x.db" keeps its extension and gives
	 * "databases/x.db".
	 */
	public static String databaseEntryName(String dbName) {
		return "databases/" + (dbName.endsWith(".db") ? dbName : (dbName + ".db"));
	}

	public static boolean isOkayToAskUserToRestore(AppPreferences appPrefs) {
		return appPrefs.getBoolean("backup.okayToAskUserToRestore", true);
	}

	/**
	 * Example: "settings" gives "preferences/settings_preferences.xml"; every name produced here
	 * passes the "_preferences" check in restoreFromZip.
	 */
	public static String prefsEntryName(String prefName) {
		return "preferences/" + (prefName.endsWith("_preferences") ? prefName : (prefName + "_preferences")) + ".xml";
	}

	/**
	 * No local backup gives BACKUP. When the backup's manifest time differs from the stored
	 * user-data time, a stored count above 0 gives BACKUP and otherwise RESTORE. When the times
	 * match, a backup whose location passes isFileValid gives OK and any other gives BACKUP.
	 */
	public static BackupStatus getBackupStatus(final Context context) {
		BackupSource currentBackup = getLocalBackup(true, context);
		if (currentBackup == null) {
			// no backup yet: recommend that the user backs up
			return BackupStatus.BACKUP;
		}
		final AppPreferences appPrefs = AppPreferences.getInstance(context);
		final long lastUserDataTimeMillis = appPrefs.getLong("backup.lastUserDataTimeMillis", -1);
		final long currentUserDataTimeMillis = currentBackup.getUserDataTime();
		if (currentUserDataTimeMillis != lastUserDataTimeMillis) {
			// if user has favorites, only recommend backup
			if (getUserDataCount(appPrefs) > 0) {
				return BackupStatus.BACKUP;
			}
			return BackupStatus.RESTORE;
		} else if (currentBackup.isFileValid(context)) {
				return BackupStatus.OK;
		} else {
			return BackupStatus.BACKUP;
		}
	}

	public enum BackupStatus {
		/** backup is current */
		OK,
		/** user may want to perform a restore */
		RESTORE,
		/** user has data that isn't backed up */
		BACKUP;
	}

	/**
	 * @return the subject formatted with the time relative to now, or only the relative time if
	 *         subject is null
	 */
	private static CharSequence formatUserDataSummary(final Context context, int formatRes,
		final String subject, long userDataTimeMillis) {
		// A negative time yields an empty string; otherwise the span relative to now is rounded to
		// minutes, such as "5 minutes ago".
		final CharSequence timeString;
		if (userDataTimeMillis < 0) {
			timeString = "";
		} else {
			timeString = DateUtils.getRelativeTimeSpanString(userDataTimeMillis, System
				.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
		}
		final CharSequence ret;
		// With a null subject only the time text is returned, and formatRes is not used.
		if (subject == null) {
			ret = timeString;
		} else {
			ret = TextHelper.formatResourceHtml(context, formatRes, subject, timeString);
		}
		return ret;
	}

	public static CharSequence describeSizeAndTime(Context context, long backupByteCount,
		long userDataTimeMillis) {
		// A negative byte count gives a null subject, so only the relative time is returned.
		final String backupByteCountString = backupByteCount < 0 ? null : 
			Formatter.formatShortFileSize(context, backupByteCount);
		return formatUserDataSummary(context, R.string.backupVsLocalTemplate,
			backupByteCountString, userDataTimeMillis);
	}

	public static CharSequence describeCountAndTime(Context context, int count, long
		userDataTimeMillis) {
		// A negative count gives a null subject, so only the relative time is returned.
		return formatUserDataSummary(context, R.string.backupVsLocalVocabTemplate,
			count < 0 ? null : String.valueOf(count), userDataTimeMillis);
	}

	public BackupManifest.BackupType getBackupType() {
		return manifest.getBackupTypeValue();
	}

	public int getVocabCount() {
		return manifest.getVocabCount();
	}

	public boolean isFileValid(Context context) {
		final String location = getLocation();
		// Validity depends only on whether StorageManager accepts the location as a current backup
		// name, not on the archive contents.
		return StorageManager.isCurrentBackupName(location, context);
	}

	/**
	 * Equal times mean up to date; when no time was stored and the manifest lacks "timeMillis",
	 * both read -1, so this returns true.
	 */
	public boolean isUpToDate(Context context) {
		final AppPreferences appPrefs = AppPreferences.getInstance(context);
		final long localUserDataTimeMillis = appPrefs.getLong("backup.lastUserDataTimeMillis", -1);
		final long backupUserDataTimeMillis = getUserDataTime();
		return backupUserDataTimeMillis == localUserDataTimeMillis;
	}

	/**
	 * The starting toast is shown before the isRestorable check, so it appears even when false is
	 * returned; the app restarts into launchActivity only after isRestorable returns true.
	 */
	public boolean restoreAndLaunch(Class<? extends Activity> launchActivity, Context context) {
		Toaster.showResToast(context, R.string.startingBackupRestore);
		if (!isRestorable(context)) {
			return false;
		}
		AppUtils.restartAppTo(launchActivity, context);
		return true;
	}

	/**
	 * Builds a subject such as "<title> Backup 2020-01-31 (12 words)", falling back to the file
	 * size when the count is zero or less. A "file" uri is turned into a content uri with a read
	 * grant; when that fails the raw uri is attached. A context without an Activity needs
	 * FLAG_ACTIVITY_NEW_TASK to start the chooser.
	 */
	public boolean shareBackup(Context context) {
		if (!isAvailable()) {
			return false;
		}
		final String dateString = DateFormat.format("yyyy-MM-dd",
			getUserDataTime()).toString();
		final StringBuilder subject = new StringBuilder(AppEdition.getTitle(context))
			.append(" Backup ").append(dateString);
		final int vocabCount = getVocabCount();
		if (vocabCount <= 0) {
			subject.append(" (").append(Formatter.formatShortFileSize(context,
				getSizeBytes())).append(")");
		} else {
			subject.append(" (").append(vocabCount).append(" words)");
		}
		final Intent backupIntent = new Intent(Intent.ACTION_SEND);
		backupIntent.setType("application/zip");
		backupIntent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
		backupIntent.putExtra(Intent.EXTRA_TEXT, context
			.getString(R.string.yourBackupIsAttached));
		if ("file".equals(uri.getScheme())) {
			final Uri contentUri = FileUris.getUriForFile(FileUtils.uriToFile(uri),
				context);
			if (contentUri == null) {
				FileLog.warning(LOG_TAG, "Unable to get contentUri for: " + uri);
				backupIntent.putExtra(Intent.EXTRA_STREAM, uri);				
			} else {
				backupIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				backupIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} else {
			backupIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		backupIntent.putExtra(Intent.EXTRA_REFERRER,
			Uri.parse("android-app://" + context.getPackageName()));
		final Activity activity = AppUtils.getActivity(context);
		final Intent chooserIntent = Intent.createChooser(backupIntent,
			context.getString(R.string.shareBackupVia));
		if (activity == null) {
			chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (!AppUtils.startActivitySafely(chooserIntent, activity)) {
			Toaster.showToast(context, "Unable to share backup");
			AnalyticsFacade.logCategoryParamsError(AnalyticsFacade.LogCategory.BACKUP_RESTORE,
				"shareBackup", null, String.valueOf(uri));
			return false;
		}
		return true;
	}

	public long getUserDataTime() {
		return manifest.getTimeMillis();
	}

	public Uri getUri() {
		return uri;
	}

	/**
	 * uri and manifest are stored as given; toString and the instance queries read them directly.
	 */
	protected BackupSource(Uri uri, BackupManifest manifest) {
		this.uri = uri;
		this.manifest = manifest;
	}

	protected abstract boolean isRestorable(Context context);

	public abstract boolean isAvailable();

	public BackupManifest getManifest() {
		return manifest;
	}

	public String toString() {
		return this.uri + " (" + this.manifest + ")";
	}

	/**
	 * A negative vocab count selects the size-and-time description; zero or more selects the
	 * count-and-time one, so 0 is shown as "0".
	 */
	public CharSequence describeBackup(Context context) {
		final int vocabCount = getVocabCount();
		final CharSequence vocabCountTemplate;
		if (vocabCount < 0) {
			vocabCountTemplate = BackupSource.describeSizeAndTime(context, getSizeBytes(), getUserDataTime());
		} else {
			vocabCountTemplate = BackupSource.describeCountAndTime(context, vocabCount, getUserDataTime());
		}
		return vocabCountTemplate;
	}

	public abstract String getLocation();

    public abstract long getSizeBytes();

	public abstract String describeLocal(boolean hasFilePermission, Context context);

	/**
	 * Manifest describing a backup archive: user ID hash, spec version, counts and time.
	 */
	public static class BackupManifest {

		/**
		 * Writes spec version and minimum spec 2, package, app version, user-id hash, device model
		 * and type "full". The vocab count comes from stored user data, clamped to 0 when unset;
		 * the time is the stored user-data time, or now when none was stored.
		 */
		public static BackupManifest createManifest(Context context) {
			final AppPreferences appPrefs = AppPreferences.getInstance(context);
			final PluginManifest propsManifest = PluginManifest.create(ManifestType.BACKUP);
			propsManifest.putValue("specVersionCode", String.valueOf(2));
			propsManifest.putValue("specMinVersionCode", String.valueOf(2));
			final BackupManifest manifest = new BackupManifest(propsManifest);
			manifest.setPackageName(context.getPackageName());
			manifest.setAppVersionCode(AppUtils.getVersionCode(context));
			final UserPreferences userPrefs = UserPreferences.getInstance(context);
			manifest.setUserIdHash(userPrefs.getUserIdHash());
			manifest.setBuildModel(android.os.Build.MODEL);
			// don't actually have this count
			manifest.setPrefsCount(-1);
			final int vocabCount = getUserDataCount(appPrefs);
			manifest.setVocabCount(Math.max(vocabCount, 0));
			final long lastBackupTimeMillis = appPrefs.getLong("backup.lastUserDataTimeMillis", System
				.currentTimeMillis());
			manifest.setTimeMillis(lastBackupTimeMillis);
			manifest.setType(BackupType.FULL.name().toLowerCase(Locale.US));
			return manifest;
		}

		/**
		 * Every manifest field lives here as a string value; writeEntries writes these properties
		 * as the archive's first entry.
		 */
		private final PluginManifest props;

		private BackupManifest(PluginManifest attrs) {
			this.props = attrs;
		}

		/**
		 * Opens the document twice. The first pass reads the manifest entry. If there is none, the
		 * second pass looks for the legacy prefs entry and, when found, builds a spec "0" manifest
		 * whose time is the newest entry time, else the document's lastModified, else now, clamped
		 * to now. Any exception is logged and null returned.
		 */
		public static BackupManifest fromDocument(DocumentInfo backupDocFile, Context context) {
			try {
				ZipInputStream zis = new ZipInputStream(context.getContentResolver().openInputStream(backupDocFile.getUri()));
				try {
					PluginManifest propsManifest = PluginManifest.readManifestFromZipStream(zis);
					if (propsManifest != null) {
						return new BackupManifest(propsManifest);
					}
				} finally {
					zis.close();
				}
				FileLog.debug(LOG_TAG, "No manifest entry in zip file: " + backupDocFile);
				zis = new ZipInputStream(context.getContentResolver().openInputStream(backupDocFile.getUri()));
				try {
					if (!FileUtils.seekZipEntry(zis, "prefs/com.lannora.hanping.app.pro_preferences.xml")) {
						return null;
					}
					FileLog.info(LOG_TAG, "We have a legacy backup: " + backupDocFile);
					long zipLatestTime = FileUtils.getZipLatestTime(zis);
					if (zipLatestTime < 0) {
						zipLatestTime = backupDocFile.lastModified();
						if (zipLatestTime < 0) {
							// finally, we fall back to current time
							zipLatestTime = System.currentTimeMillis();
						}
					}
					if (zipLatestTime > System.currentTimeMillis()) {
						// a time later than now is replaced by the current time
						zipLatestTime = System.currentTimeMillis();
					}
					PluginManifest manifestProps = PluginManifest.create(ManifestType.BACKUP);
					manifestProps.putValue("specVersionCode", "0");
					BackupManifest manifest = new BackupManifest(manifestProps);
					manifest.setPackageName(AppEdition.HANPING_CHINESE_DICT_PRO.packageName);
					manifest.setTimeMillis(zipLatestTime);
					AnalyticsFacade.logEventWithLabel("generic", "legacyBackupNoManifest");
					return manifest;
				} finally {
					zis.close();
				}
			} catch (Exception e) {
				FileLog.errorWithException(LOG_TAG, "Unable to read manifest entry from zip file", e);
			}
			return null;
		}

		/**
		 * Same lookup as fromDocument, using ZipFile random access. A FileNotFoundException
		 * returns null when read permission is held and raises PermissionNotGrantedException when
		 * it is not.
		 */
		public static BackupManifest fromFile(File backupFile, Context context) throws PermissionNotGrantedException {
			try {
				ZipFile backupZipFile = new ZipFile(backupFile);
				try {
					PluginManifest propsManifest = PluginManifest.tryReadOpenZip(backupZipFile);
					if (propsManifest != null) {
						return new BackupManifest(propsManifest);
					}
					FileLog.debug(LOG_TAG, "No manifest entry in zip file: " + backupFile);
					if (backupZipFile.getEntry("prefs/com.lannora.hanping.app.pro_preferences.xml") == null) {
						return null;
					}
					FileLog.info(LOG_TAG, "We have a legacy backup: " + backupFile);
					long zipLatestTime = getLatestEntryTime(backupZipFile);
					if (zipLatestTime < 0) {
						zipLatestTime = backupFile.lastModified();
						if (zipLatestTime < 0) {
							zipLatestTime = System.currentTimeMillis();
						}
					}
					if (zipLatestTime > System.currentTimeMillis()) {
						// a time later than now is replaced by the current time
						zipLatestTime = System.currentTimeMillis();
					}
					PluginManifest manifestProps = PluginManifest.create(ManifestType.BACKUP);
					manifestProps.putValue("specVersionCode", "0");
					BackupManifest manifest = new BackupManifest(manifestProps);
					manifest.setPackageName(AppEdition.HANPING_CHINESE_DICT_PRO.packageName);
					manifest.setTimeMillis(zipLatestTime);
					return manifest;
				} finally {
					backupZipFile.close();
				}
			} catch (FileNotFoundException e) {
				// backup file not found, possibly due to lack of permission
				if (StorageManager.hasReadStoragePermission(context)) {
					FileLog.errorWithException(LOG_TAG, "Unable to read manifest entry from zip file", e);
					return null;
				}
				throw new PermissionNotGrantedException(Manifest.permission.READ_EXTERNAL_STORAGE);
			} catch (Exception e) {
				FileLog.errorWithException(LOG_TAG, "Unable to read manifest entry from zip file", e);
			}
			return null;
		}

		/**
		 * Returns the newest entry time, -1 for an archive without entries, and -2 on any failure;
		 * both negative results make the caller fall back to the file's lastModified.
		 */
		private static long getLatestEntryTime(ZipFile backupZipFile) {
			try {
				final Enumeration<? extends ZipEntry> entries = backupZipFile.entries();
				long maxTime = -1L;
				while (entries.hasMoreElements()) {
					final ZipEntry zipEntry = entries.nextElement();
					if (zipEntry.getTime() > maxTime) {
						maxTime = zipEntry.getTime();
					}
				}
				return maxTime;
			} catch (Throwable e) {
				return -2L;
			}
		}

		private void setPackageName(String packageName) {
			this.props.putValue("appPackageName", packageName);
		}

		private void setAppVersionCode(long appVersionCode) {
			this.props.putValue("appVersionCode", String.valueOf(appVersionCode));
		}

		private void setType(String type) {
			this.props.putValue("type", type);
		}

		private void setUserIdHash(String userIdHash) {
			this.props.putValue("backupUserIdHash", userIdHash);
		}

		private void setBuildModel(String model) {
			this.props.putValue("buildModel", model);
		}

		private void setTimeMillis(long timeMillis) {
			this.props.putValue("timeMillis", String.valueOf(timeMillis));
		}

		public AesCipher getArchiveUrl() {
			// Spec codes below 2 select variant 1, all others variant 2; the cipher comes from
			// CipherFactory for a string built from that variant and the user-id hash, so
			// decryption needs the same hash and spec.
			final int specVersion = props.getSpecVersionCode() < 2 ? 1 : 2;
			return buildArchiveUrl(getUserIdHash(), specVersion);
		}

		private static AesCipher buildArchiveUrl(String userIdHash, int specVersion) {
			final String endpoint = specVersion > 1 ? ("http://vendor.example/pp" + specVersion) : "http://vendor.example/pp";
			return CipherFactory.getCipher(endpoint + "/" + userIdHash);
		}

		public String getUserIdHash() {
			return props.getString("backupUserIdHash");
		}

		public int getPrefsCount() {
			return props.getInt("prefsCount", -1);
		}

		public int getSpecVersion() {
			return props.getSpecVersionCode();
		}

		public long getTimeMillis() {
			return props.getLong("timeMillis", -1L);
		}

		/**
		 * Returns null when no type was stored, PARTIAL for "partial" in any case, and FULL for
		 * every other value.
		 */
		public BackupManifest.BackupType getBackupTypeValue() {
			final String typeVal = props.getString("type");
			if (typeVal == null) {
				return null;
			} else if (BackupType.PARTIAL.name().equalsIgnoreCase(typeVal)) {
				return BackupType.PARTIAL;
			}
			return BackupType.FULL;
		}

		/**
		 * Falls back to the legacy "starredCount" key only when "vocabCount" is missing or
		 * negative; -1 when neither holds a non-negative value.
		 */
		public int getVocabCount() {
			int vocabCount = props.getInt("vocabCount", -1);
			if (vocabCount < 0) {
				// check for legacy property key
				vocabCount = props.getInt("starredCount", -1);
				if (vocabCount >= 0) {
					FileLog.debug(LOG_TAG, "Used legacy manifest key to read starred count 'starredCount': " + vocabCount);
				}
			}
			return vocabCount;
		}

		public void setPrefsCount(int prefsCount) {
			this.props.putValue("prefsCount", String.valueOf(prefsCount));
		}

		public void setVocabCount(int vocabCount) {
			// Both keys get the same value, so readers of either key agree.
			this.props.putValue("vocabCount", String.valueOf(vocabCount));
			// include a key with old name, for legacy support
			this.props.putValue("starredCount", String.valueOf(vocabCount));
		}

		/**
		 * True when the backup's minimum spec is above 2, the spec createManifest writes.
		 */
		public boolean isNewerSpec(Context context) {
			// backup requires a newer spec than this version supports
			return 2 < props.getSpecMinVersionCode();
		}

		public boolean isLegacy(Context context) {
			// A negative spec code, as PluginManifest reports it, marks a legacy backup.
			return props.getSpecVersionCode() < 0;
		}

		@Override
		public String toString() {
			return "backupUserId: " + getUserIdHash() + ", spec: " + getSpecVersion() + ", prefsCount: " + getPrefsCount() + ", vocabCount: " + getVocabCount();
		}

		public enum BackupType {
			FULL,
			PARTIAL;
		}
	}
}
