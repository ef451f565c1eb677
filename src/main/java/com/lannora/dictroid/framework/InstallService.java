/*
 * Installs add-on plugins from zip files or bundled asset paths, and arranges their download when
 * no usable installer is at hand. The static request path starts in requestInstallation and takes
 * one of several routes. It can start an install, ask for storage permission, reuse a finished
 * download, or offer a download through a dialog, a notification or a direct DownloadManager
 * enqueue. Each plugin's active download id is kept in AppPreferences under a key built from its
 * URI. Enqueueing, cancelling, querying and the install worker all read or clear that key. On the
 * worker side, handleWork turns the intent from createInstallIntent into an InstallTask and skips
 * plugins whose installed version code already matches. It then runs the installer with a progress
 * notification and announces success with a local broadcast.
 */
package com.lannora.dictroid.framework;

import app.analytics.AnalyticsFacade;
import app.plugin.AddOn;
import app.plugin.Plugin;
import app.plugin.PluginInstaller;
import app.plugin.PluginManifest;
import app.plugin.PluginSource;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.format.Formatter;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lannora.dictroid.R;
import com.lannora.dictroid.ui.AddOnsActivity;
import com.lannora.dictroid.ui.DialogHelper;
import com.lannora.dictroid.ui.RequestConfirmationActivity;
import com.lannora.dictroid.ui.RequestPermissionActivity;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.NotificationHelper;
import com.lannora.dictroid.util.PermissionHelper;
import com.lannora.dictroid.util.StagingDir;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.WakeLockIntentService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipException;

/** Service that installs add-on plugins and manages their downloads. */
public class InstallService extends WakeLockIntentService {

	/**
	 * A snapshot of the DownloadManager row for a plugin's stored download id; queryDownloadStatus
	 * sets file only for successful downloads whose local file exists, otherwise it is null.
	 */
	private static class DownloadStatus {

		/**
		 * One of the DownloadManager STATUS_* values read from the query cursor.
		 */
		final int status;
		final long downloadId;
		final File file;

		private DownloadStatus(long downloadId, int status, File file) {
			this.status = status;
			this.downloadId = downloadId;
			this.file = file;
		}
	}

	/**
	 * Pairs an installer with the DownloadManager id of the download that produced it, or -1 when
	 * the install did not come from a tracked download, so handleWork can clear that id before
	 * installing.
	 */
	static class InstallTask {

		private final PluginInstaller installer;

		private final long downloadId;

		/**
		 * Delegates to the installer with a fixed false first argument; progress callbacks go to
		 * the listener, which handleWork uses to update its notification.
		 */
		protected void runInstaller(PluginInstaller.ProgressListener listener)
				throws Exception {
			installer.install(false, listener);
		}

		protected long getDownloadId() {
			return downloadId;
		}

		protected Intent getIntent() {
			return installer.createIntent();
		}

		protected CharSequence getTitle() {
			return installer.getDescription();
		}

		protected Plugin getPlugin() {
			return installer.getPlugin();
		}

		/**
		 * True only when the plugin already has an installed source whose manifest version code
		 * equals the installer's. Example: installed 12 and installer 13 gives false, so
		 * handleWork goes on to install. Any difference counts as not installed, a lower installer
		 * version included.
		 */
		protected boolean isAlreadyInstalled(StorageManager storageManager) {
			final PluginSource currentVersion = installer.getPlugin().getSource(
					storageManager);
			if (currentVersion == null) {
				return false;
			}
			if (installer.getManifest().getVersionCode() != currentVersion
					.getManifest().getVersionCode()) {
				FileLog.info(TAG,
						"Not installed because installer version code different from installed version code: "
								+ installer.getPlugin());
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			// The installer's URL string; handleWork uses it in log lines and analytics details.
			return installer.getUrlString();
		}

		private InstallTask(PluginInstaller installer, long downloadId) {
			this.installer = installer;
			this.downloadId = downloadId;
		}
	}

	/**
	 * Binder returned from onBind; it declares no methods of its own.
	 */
	public class LocalBinder extends Binder {

	}

	private static final String TAG = InstallService.class.getSimpleName();

	/**
	 * Static holder for the task handleWork is currently processing; it is set and cleared inside
	 * a lock on the class, and is null between tasks.
	 */
	private static final AtomicReference<InstallTask> currentTask = new AtomicReference<>();

	private final Binder binder = new InstallService.LocalBinder();

	/**
	 * Held weakly, while heldPermissionAction keeps the Runnable reachable until the permission
	 * result arrives. If it is gone by then, the result is ignored.
	 */
	private static WeakReference<Runnable> pendingPermissionAction = null;

	/**
	 * Strong reference to the same Runnable that pendingPermissionAction points to, so the weak
	 * reference survives until the permission result arrives; the two are always set and cleared
	 * together.
	 */
	private static Runnable heldPermissionAction = null;

	public InstallService() {
		// The name is handed to the WakeLockIntentService superclass.
		super(InstallService.class.getSimpleName());
	}

	/**
	 * Public entry point for starting a DownloadManager download of a plugin; any earlier download
	 * tracked for that plugin is cancelled first.
	 */
	public static void runDownload(final URL url, final Plugin plugin,
									final Context context) {
		enqueueDownload(url, plugin, context);
	}

	/**
	 * Handler for the dialog's Download button: the download runs through
	 * DialogHelper.showRetryDialog, with runDownload as the action to perform.
	 */
	private static void onDownloadConfirmed(final Activity activity,
											final URL url, final Plugin plugin, final Context context,
											@SuppressWarnings("unused") DialogInterface dialog, int which) {
		DialogHelper.showRetryDialog(activity, () -> runDownload(url, plugin, context));
	}

	/**
	 * Opens the URL outside the app instead of using DownloadManager; used by the Alt Download
	 * choice.
	 */
	private static void runOpenUrl(final URL url, final Plugin plugin,
								   final Activity activity) {
		openUrl(url, plugin, activity);
	}

