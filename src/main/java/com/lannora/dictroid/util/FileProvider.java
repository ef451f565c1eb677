/*
 * Serves read-only access to app files through content URIs whose first path segment names a
 * FileCategory and whose last segment names the file. getUriForFile maps a file to such a URI by
 * testing its parent directories against each category in declaration order. openFile and query
 * reverse that mapping through findFileForUri, and each falls back to reading the URI path as a
 * plain file path when no category matches. Backups, logs and fonts live in a same-named
 * subdirectory of the external or internal files directory, while cache files sit directly in the
 * external or internal cache directory. attachInfo refuses to attach unless the provider is
 * unexported or has both read and write permissions, and grants URI permissions; insert, update
 * and delete always throw.
 */
package com.lannora.dictroid.util;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.analytics.AnalyticsFacade;

/**
 * Content provider that exposes app files (backups, logs, fonts and cache
 * files) via content URIs whose first path element names the file category.
 */
public class FileProvider extends ContentProvider {
	private static final String LOG_TAG = "FileProvider";

	/**
	 * Declaration order matters, because categoryOfFile and categoryOfUri both return the first
	 * category that matches.
	 */
	private enum FileCategory {
		BACKUPS,
		LOGS,
		FONTS {
		}, //
		/**
		 * CACHE has no subdirectory: a file matches when its parent is the external or internal
		 * cache dir, and its null getPathName sends resolveFile to the cache search instead of the
		 * files search.
		 */
		CACHE {
			@Override
			protected boolean matchesFile(File file, Context context) {
				File parent = file.getParentFile();
				if (parent == null)
					return false;
				return matchesAnyDir(parent, context.getExternalCacheDir(),
						context.getCacheDir());
			}

			@Override
			public String getPathName() {
				return null;
			}
		};

		/**
		 * Returns null when the first segment names no category or when no readable file of that
		 * name exists in the category's directories.
		 */
		public static File findFileForUri(final Uri uri, final Context context) {
			final FileCategory fileCategory = FileCategory.categoryOfUri(uri);
			if (fileCategory == null)
				return null;
			return fileCategory.resolveFile(uri, context);
		}

		/** Determine category of file based on the directory it is in */
		public static FileCategory categoryOfFile(File file, Context context) {
			for (FileCategory category : FileCategory.values()) {
				if (category.matchesFile(file, context))
					return category;
			}
			return null;
		}

		/** Determine category of uri based on first path element */
		public static FileCategory categoryOfUri(Uri uri) {
			for (FileCategory category : FileCategory.values()) {
				if (category.matchesUri(uri))
					return category;
			}
			return null;
		}

		/**
		 * Used for URI segments; for CACHE it still yields cache even though getPathName is null,
		 * so cache URIs begin with /cache/.
		 */
		public String getDirName() {
			return name().toLowerCase(Locale.US);
		}

		/** Test if uri path starts with directory name */
		protected boolean matchesUri(Uri uri) {
			return hasPathPrefix(uri, getDirName());
		}

		/** Return file specified by uri */
		public File resolveFile(Uri uri, Context context) {
			// Only the final segment names the file, and any segments between the category and it
			// are ignored. Decoded segments that contain a slash or equal ".." are refused before
			// any directory is searched.
			String segment = uri.getLastPathSegment();
			if (segment == null || segment.contains("/") || "..".equals(segment))
				return null;
			String pathName = getPathName();
			File result;
			if (pathName != null) {
				result = findFilesFile(segment, pathName, context);
			} else {
				result = findCacheFile(segment, context);
			}
			return result;
		}

		/**
		 * Path of files under {@link Context#getExternalFilesDir(String)
		 * external files}, or <code>null</code> if under the cache dirs
		 */
		public String getPathName() {
			return name().toLowerCase(Locale.US);
		}

		protected String getMimeType(Uri uri) {
			String path = uri.getPath();
			if (path == null)
				return null;
			// Example: /logs/app.log gives text/plain, while /backups/data.zip gives
			// application/octet-stream.
			if (path.endsWith(".log"))
				return "text/plain";
			return "application/octet-stream";
		}

		/** Build a content URI for the specified file */
		public Uri buildUri(File file, String authority) {
			// The URI keeps only the file name, so the same name in the external and the internal
			// directory yields one URI, and that URI resolves to the external file.
			return buildContentUri(file.getName(), getDirName(), authority);
		}