	/**
	 * Handler for the Alt Download button, which is offered only when an earlier DownloadManager
	 * download is still pending, running or paused; it wraps runOpenUrl in the same retry dialog.
	 */
	private static void onAltDownloadConfirmed(final Activity activity,
											   final URL url, final Plugin plugin,
											   @SuppressWarnings("unused") DialogInterface dialog, int which) {
		DialogHelper.showRetryDialog(activity, () -> runOpenUrl(url, plugin, activity));
	}

	/**
	 * Posts a tappable notification offering a plugin download; it returns after logging a warning
	 * when no latest manifest is available. The notification id is the plugin's version code, the
	 * same id that cancelDownload, handleWork and the error paths use, so one notification per
	 * plugin is replaced or removed.
	 */
	private static void showDownloadNotification(Plugin plugin,
												 Context context) {
		final Uri pluginUircs = plugin.getUri();
		final String pluginTitle = plugin.getName(context);
		final PluginManifest pluginManifest = plugin
				.getLatestManifest(context);
		if (pluginManifest == null) {
			FileLog.warning(TAG, "Could not get latest manifest");
			return;
		}
		final String installerTitle = pluginTitle + " "
				+ pluginManifest.getVersionName();
		final long installerSize = pluginManifest.getInstallerSize();
		final String installerPrompt;
		// A size of zero or less is treated as unknown and gives the generic prompt; otherwise the
		// prompt includes a short form of the size.
		if (installerSize > 0) {
			final String installerSizeStr = Formatter.formatShortFileSize(
					context, installerSize);
			installerPrompt = context.getString(
					R.string.notificationInstallerPrompt, installerSizeStr);
		} else {
			installerPrompt = context
					.getString(R.string.notificationInstallerPromptGeneric);
		}
		final NotificationCompat.Builder builder = NotificationBuilders
				.createMaintenanceBuilder(context);
		builder.setCategory("recommendation").setOngoing(false).setAutoCancel(true)
				.setContentTitle(installerTitle).setContentText(installerPrompt);
		// Tapping the notification sends a broadcast to CustomReceiver with the plugin URI as
		// data.
		final Intent actionIntent = new Intent(context, CustomReceiver.class);
		actionIntent.setAction("com.brisavik.action.DOWNLOAD_REQUEST");
		actionIntent.setData(pluginUircs);
		// Request code 0 is shared across plugins, but intent matching includes the data URI, so
		// each plugin gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);
		final NotificationManager notificationManager = context
				.getSystemService(NotificationManager.class);
		if (notificationManager != null) {
			notificationManager.notify(plugin.getVersionCode(), builder.build());
		}
	}

	/**
	 * To be called from an &lt;Activity>'s onRequestPermissionsResult method.
	 */
	public static void onRequestPermissionsResult(int requestCode,
												  @SuppressWarnings("unused") final String[] permissions,
												  final int[] grantResults) {
		// Nothing to do when no permission request is waiting, or when the weakly held action has
		// already been collected.
		if (pendingPermissionAction == null) {
			return;
		}
		try {
			final Runnable pendingAction = pendingPermissionAction.get();
			if (pendingAction == null) {
				return;
			}
			// This must equal the request code passed to requestPermissionsDirectly in
			// onGrantStoragePermission.
			if (requestCode == 8271) {
				// An empty result array, as happens when the request is cancelled, is treated the
				// same as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted, so run pending action:
					pendingAction.run();
				} else {
					FileLog.info(TAG, "permission not granted");
				}
			}
		} finally {
			// The finally block clears both references on every call, even one with another
			// request code, so a stored action runs at most once.
			pendingPermissionAction = null;
			heldPermissionAction = null;
		}
	}

	/**
	 * A negative downloadId removes the key unconditionally. A non-negative id removes it only
	 * when it matches the stored id, so an old download cannot clear the id of a newer one.
	 * Example: with 42 stored, a call with 17 logs a warning and keeps 42.
	 */
	public static void removeDownloadId(long downloadId, Uri pluginUri,
										AppPreferences appPrefs) {
		final String downloadIdKey = downloadIdKey(pluginUri);
		if (downloadId >= 0) {
			long idInPrefs = getDownloadId(pluginUri, appPrefs);
			if (downloadId != idInPrefs) {
				FileLog.warning(
						TAG,
						"Not deleting downloadId '" + downloadId
								+ "' from prefs because not same as id in prefs: "
								+ idInPrefs);
				return;
			}
		}
		final SharedPreferences.Editor editor = appPrefs.edit();
		editor.remove(downloadIdKey);
		editor.apply();
	}

	/**
	 * Never throws. A failure shows a toast with the exception message, or "Unknown reason" when
	 * that message is blank, and is reported to analytics with the URL and plugin URI.
	 */
	private static void enqueueDownload(URL url, Plugin plugin,
										Context context) {
		// Cancelling first removes the plugin's notification, the stored id and the old
		// DownloadManager entry, so at most one tracked download remains per plugin.
		cancelDownload(plugin, context);
		final Uri pluginUri = plugin.getUri();
		try {
			final String pluginName = plugin.getName(context);
			final long downloadId = enqueueDownloadManager(url, pluginName,
					context);
			final SharedPreferences.Editor editor = AppPreferences.getInstance(
					context).edit();
			// The stored id is what queryDownloadStatus, cancelDownload and handleWork later use
			// to find this download.
			editor.putLong(downloadIdKey(pluginUri), downloadId);
			editor.apply();
			Toaster.showResToast(context, R.string.downloadScheduled);
		} catch (Exception ex) {
			final String reason = ex.getMessage();
			Toaster.showResToast(context, R.string.downloadNotScheduled,
					TextHelper.isBlank(reason) ? "Unknown reason" : reason);
			AnalyticsFacade
					.errorBuilder("downloadEnqueueError", ex)
					.withDetails()
					.putString("url",
							String.valueOf(url))
					.putString("pluginUri",
							String.valueOf(pluginUri)).report();
		}
	}