		/**
		 * Default match for the categories with a subdirectory: for .../files/logs/app.log, the
		 * parent's name must equal logs and the grandparent's canonical path must equal the
		 * external or internal files dir.
		 */
		protected boolean matchesFile(File file, Context context) {
			String pathName = getPathName();
			if (pathName == null)
				throw new IllegalStateException("pathName null");
			File parent = file.getParentFile();
			if (!pathName.equals(parent.getName()))
				return false;
			parent = parent.getParentFile();
			return matchesAnyDir(parent, context.getExternalFilesDir(null),
					context.getFilesDir());
		}
	};

	private static final String[] DEFAULT_PROJECTION = new String[] {
			OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

	/**
	 * Canonical paths are compared, so symlinks or ".." components in either path do not prevent a
	 * match. Null entries, such as getExternalCacheDir when shared storage is unavailable, are
	 * skipped, and an I/O error is logged and counts as no match.
	 */
	private static boolean matchesAnyDir(File file, File... dirs) {
		try {
			String filePath = file.getCanonicalPath();
			for (File dir : dirs) {
				if (dir != null
						&& filePath.equals(dir.getCanonicalPath())) {
					return true;
				}
			}
		} catch (Exception e) {
			FileLog.logException(LOG_TAG, "", e);
		}
		return false;
	}

	/**
	 * The separator is appended so that the data dir itself and sibling dirs sharing its prefix do
	 * not count: with data dir /data/data/app, /data/data/app/x is inside but /data/data/app2/x is
	 * not. If canonical paths cannot be read it returns true, which makes the openFile fallback
	 * refuse the file.
	 */
	private static boolean isInAppDataDir(File file, Context context) {
		try {
			String dataDir = new File(context.getApplicationInfo().dataDir)
					.getCanonicalPath();
			return file.getCanonicalPath().startsWith(dataDir + File.separator);
		} catch (Exception e) {
			FileLog.logException(LOG_TAG, "", e);
			return true;
		}
	}

	/**
	 * Example: /logs/app.log becomes logs/app.log and matches logs. Neither /logs alone nor
	 * /logsx/a matches, since the name must be followed by a slash.
	 */
	private static boolean hasPathPrefix(Uri uri, String dirname) {
		String path = uri.getPath();
		if (path == null || path.length() <= 1)
			return false;
		// absolute path starts with '/'
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		final String prefix = dirname + '/';
		return path.startsWith(prefix);
	}

	/**
	 * Builds a cursor with exactly one row. DISPLAY_NAME gets the file name, SIZE gets the length
	 * in bytes boxed as a Long, and any other requested column gets null.
	 */
	private static MatrixCursor buildCursor(String fileName, long fileSize,
			String[] projection) {
		if (projection == null) {
			projection = DEFAULT_PROJECTION;
		}
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		RowBuilder newRow = cursor.newRow();
		for (final String col : projection) {
			final Object val;
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				val = fileName;
			} else if (OpenableColumns.SIZE.equals(col)) {
				val = Long.valueOf(fileSize);
			} else {
				val = null;
			}
			newRow.add(val);
		}
		return cursor;
	}

	private static File findCacheFile(String filename, Context context) {
		return findFileInAny(filename, null,
				context.getExternalCacheDir(),
				context.getCacheDir());
	}

	/**
	 * Returns null unless the directory, the optional subdirectory and a readable file all exist.
	 */
	private static File findFileIn(String filename, String pathName,
			File dir) {
		if (filename == null || dir == null || !dir.exists())
			return null;
		if (pathName != null) {
			dir = new File(dir, pathName);
			if (!dir.exists())
				return null;
		}
		File file = new File(dir, filename);
		if (!file.exists() || !file.canRead())
			return null;
		return file;
	}

	/**
	 * Directories are tried in order, so external storage wins over internal storage when both
	 * hold the name.
	 */
	private static File findFileInAny(String filename, String pathName,
			File... searchDirs) {
		for (File dir : searchDirs) {
			File file = findFileIn(filename, pathName, dir);
			if (file != null)
				return file;
		}
		return null;
	}

	private static File findFilesFile(String filename, String pathName,
			Context context) {
		return findFileInAny(filename, pathName,
				context.getExternalFilesDir(null), context.getFilesDir());
	}