	/**
	 * Returns the DownloadManager id of the new request. It throws, with the storage-missing text
	 * as its message, when StorageManager has no downloads directory, and throws
	 * IllegalStateException when DownloadManager is unavailable.
	 */
	private static long enqueueDownloadManager(URL url,
											   @Nullable CharSequence titleText, Context context)
			throws Exception {
		// The file name is the text after the URL's last '/'; for example ".../addons/pack.zip"
		// gives "pack.zip".
		final String filename = fileNameFromUrl(url);
		final Uri urlUri = Uri.parse("" + url);
		final DownloadManager.Request request = new DownloadManager.Request(
				urlUri);
		if (!TextHelper.isBlank(titleText)) {
			request.setTitle(titleText);
		}
		final File downloadsDir = StorageManager.getInstance(context)
				.getDownloadsDirectory();
		if (downloadsDir == null) {
			throw new Exception(context.getString(R.string.storageMediaMissing));
		}
		final File destinationFile = new File(downloadsDir, filename);
		// The download is written to "<name>.downloading" inside the downloads directory, for
		// example "pack.zip.downloading".
		final File destinationFileTmp = new File(
				destinationFile.getPath() + ".downloading");
		final Uri destinationUri = Uri.fromFile(destinationFileTmp);
		request.setDestinationUri(destinationUri);
		// Any leftover partial file with the same name is deleted first, so DownloadManager writes
		// to a fresh path.
		if (destinationFileTmp.exists()) {
			FileLog.info(TAG, "Removing existing downloading file: "
					+ destinationFileTmp);
			FileUtils.deleteFile(destinationFileTmp);
		}
		DownloadManager downloadManager = context
				.getSystemService(DownloadManager.class);
		if (downloadManager == null) {
			throw new IllegalStateException("DownloadManager unavailable");
		}
		return downloadManager.enqueue(request);
	}

	/**
	 * Resolves the add-on reference to its plugin; when none is found, the reference is logged to
	 * analytics and nothing is installed.
	 */
	public static void installPluginRef(AddOn addOnRef,
										boolean checkForUpdate, Context context) {
		final Plugin plugin = addOnRef.getPlugin();
		if (plugin == null) {
			AnalyticsFacade.logErrorDetails("pluginNotFound",
					String.valueOf(addOnRef));
			return;
		}
		installPlugin(plugin, checkForUpdate, context);
	}

	public static void installPlugin(Plugin plugin, boolean checkForUpdate,
									 Context context) {
		// Used for requests that did not come from the user; the storage permission check is
		// enabled.
		requestInstallation(false, plugin, checkForUpdate, true, context);
	}

	public static void installPluginUserRequested(Plugin plugin,
												  boolean checkForUpdate, Context context) {
		// Same flow as installPlugin, but marked as user-driven, which changes the behaviour when
		// no activity is showing.
		requestInstallation(true, plugin, checkForUpdate, true, context);
	}