	/**
	 * Get content URI for a file, using its category's path if the file is in
	 * a known category directory
	 * 
	 * @param context
	 *            the current context (not necessarily an activity context)
	 * @param authority
	 *            the provider authority
	 * @param file
	 *            the file to get URI for
	 * @return content URI for file
	 */
	static Uri getUriForFile(Context context, String authority, File file) {
		FileCategory category = FileCategory.categoryOfFile(file, context);
		if (category == null) {
			return Uri.fromFile(file).buildUpon().authority(authority)
					.scheme(ContentResolver.SCHEME_CONTENT).build();
		}
		return category.buildUri(file, authority);
	}

	/**
	 * Build Uri to {@link FileProvider} authority and content provider
	 */
	private static Uri buildContentUri(String filename, String dirName,
			String authority) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
				.authority(authority).appendPath(dirName)
				.appendPath(filename).build();
	}

	/**
	 * exported FileProvider must guarantee that permissions must be protected
	 */
	public static boolean isExportedSafely(ProviderInfo info) {
		// Reports false when info is null, or when the provider is exported with either permission
		// missing; an unexported provider passes whatever its permissions.
		boolean badProviderDetected = info == null ? true : info.exported
				&& (info.readPermission == null
				|| info.writePermission == null);
		return !badProviderDetected;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		// Checked after super.attachInfo, and the SecurityException propagates out of attachInfo.
		// Because a null info already fails this check, info is non-null when grantUriPermissions
		// is read.
		if (!isExportedSafely(info)) {
			throw new SecurityException(
					"Provider is exported without permission protection");
		}
		if (!info.grantUriPermissions) {
			throw new SecurityException(
					"Provider must grant uri permissions");
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external deletes");
	}

	@Override
	public String getType(Uri uri) {
		FileCategory category = FileCategory.categoryOfUri(uri);
		if (category == null)
			return null;
		return category.getMimeType(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		final String callingPackage = getCallingPackage();
		// A blank calling package only logs the URI. A package failing AppUtils.hasTrustedPrefix
		// logs an analytics event, and a package whose name contains chinesesystem gets null
		// instead of a descriptor.
		if (TextHelper.isBlank(callingPackage)) {
			FileLog.debug(LOG_TAG, "uri: " + uri);
		} else {
			FileLog.debug(LOG_TAG, "uri: " + uri + " called from: "
					+ callingPackage);
			if (!AppUtils.hasTrustedPrefix(callingPackage)) {
				Map<String, Object> analyticsDetails = new LinkedHashMap<String, Object>();
				analyticsDetails.put("callingPackage", callingPackage);
				analyticsDetails.put("uri", uri);
				AnalyticsFacade.logLegacyEvent("callingPackageUnknownSafe");
				if (callingPackage.contains("chinesesystem")) {
					return null;
				}
			}
		}
		// The category lookup runs first; otherwise the URI path is taken as an absolute file
		// path, refused when missing, unreadable or inside the app's data dir. Either way the file
		// is opened read-only, whatever mode was requested.
		File file = FileCategory.findFileForUri(uri, getContext());
		if (file == null) {
			file = new File(uri.getPath());
			if (!file.exists() || !file.canRead()
					|| isInAppDataDir(file, getContext())) {
				return null;
			}
		}
		return ParcelFileDescriptor.open(file,
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		// Resolution mirrors openFile, but the fallback rewrites the URI to the file scheme with
		// no authority and lets FileUtils.uriToFile turn it into a file.
		File file = FileCategory.findFileForUri(uri, getContext());
		if (file == null) {
			// Fall back to treating the content uri as a file uri
			Uri builtFileUri = uri.buildUpon().scheme(ContentResolver.SCHEME_FILE).authority(null).build();
			file = FileUtils.uriToFile(builtFileUri);
			if (file == null || !file.exists() || !file.canRead()) {
				return null;
			}
			FileLog.info(LOG_TAG,
					"Using a non-Strategy uri to export backup: " + builtFileUri);
		}
		if (projection == null) {
			projection = DEFAULT_PROJECTION;
		}
		new MatrixCursor(projection, 1);
		return buildCursor(file.getName(), file.length(), projection);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public boolean onCreate() {
		// Nothing needs setting up here, because directories are read from getContext() on each
		// call.
		return true;
	}

}