	/**
	 * Tries its routes in order. First, a local installer that is not outdated is installed once
	 * staging space is confirmed. Next, when there is no installer, storage permission is missing
	 * and an installer file sits in Downloads, permission is requested. Last, the previous
	 * download's state is checked and a download is offered. Every exception becomes an error
	 * notification keyed by the plugin's version code.
	 */
	private static void requestInstallation(boolean userDriven, Plugin plugin,
											boolean checkForUpdate, boolean checkStoragePermission,
											Context context) {
		FileLog.info(TAG, "Requesting installation: " + plugin);
		final Activity activity = AppUtils.getActiveActivity(context);
		final StorageManager storageManager = StorageManager
				.getInstance(context);
		PluginInstaller pluginInstaller = plugin
				.createInstaller(storageManager);
		try {
			if (pluginInstaller != null) {
				PluginManifest latestManifest;
				// The local installer is used unless an update check finds a newer manifest.
				// Example: installer 5 and latest 6 with checkForUpdate skips this branch and
				// falls through to the download offer; a latest of 5, a null manifest or
				// checkForUpdate false installs locally.
				if (!checkForUpdate
						|| (latestManifest = plugin.getLatestManifest(context)) == null
						|| latestManifest.getVersionCode() <= pluginInstaller
						.getManifest().getVersionCode()) {
					StagingDir baseDir = storageManager.getBaseDir();
					// When staging is not possible, a free space of zero or less takes its message
					// id from FileUtils.getExternalStorageStatus; otherwise the insufficient-space
					// message is used. The thrown exception is turned into the error notification
					// in the catch below.
					if (!pluginInstaller.canStageIn(baseDir)) {
						int errorMsgId;
						if (baseDir.getFreeSpace() <= 0) {
							errorMsgId = FileUtils.getExternalStorageStatus(null);
						} else {
							errorMsgId = R.string.storageInsufficientForInstallMsg;
						}
						throw new Exception(context.getString(errorMsgId));
					}
					startInstall(pluginInstaller, context);
					return;
				}
			} else if (checkStoragePermission
					&& !PermissionHelper.hasPermission(
					"android.permission.READ_EXTERNAL_STORAGE", context)) {
				// Reached only without an installer and without read permission; when no matching
				// file is found in Downloads, control falls through to the download-status checks.
				final File dpaFileInDownloads = StorageManager
						.getInstance(context).findDownloadedFile(plugin);
				if (dpaFileInDownloads != null) {
					FileLog.debug(TAG, "dpa file in downloads folder: "
							+ dpaFileInDownloads);
					if (activity != null) {
						// Any earlier pending retry is dropped before the dialog is shown, so a
						// stale action cannot run on this request's result.
						pendingPermissionAction = null;
						heldPermissionAction = null;
						final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
								activity);
						dialogBuilder.setIcon(AppEdition
								.getIconRes(context));
						dialogBuilder.setTitle(R.string.permissionGrantForStorage);
						dialogBuilder
								.setMessage("Hanping needs Storage permission to access a Hanping Add-on installer in your Downloads folder");
						// Grant asks for the permission and stores a retry. Skip calls
						// requestInstallation again with checkStoragePermission false, which
						// bypasses this branch and so cannot loop back to the dialog.
						dialogBuilder.setPositiveButton(R.string.dialogGrant,
								(dialog, which) -> onGrantStoragePermission(
										context, userDriven, plugin,
										checkForUpdate, dialog, which));
						dialogBuilder.setNegativeButton(R.string.dialogSkip, (dialog, which) -> onSkipStoragePermission(
								userDriven, plugin, checkForUpdate, context,
								dialog, which));
						dialogBuilder.show();
					} else {
						// With no activity showing, a notification is posted instead. Tapping it
						// opens RequestPermissionActivity, which wraps an install intent for the
						// downloaded file's URI. Its request code and notification id are both the
						// plugin's version code.
						final NotificationCompat.Builder builder = NotificationBuilders
								.createMaintenanceBuilder(context);
						builder.setCategory("recommendation").setOngoing(false)
								.setAutoCancel(true).setContentTitle(plugin.getName(context))
								.setContentText("Hanping needs Storage permission to read installer");
						final Intent installIntent = RequestConfirmationActivity
								.createInstallPluginIntent(
										Uri.fromFile(dpaFileInDownloads),
										context);
						final Intent fullScreenIntent = RequestPermissionActivity
								.createRequestIntent(
										installIntent,
										new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
										context);
						final PendingIntent pendingIntent = PendingIntent
								.getActivity(context,
										plugin.getVersionCode(),
										fullScreenIntent,
										PendingIntent.FLAG_UPDATE_CURRENT
												| PendingIntent.FLAG_IMMUTABLE);
						builder.setContentIntent(pendingIntent);
						final NotificationManager notificationManager = context
								.getSystemService(NotificationManager.class);
						if (notificationManager != null) {
							notificationManager.notify(plugin.getVersionCode(),
									builder.build());
						}
					}
					return;
				}
			}
			// Set when an earlier DownloadManager download for this plugin has not finished, so
			// the user is also offered the Alt Download route.
			boolean useAltDownload = false;
			final AppPreferences appPrefs = AppPreferences.getInstance(context);
			final DownloadStatus downloadStatus = queryDownloadStatus(
					plugin.getUri(), appPrefs);
			if (downloadStatus != null) {
				final int downloadStatusCode = downloadStatus.status;
				final long downloadId = downloadStatus.downloadId;
				if (downloadStatusCode == DownloadManager.STATUS_PENDING
						|| downloadStatusCode == DownloadManager.STATUS_RUNNING
						|| downloadStatusCode == DownloadManager.STATUS_PAUSED) {
					FileLog.info(TAG,
							"suggesting alternative download approach (status: "
									+ downloadStatusCode + ")");
					useAltDownload = true;
				} else if (downloadStatusCode == DownloadManager.STATUS_SUCCESSFUL) {
					// For a successful download, the result file is used only when it exists and
					// its name starts with "dpa_".
					if (downloadStatus.file != null
							&& downloadStatus.file.exists()
							&& downloadStatus.file.getName().startsWith(
							"dpa_")) {
						// A readable file is installed directly, and its download id is passed on
						// so handleWork clears the stored id. An unreadable file shows a toast
						// hinting at storage permission, then the flow continues to the download
						// offer.
						if (downloadStatus.file.canRead()) {
							FileLog.info(
									TAG,
									"looks like installer already exists so attempting to use that: "
											+ downloadStatus.file);
							startInstallFromUri(FileUtils
									.fileToUrl(downloadStatus.file).toString(),
									downloadId, context);
							return;
						}
						Toaster.showToast(
								context,
								"Try granting storage permission so app can read installer: "
										+ downloadStatus.file);
					} else {
						// The file is unusable, so the id is forgotten; it matches the stored id,
						// so the key is removed.
						removeDownloadId(downloadId, plugin.getUri(), appPrefs);
						// fall through to standard download suggestion
					}
				}
			}

			final String pluginZipName = plugin.getZipName(context);
			// A null zip name, or no configured server address, leaves url null, and no download
			// is offered.
			final URL url = pluginZipName == null ? null
					: resolveDownloadUrl(pluginZipName, appPrefs);
			if (url == null) {
				FileLog.warning(TAG, "not triggering download because URL null: " + plugin);
				return;
			}
			// In the foreground, the user chooses between Download, Cancel and, when
			// useAltDownload is set, Alt Download.
			if (activity != null) {
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						activity);
				dialogBuilder.setCancelable(true);
				dialogBuilder.setTitle(R.string.dialogDownload);
				final String downloadButtonText = context
						.getString(R.string.dialogDownload);
				dialogBuilder.setPositiveButton(downloadButtonText,
						(dialog, which) -> onDownloadConfirmed(activity, url,
								plugin, context, dialog, which));
				dialogBuilder.setNeutralButton(android.R.string.cancel,
						(DialogInterface.OnClickListener) null);
				final PluginManifest manifest = plugin
						.getLatestManifest(context);
				// The prompt shows the manifest name and installer size, for example "Name (1.2
				// MB)", or just the plugin name when no manifest is available.
				String downloadPrompt = manifest == null ? plugin.getName(context)
						: manifest.getName()
						+ " ("
						+ Formatter.formatShortFileSize(context,
						manifest.getInstallerSize()) + ")";
				if (useAltDownload) {
					downloadPrompt += "\n\n"
							+ "Try 'Alt Download' if '" + downloadButtonText
							+ "' is not working";
					dialogBuilder.setNegativeButton("Alt Download", (dialog, which) -> onAltDownloadConfirmed(activity, url, plugin, dialog, which));
				}
				dialogBuilder.setMessage(downloadPrompt);
				dialogBuilder.show();
			} else {
				// With no activity, a user-driven request either opens AddOnsActivity with the URL
				// and plugin URI as extras, when alt download applies, or enqueues the download at
				// once.
				if (userDriven) {
					if (useAltDownload) {
						final Intent intent = new Intent(context,
								AddOnsActivity.class);
						intent.putExtra("com.brisavik.intent.extra.DOWNLOAD_URL", url);
						intent.putExtra("com.brisavik.intent.extra.PLUGIN_URI",
								plugin.getUri());
						AppUtils.startActivitySafely(intent, context);
					} else {
						enqueueDownload(url, plugin, context);
					}
				} else {
					// plugin selection triggered from background
					if (useAltDownload) {
						Toaster.showToast(context,
								"Please visit Hanping's Add-ons screen if having installation issues");
					}
					// Requests from the background post a download notification and a toast
					// pointing the user to it.
					showDownloadNotification(plugin, context);
					Toaster.showToast(
							context,
							"Please see notification to trigger download of "
									+ plugin.getName(context));
				}
			}
		} catch (Exception ex) {
			FileLog.errorWithException(TAG, "installation error", ex);
			final NotificationCompat.Builder builder = NotificationBuilders
					.createMaintenanceBuilder(context);
			builder.setCategory("err");
			builder.setOngoing(false);
			builder.setAutoCancel(true);
			// The title comes from the installer's description when an installer was created, and
			// from the plugin name otherwise.
			final CharSequence contentTitle = pluginInstaller == null ? plugin
					.getName(context) : pluginInstaller.getDescription();
			if (contentTitle != null) {
				builder.setContentTitle(contentTitle);
			}
			builder.setContentText(context.getString(R.string.notificationInstallError));
			// The exception message, when not blank, appears as the notification subtext, for
			// example the storage message thrown above.
			String errorDetails = ex.getMessage();
			if (!TextHelper.isBlank(errorDetails)) {
				builder.setSubText(errorDetails);
			}
			final PendingIntent contentIntent = buildDefaultPendingIntent(context);
			builder.setContentIntent(contentIntent);
			final NotificationManager notificationManager = context
					.getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.notify(plugin.getVersionCode(),
						builder.build());
			}
		}
	}

	public static void startInstall(final PluginInstaller pluginInstaller,
									Context context) {
		// Runs the installer's own URL through the install service with a visible notification and
		// no download id.
		startInstallSuppressed(pluginInstaller, false, context);
	}

	public static void startInstallSuppressed(
			final PluginInstaller pluginInstaller, boolean suppressNotification,
			Context context) {
		// -1 marks the install as not linked to a tracked download, so createInstallIntent adds no
		// download id extra.
		startInstallService(pluginInstaller.getUrlString(), -1,
				suppressNotification, context);
	}

	public static void startInstallFromUri(String stringURI, long downloadId,
										   Context context) {
		startInstallService(stringURI, downloadId, false, context);
	}

	/**
	 * Suppressed installs use a plain startService. Others use startForegroundService, which on
	 * Android O and later obliges the service to call startForeground promptly; this is why
	 * handleWork calls startForegroundIfRequired on its early-return paths.
	 */
	public static void startInstallService(String stringURI, long downloadId,
										   boolean suppressNotification, Context context) {
		final Intent importIntent = createInstallIntent(stringURI, downloadId,
				suppressNotification, context);
		if (suppressNotification) {
			context.startService(importIntent);
		} else {
			ContextCompat.startForegroundService(context,
					importIntent);
		}
	}

	/**
	 * Cancels the plugin's tracked download first, so later requests do not find it still pending
	 * and suggest Alt Download again; the URL is then handed to AppUtils.openUri.
	 */
	public static void openUrl(URL url, @Nullable Plugin plugin,
							   Activity activity) {
		if (plugin != null) {
			cancelDownload(plugin, activity);
		}
		AppUtils.openUri(Uri.parse(url.toString()), activity);
	}

	/**
	 * Static bridge to the private instance method, for code that holds a service reference; it
	 * takes the same arguments that handleWork passes to InstallRunnable.
	 */
	public static void postInstallNotification(InstallService service,
											   NotificationCompat.Builder builder,
											   InstallTask installTask, boolean backgrounded,
											   NotificationManager notificationManager,
											   int notificationId) {
		service.showInstallNotification(builder, installTask, backgrounded,
				notificationManager, notificationId);
	}

	/**
	 * Removes the plugin's notification, then its stored download id, then the DownloadManager
	 * entry. It stops after the notification step when no id is stored, which getDownloadId
	 * reports as -1. The preference key is removed before asking DownloadManager, so it is cleared
	 * even when the manager is unavailable.
	 */
	private static void cancelDownload(Plugin plugin, Context context) {
		final NotificationManager notificationManager = context
				.getSystemService(NotificationManager.class);
		if (notificationManager != null) {
			notificationManager.cancel(plugin.getVersionCode());
		}
		final Uri pluginUri = plugin.getUri();
		final long downloadId = getDownloadId(pluginUri,
				AppPreferences.getInstance(context));
		if (downloadId < 0) {
			return;
		}
		removeDownloadId(downloadId, pluginUri,
				AppPreferences.getInstance(context));
		DownloadManager downloadManager = context
				.getSystemService(DownloadManager.class);
		if (downloadManager == null) {
			return;
		}
		int removedRows = downloadManager.remove(downloadId);
		if (removedRows > 0) {
			FileLog.info(TAG, "removed download from manager: " + downloadId);
		}
	}

	/**
	 * Builds the content intent for the app's install and error notifications: the launch intent
	 * of the current edition, or a bare "DoNothing" action intent when there is none.
	 */
	private static PendingIntent buildDefaultPendingIntent(Context context) {
		final AppEdition appEdition = AppEdition.fromContext(context);
		Intent contentIntent = appEdition.getLaunchIntent(context
				.getPackageManager());
		if (contentIntent == null) {
			contentIntent = new Intent("DoNothing");
		}
		return PendingIntent.getActivity(context, 0, contentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static Intent createInstallIntent(String stringURI,
											 long downloadId, boolean suppressNotification, Context context) {
		// A blank URI is rejected with IllegalArgumentException before any intent is built.
		if (TextHelper.isBlank(stringURI)) {
			throw new IllegalArgumentException("blank uriString");
		}
		FileLog.debug(TAG, "Triggering installation for url: " + stringURI);
		final Intent importIntent = new Intent(context,
				com.lannora.dictroid.framework.InstallService.class);

		importIntent.putExtra(Intent.EXTRA_STREAM, stringURI);
		// The download id extra is added only for values of zero or more; handleWork reads a
		// missing extra as -1.
		if (downloadId >= 0) {
			importIntent.putExtra("extra_download_id", downloadId);
		}
		importIntent.putExtra(
				"com.brisavik.EXTRA_SUPPRESS_NOTIFICATIONS",
				suppressNotification);
		return importIntent;
	}

	/**
	 * Paths under "/android_asset/" are read as assets with that prefix removed, for example
	 * "/android_asset/addons/x.zip" becomes "addons/x.zip". Other URIs are converted to a file.
	 * Returns null when neither route produces an installer.
	 */
	private static InstallTask createInstallTask(String uriString,
												 long downloadId, Context context) throws IOException {
		PluginInstaller pluginInstaller = null;
		File zipFile = null;
		try {
			final Uri uri = Uri.parse(uriString);
			String path = uri.getPath();
			if (path != null && path.startsWith("/android_asset/")) {
				path = path.substring("/android_asset/".length());
				pluginInstaller = PluginInstaller.createFromAssetPath(path,
						context);
			} else {
				zipFile = FileUtils.uriToFile(uri);
				if (zipFile != null) {
					pluginInstaller = PluginInstaller.createFromFile(zipFile,
							context);
				}
			}
			if (pluginInstaller != null) {
				return new InstallTask(pluginInstaller, downloadId);
			}
		} catch (Exception ex) {
			// consider this zip file to be defective
			AnalyticsFacade.ReportBuilder errorBuilder = AnalyticsFacade
					.errorBuilder("installServiceZipError", ex).withDetails();
			errorBuilder.putString("uri", uriString);
			if (zipFile != null) {
				try {
					if (zipFile.exists()) {
						errorBuilder.putString("fileLength",
								String.valueOf(zipFile.length()));
					}
				} catch (Exception ex2) {
					FileLog.warningWithException(TAG,
							"could not get file length: " + zipFile, ex2);
				}
			}
			errorBuilder.report();
			// A zip that failed to open is deleted, so later requests neither find nor reuse it.
			if (zipFile != null && zipFile.exists()) {
				final boolean success = FileUtils.deleteFile(zipFile);
				FileLog.debug(TAG, "Attempted to delete corrupt zip file ("
						+ success + "): " + zipFile);
			}
			// IOException, ZipException and FileNotFoundException included, and RuntimeException
			// are rethrown unchanged, so handleWork can pick its message by type; any other
			// exception is wrapped in IllegalStateException.
			if (ex instanceof IOException) {
				throw ((IOException) ex);
			} else if (ex instanceof RuntimeException) {
				throw ((RuntimeException) ex);
			} else {
				throw new IllegalStateException(ex);
			}
		}
		return null;
	}

	private static long getDownloadId(Uri pluginUri, AppPreferences appPrefs) {
		// -1 means no download is tracked for the plugin; every caller treats negative ids that
		// way.
		return appPrefs.getLong(downloadIdKey(pluginUri), -1);
	}

	private static String downloadIdKey(Uri pluginUri) {
		// The key is "#downloadId_" followed by the plugin URI's string form, so each plugin URI
		// has its own slot.
		return "#downloadId_" + pluginUri;
	}

	/**
	 * Returns null when no id is stored, when there is no cursor or no row, and for a successful
	 * download whose local URI is missing, blank, unparsable or points to a file that no longer
	 * exists. Other states come back with a null file. Throws IllegalStateException when
	 * DownloadManager is unavailable.
	 */
	public static DownloadStatus queryDownloadStatus(Uri pluginUri,
													 AppPreferences appPrefs) {
		final long downloadId = getDownloadId(pluginUri, appPrefs);
		if (downloadId < 0) {
			return null;
		}
		final DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		final DownloadManager downloadManager = appPrefs
				.getContext().getSystemService(
						DownloadManager.class);
		if (downloadManager == null) {
			throw new IllegalStateException("Unable to get DownloadManager");
		}
		// try-with-resources closes the cursor on every return path.
		try (Cursor cursor = downloadManager.query(query)) {
			if (cursor == null) {
				return null;
			}
			if (cursor.moveToFirst()) {
				final int columnIndex = cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS);
				final int downloadStatus = cursor.getInt(columnIndex);
				if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
					final int localUriIndex = cursor
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					if (localUriIndex < 0) {
						return null;
					}
					final String uriString = cursor.getString(localUriIndex);
					if (TextHelper.isBlank(uriString)) {
						return null;
					}
					FileLog.debug(TAG, "Downloaded uri: " + uriString);
					try {
						// File(URI) accepts only absolute "file:" URIs; any other form throws, is
						// logged, and gives null.
						final File downloadedFile = new File(URI
								.create(uriString));
						if (!downloadedFile.exists()) {
							// no file to use
							return null;
						}
						return new DownloadStatus(downloadId, downloadStatus,
								downloadedFile);
					} catch (Exception ex) {
						FileLog.errorWithException(TAG,
								"Unable to parse downloaded uri: " + uriString,
								ex);
						return null;
					}
				}
				return new DownloadStatus(downloadId, downloadStatus, null);
			}
		}
		return null;
	}

	/**
	 * Add-on zips are fetched from the server address held in the "addOnServerUrl" setting, for
	 * example "http://localhost:8080/addons/". With no address set there is nothing to download
	 * from, and null is returned.
	 */
	private static URL resolveDownloadUrl(String fileName, AppPreferences appPrefs) {
		// A missing or blank address setting means there is no server to download from.
		final String serverUrl = appPrefs.getString("addOnServerUrl", null);
		if (TextHelper.isBlank(serverUrl)) {
			return null;
		}
		try {
			return new URL(new URL(serverUrl), fileName);
		} catch (MalformedURLException e) {
			FileLog.warning(TAG, "Invalid add-on server address: " + serverUrl);
			return null;
		}
	}

	/**
	 * Returns the text after the last '/', including any query string; a string with no '/' is
	 * returned whole, because lastIndexOf gives -1 and the start index becomes 0.
	 */
	private static String fileNameFromUrl(URL url) {
		String path = url.toString();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Shared message for ZipException failures, both when opening the task and during
	 * installation.
	 */
	private String getInvalidZipMessage() {
		return "Invalid zip file. " + getString(R.string.tryAnotherDownload);
	}

	/**
	 * Here backgrounded carries handleWork's suppressNotifications flag, so progress is rendered
	 * only for visible installs.
	 */
	private void updateDownloadProgress(NotificationCompat.Builder builder,
										boolean backgrounded, NotificationManager notificationManager,
										int notificationId, long extractedSize, long totalExtractionSize) {
		// With an unknown total, setProgress(0, 0, false) removes the progress bar rather than
		// showing a bar that never moves.
		if (totalExtractionSize <= 0) {
			builder.setProgress(0, 0, false);
		} else {
			int lengthInt = (int) totalExtractionSize;
			int valueInt = (int) extractedSize;
			builder.setProgress(lengthInt, valueInt, false);
			// The percentage uses float division on the long values. Example: 3,000,000 of
			// 12,000,000 bytes gives 25%. The bar itself uses the values cast to int.
			int percent = Math.round(extractedSize * 100f / totalExtractionSize);
			builder.setContentText(getString(R.string.installationProgress) + " "
					+ percent + "%");
		}

		if (!backgrounded && notificationManager != null) {
			notificationManager
					.notify(notificationId, builder.build());
		}
	}

	/**
	 * Turns the progress notification into a dismissable success notice. The bar is cleared, and
	 * tapping opens the installer's intent when it provides one; otherwise the earlier default
	 * content intent stays.
	 */
	private void showInstallNotification(final NotificationCompat.Builder builder,
										 final InstallTask task, boolean backgrounded,
										 final NotificationManager notificationManager,
										 final int notificationId) {
		builder.setOngoing(false).setProgress(0, 0, false)
				.setContentText(getString(R.string.installSuccess));
		builder.setAutoCancel(true);
		Intent intent = task.getIntent();
		if (intent != null) {
			final PendingIntent pendingIntent = PendingIntent.getActivity(this,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pendingIntent);
		}
		if (!backgrounded && notificationManager != null) {
			notificationManager.notify(notificationId, builder.build());
		}
	}

	/**
	 * Retries with the permission check enabled again; this is the action run after the user
	 * grants storage permission.
	 */
	private static void retryInstallation(final boolean userDriven,
										  final Plugin plugin, final boolean checkForUpdate,
										  final Context context) {
		requestInstallation(userDriven, plugin, checkForUpdate, true,
				context);
	}

	private static void onGrantStoragePermission(final Context context,
												 final boolean userDriven, final Plugin plugin,
												 final boolean checkForUpdate,
												 @SuppressWarnings("unused") DialogInterface dialog,
												 @SuppressWarnings("unused") int which) {
		// The retry is stored only when the request was actually issued. Request code 8271 must
		// match the check in onRequestPermissionsResult.
		if (PermissionHelper.requestPermissionsDirectly(new String[]{
						"android.permission.READ_EXTERNAL_STORAGE"}
				, 8271, AppUtils.requireActivity(context))) {
			heldPermissionAction = () -> retryInstallation(userDriven, plugin,
					checkForUpdate, context);
			pendingPermissionAction = new WeakReference<>(heldPermissionAction);
		}
	}

	private static void onSkipStoragePermission(boolean userDriven, Plugin plugin,
												boolean checkForUpdate, Context context,
												@SuppressWarnings("unused")
														DialogInterface dialog,
												@SuppressWarnings("unused") int which) {
		// Passing false skips the storage-permission branch, so the retry goes straight to the
		// download-status checks.
		requestInstallation(userDriven, plugin, checkForUpdate, false, context);
	}

	/**
	 * On Android O and later, with notifications not suppressed, this promotes the service using a
	 * fresh progress notification. It lets early-return paths satisfy the startForegroundService
	 * contract even when nothing is installed.
	 */
	private void startForegroundIfRequired(boolean suppressNotifications) {
		if (!suppressNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationCompat.Builder builder = NotificationBuilders
					.createInstallProgressBuilder(this);
			builder.setContentText(getString(R.string.installationProgress));
			startForeground(NotificationHelper.nextNotificationId(), builder.build());
		}
	}

	@WorkerThread
	@Override
	protected void handleWork(Intent intent) {
		// The URI extra comes from createInstallIntent; a blank value ends the work at once.
		final String uriString = intent.getStringExtra(Intent.EXTRA_STREAM);
		if (TextHelper.isBlank(uriString)) {
			FileLog.warning(TAG, "Ignoring blank uri: " + uriString);
			return;
		}
		final long downloadId = intent.getLongExtra(
				"extra_download_id", -1);
		final boolean suppressNotifications = intent.getBooleanExtra(
				"com.brisavik.EXTRA_SUPPRESS_NOTIFICATIONS", false);
		InstallTask installTask;
		try {
			installTask = createInstallTask(uriString, downloadId, this);
			// A null task means the URI gave neither an asset nor a file installer.
			if (installTask == null) {
				FileLog.info(TAG, "Could not create task for: " + uriString);
				startForegroundIfRequired(suppressNotifications);
				return;
			}
		} catch (Exception ex) {
			final String reason;
			// The exception type picks the message: missing file, invalid zip, or the raw
			// exception message.
			if (ex instanceof FileNotFoundException) {
				reason = "File not found: " + uriString;
			} else if (ex instanceof ZipException) {
				reason = getInvalidZipMessage();
			} else {
				reason = ex.getMessage();
			}
			final NotificationCompat.Builder builder = NotificationBuilders
					.createMaintenanceBuilder(this);
			builder.setCategory("err")
					.setOngoing(false)
					.setContentTitle(getString(R.string.notificationInstallError))
					.setContentInfo(reason);
			final PendingIntent contentIntent = buildDefaultPendingIntent(this);
			builder.setContentIntent(contentIntent);
			final NotificationManager notificationManager = getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.notify(NotificationHelper.nextNotificationId(),
						builder.build());
			}
			startForegroundIfRequired(suppressNotifications);
			return;
		}
		// The plugin's download-offer or error notification, keyed by its version code, is removed
		// once its installer is in hand.
		final NotificationManager notificationManager = getSystemService(NotificationManager.class);
		final Plugin plugin = installTask.getPlugin();
		if (notificationManager != null) {
			notificationManager.cancel(plugin.getVersionCode());
		}
		final StorageManager storageManager = StorageManager
				.getInstance(this);
		// Installing the version that is already present is skipped.
		if (installTask.isAlreadyInstalled(storageManager)) {
			FileLog.info(TAG, "Already installed (so doing nothing): "
					+ uriString);
			startForegroundIfRequired(suppressNotifications);
			return;
		}
		FileLog.info(TAG, "Processing: " + installTask);
		synchronized (InstallService.class) {
			currentTask.set(installTask);
		}

		final NotificationCompat.Builder builder = NotificationBuilders
				.createInstallProgressBuilder(this);
		builder.setCategory("progress")
				.setOngoing(true)
				.setContentTitle(installTask.getTitle())
				.setContentText(getString(R.string.installationProgress));
		final PendingIntent contentIntent = buildDefaultPendingIntent(this);
		builder.setContentIntent(contentIntent);
		// Each run gets a new notification id, so concurrent or successive installs do not
		// overwrite each other's notices.
		final int notificationId = NotificationHelper.nextNotificationId();
		if (!suppressNotifications) {
			final Notification notification = builder.build();
			// Before Android O, the progress notification is simply posted; from O on it becomes
			// the foreground notification that startForegroundService requires.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				if (notificationManager != null) {
					notificationManager.notify(notificationId, notification);
				}
			} else {
				FileLog.info(TAG, "startForeground");
				startForeground(notificationId, notification);
			}
		}
		final AtomicBoolean installing = new AtomicBoolean(true);
		try {
			// The stored download id is cleared before installing, so later requests do not find
			// and reuse this download; removeDownloadId does this only when the ids match.
			if (installTask.getDownloadId() >= 0) {
				final AppPreferences appPrefs = AppPreferences.getInstance(this);
				removeDownloadId(installTask.getDownloadId(), plugin.getUri(), appPrefs);
			}
			// Each progress callback updates the same builder and notification id.
			installTask.runInstaller((extractedSize, totalExtractionSize) -> updateDownloadProgress(builder, suppressNotifications,
					notificationManager, notificationId, extractedSize, totalExtractionSize));
			installing.set(false);
			// The success notification is built on the main thread through InstallRunnable after
			// the installer returns.
			AppUtils.getMainHandler()
					.post(new InstallRunnable(this, builder,
							installTask, suppressNotifications,
							notificationManager, notificationId));
			final Intent localIntent = new Intent(
					"com.brisavik.ACTION_INSTALLED");
			// use the hanping scheme when the plugin uri has no scheme
			final Uri pluginUri = installTask.getPlugin().getUri();
			Uri url;
			// A plugin URI without a scheme is rebuilt from its encoded path with the "hanping"
			// scheme before it is broadcast.
			if (pluginUri.getScheme() == null) {
				url = UriBuilder.buildUriWithScheme(
						"hanping",
						pluginUri.getEncodedPath());
			} else {
				url = pluginUri;
			}
			localIntent.setData(url);
			final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
					.getInstance(this);
			// Local listeners receive the installed action with the plugin's URI as data.
			localBroadcastManager.sendBroadcast(localIntent);
			String performanceDetails = String.valueOf(installTask);
			AnalyticsFacade.performanceBuilder(AnalyticsFacade.LogCategory.APP,
					"installServiceSuccess", performanceDetails);
		} catch (Throwable t) {
			// Zip failures get the invalid-zip message and their own analytics event; any other
			// failure shows its exception message. Both turn the progress notification into a
			// dismissable error.
			if (t instanceof ZipException) {
				installing.set(false);
				AnalyticsFacade
						.errorBuilder("installZipError", (ZipException) t)
						.withDetails()
						.putString("task",
								installTask.toString()).report();
				String errorDetails = getInvalidZipMessage();
				builder.setOngoing(false).setContentText(
						getString(R.string.installationError, errorDetails));
				builder.setAutoCancel(true);
				if (!suppressNotifications && notificationManager != null) {
					notificationManager.notify(notificationId,
							builder.build());
				}
			} else {
				installing.set(false);
				AnalyticsFacade.logExceptionWithDetails("install", t,
						String.valueOf(installTask));
				builder.setOngoing(false).setContentText(
						getString(R.string.installationError, t.getMessage()));
				builder.setAutoCancel(true);
				if (!suppressNotifications && notificationManager != null) {
					notificationManager.notify(notificationId,
							builder.build());
				}
			}
		} finally {
			// Cleared on every exit path after the task was set, success or failure.
			synchronized (InstallService.class) {
				currentTask.set(null);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
