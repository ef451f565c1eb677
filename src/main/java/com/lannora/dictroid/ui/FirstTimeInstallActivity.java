/*
 * Shows first-run install progress on a circular bar while a background install service does the
 * work, and turns the service's broadcasts into UI. onResume registers one receiver for four
 * actions (progress, complete, storage prompt, error prompt) and onPause unregisters it, so
 * progress applies only while the activity is in front. Storage and error prompts appear as dialog
 * fragments whose buttons call back into the activity to restart the service or finish it. On
 * completion the activity may offer to restore user data from a backup before opening the search
 * screen. The fields currentDialog, backup and backupFile are shared with the nested dialogs and
 * static builders, so they must be set before those dialogs are built.
 */
package com.lannora.dictroid.ui;

import app.analytics.AnalyticsFacade;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import app.core.AppBase;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.FirstTimeInstallService;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.BackupSource;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.PermissionHelper;
import com.lannora.dictroid.util.StagingDir;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UserDataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * User-friendly activity for communicating first time install progress.
 */
public class FirstTimeInstallActivity extends AppCompatActivity {

	private static final String TAG = "FirstTimeInstallActivity";

	/**
	 * Manually retry install after error
	 */
	public static class ErrorDialog extends DialogFragment {

		/**
		 * Assigned in onCreateDialog as well as onActivityCreated, because the builder and the
		 * button callbacks need the host activity when the dialog is built.
		 */
		private FirstTimeInstallActivity activity;

		@Override
		public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			this.activity= (FirstTimeInstallActivity) getActivity();
			// Non-cancelable, so back presses or outside touches cannot close the dialog; the user
			// must pick retry or cancel.
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			try {
				this.activity= (FirstTimeInstallActivity) getActivity();
				final Bundle arguments= getArguments();
				final String message;
				// Chooses the message in order: no arguments gives the unknown-error text; a
				// positive errorResId wins; otherwise the serialized Throwable's message is used,
				// with a prefixed unknown-error text if it is null. The receiver passes errorResId
				// 0 when its intent lacks the extra, which falls through to the Throwable.
				if (arguments == null) {
					message= getString(R.string.unknown_error);
				} else {
					final int errorResId= arguments.getInt("errorResId");
					if (errorResId > 0) {
						message= getString(errorResId);
					} else {
						final Throwable error= (Throwable) arguments.getSerializable("error");
						message= error == null ? getString(R.string.error_prefix,
								getString(R.string.unknown_error)) : error.getMessage();
					}
				}
				final AlertDialog.Builder b= new AlertDialog.Builder(activity);
				b.setIcon(AppContext.getAppIconId(activity));
				b.setTitle(R.string.error_dialog_title);
				b.setMessage(message);
				b.setCancelable(false);
				// Retry starts the install service again and leaves the activity open to receive
				// its next broadcasts.
				b.setPositiveButton(getString(2131952369),
						(DialogInterface dialog, int which) -> onRetryClicked(dialog, which));
				b.setNegativeButton(getString(R.string.button_cancel),
						(DialogInterface dialog, int which) -> onErrorDismissed(dialog, which));
				// Stored on the activity so that onResume sees a dialog showing and does not poll
				// or restart the service behind it.
				this.activity.currentDialog = b.create();
				return this.activity.currentDialog;
			} catch (Exception e) {
				// Any failure is wrapped, including a ClassCastException when the host is not this
				// activity.
				throw new IllegalStateException("Unable to show error dialog", e);
			}
		}

		private void onRetryClicked(final DialogInterface dialog, final int which) {
			this.activity.startInstallService();
		}

		private void onErrorDismissed(final DialogInterface dialog, final int which) {
			this.activity.finish();
		}
	}

	/**
	 * Lets the user choose the storage destination for the install.
	 */
	public static class StorageTypeDialog extends DialogFragment {

		private FirstTimeInstallActivity activity;

		@Override
		public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			this.activity= (FirstTimeInstallActivity) getActivity();
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			try {
				this.activity= (FirstTimeInstallActivity) getActivity();
				final Bundle arguments= getArguments();

				// Missing arguments default to "not required" and 0 bytes. The receiver sends -1
				// when its extra is absent, and the message below shows that as "<unknown>".
				final boolean installRequired;
				if (arguments == null) {
					installRequired= false;
				} else {
					installRequired= arguments.getBoolean("installRequired");
				}

				final int installSpace;
				if (arguments == null) {
					installSpace= 0;
				} else {
					installSpace= arguments.getInt("installSpace");
				}

				final AlertDialog.Builder b= new AlertDialog.Builder(this.activity);

				b.setIcon(AppContext.getAppIconId(this.activity));
				b.setTitle(installRequired ? R.string.install_dialog_title_required : R.string.install_dialog_title);
				b.setCancelable(false);
				// This button finishes the activity and restarts the app at the search screen.
				b.setNeutralButton(2131952369,
						(DialogInterface dialog, int which) -> onInstallLaterClicked(dialog, which));
				// A required install offers only cancel, which just finishes. An optional one
				// offers install, which finishes and records via FirstTimeInstallService that
				// optional updates are ignored.
				if (installRequired) {
					b.setNegativeButton(getString(R.string.button_cancel),
							(DialogInterface dialog, int which) -> onCancelClicked(dialog, which));
				} else {
					b.setNegativeButton(R.string.install,
							(DialogInterface dialog, int which) -> onInstallClicked(dialog, which));
				}

				final StorageManager storageManager= StorageManager.getInstance(this.activity);
				final StagingDir internalStorage=
						storageManager.getDir(StorageManager.StoragePreference.INTERNAL_ONLY);
				final StagingDir externalStorage=
						storageManager.getDir(StorageManager.StoragePreference.EXTERNAL_ONLY);
				// The list of locations is offered only when a location is missing or the two
				// report different free space. Otherwise a plain message is shown and internal
				// storage is recorded as preferred; the service is not started from that branch.
				if (internalStorage == null || externalStorage == null ||
						internalStorage.getFreeSpace() != externalStorage.getFreeSpace()) {
					final View body=
							LayoutInflater.from(this.activity).inflate(R.layout.scroll_list_view, null);
					final TextView message= body.findViewById(android.R.id.message);
					// A negative installSpace is shown as "<unknown>"; 0 is formatted as a zero
					// size.
					message.setText(getString(R.string.install_num_bytes, installSpace < 0 ? "<unknown>" :
							Formatter.formatShortFileSize(this.activity, installSpace)));

					// List order is significant: onStorageLocationSelected maps position 0 to
					// internal and any other position to external.
					final List<String> storageDirPrintList= new ArrayList<>();
					storageDirPrintList.add("Internal (" + storageSizeLabel(internalStorage) + ")");
					storageDirPrintList.add("External (" + storageSizeLabel(externalStorage) + ")");
					final ListView dirList= body.findViewById(android.R.id.list);

					final ListAdapter dirListAdapter=
							new ArrayAdapter<>(this.activity, android.R.layout.simple_list_item_1, storageDirPrintList);
					dirList.setAdapter(dirListAdapter);
					dirList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long l) ->
							onStorageLocationSelected(storageManager, parent, view, position, l));

					b.setView(body);
				} else {
					b.setMessage("Storage available: " + Formatter.formatShortFileSize(this.activity,
							internalStorage.getFreeSpace()) + "\n" +
							"Storage required: " + Formatter.formatShortFileSize(this.activity, installSpace));
					StorageManager.setPreferredStorageType(StorageManager.StorageType.INTERNAL,
							AppPreferences.getInstance(this.activity));
				}

				this.activity.currentDialog= b.create();
				return this.activity.currentDialog;
			} catch (Exception e) {
				throw new IllegalStateException("Unable to show storage type dialog", e);
			}
		}

		@NonNull
		private String storageSizeLabel(@Nullable final StagingDir dir) {
			return (dir == null ? getString(R.string.unknown) :
					getString(R.string.storage_space_free,
							Formatter.formatShortFileSize(this.activity, dir.getFreeSpace())));
		}

		private void onInstallLaterClicked(final DialogInterface dialog, final int which) {
			this.activity.finish();
			AppUtils.restartAppTo(SearchActivity.class, this.activity);
		}

		private void onCancelClicked(final DialogInterface dialog, final int which) {
			this.activity.finish();
		}

		private void onInstallClicked(final DialogInterface dialog, final int which) {
			this.activity.finish();
			FirstTimeInstallService.setIgnoreOptionalUpdates(AppPreferences.getInstance(this.activity));
		}

		private void onStorageLocationSelected(final StorageManager storageManager, final AdapterView<?> parent,
											   final View view, final int position, final long l) {
			// Only a writable location is saved and acted on. The service starts, and cancelling
			// currentDialog closes this dialog. Otherwise a toast appears and the dialog stays
			// open so the user can pick the other location.
			final StorageManager.StorageType storageType=
					(position == 0 ? StorageManager.StorageType.INTERNAL : StorageManager.StorageType.EXTERNAL);
			if (storageManager.isWritable(storageType.getLocation())) {
				StorageManager.setPreferredStorageType(storageType, AppPreferences.getInstance(this.activity));
				this.activity.startInstallService();
				if (this.activity.currentDialog != null) {
					this.activity.currentDialog.cancel();
				}
			} else {
				Toaster.showResToast(this.activity, R.string.cannot_write);
			}
		}
	}

	/**
	 * Offers to restore user data from a backup found after the install.
	 */
	public static class RestoreDataDialog extends DialogFragment {

		@Override
		public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// Reads the activity's backup, which maybeShowRestorePrompt sets before showing this
			// dialog. A null backup means only an unreadable backup file was found, so the
			// permission-request dialog is built instead.
			final FirstTimeInstallActivity activity= (FirstTimeInstallActivity) getActivity();
			if (activity == null) {
				throw new IllegalStateException("activity null");
			}
			BackupSource backup= null;
			try {
				backup= activity.backup;
				if (backup == null) {
					return buildBackupFoundDialog(activity.backupFile, activity);
				}
				return buildRestoreConfirmDialog(backup, activity);
			} catch (Exception e) {
				// On failure the error is reported with the backup's description, the user is sent
				// to search and the activity finishes. The base dialog is returned so this method
				// still yields a Dialog.
				AnalyticsFacade.errorBuilder("restoreUserDataDialog", e).put("backup",
						(backup == null ? null : backup.toString())).send();
				AppUtils.startActivityClass(SearchActivity.class, activity);
				activity.finish();
			}
			return super.onCreateDialog(savedInstanceState);
		}
	}

	/**
	 * Holds the most recently built dialog. onResume checks whether it is showing, storage
	 * selection cancels it, and onRequestPermissionsResult dismisses it.
	 */
	private Dialog currentDialog;

	private CircularProgressBar progressBar;

	/**
	 * Reset to false in onResume and set by any broadcast. The delayed recheck only acts if
	 * nothing arrived within a second.
	 */
	private boolean receivedBroadcast = false;

	/**
	 * Stops onResume from starting the service a second time. Direct calls to startInstallService
	 * still start it.
	 */
	private boolean serviceTriggered = false;

	/**
	 * Progress broadcasts are ignored while false, between onPause and the next onResume.
	 */
	private boolean resumed = false;

	/**
	 * Guards the completion path against running twice, for example after a real COMPLETE
	 * broadcast and a synthetic one from recheckInstallStatus.
	 */
	private boolean installComplete = false;

	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {

		// Starts at -1 so that a first progress value of 0 is accepted.
		private int lastProgress = -1;

		private void openSearchAndFinish() {
			AppUtils.startActivityClass(SearchActivity.class, FirstTimeInstallActivity.this);
			finish();
			// The fade transition is set after finish so it applies to leaving this screen.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				// Set for every delivery, including the synthetic COMPLETE that
				// recheckInstallStatus passes in directly.
				receivedBroadcast = true;
				final String action = intent.getAction();
				if ("com.brisavik.action.PROGRESS".equals(action)) {
					if (resumed) {
						final int max = intent.getIntExtra("progressMax", -1);
						final int progress = intent.getIntExtra("progressValue", -1);
						// A missing or negative max leaves the bar's current maximum in place.
						if (max >= 0) {
							progressBar.setMax(max);
						}
						// The bar never moves backwards: with lastProgress 40, a value of 35 is
						// logged and dropped, while 40 again is accepted.
						if (progress < lastProgress) {
							FileLog.debug(TAG, "rejecting lower progress: " + progress);
						} else {
							// Clamped to the bar's maximum, so 120 with max 100 shows 100.
							// lastProgress keeps the unclamped value.
							progressBar.setProgressWithAnimation(Math.min(progress, progressBar.getMax()));
							lastProgress = progress;
						}
					}
				} else {
					FileLog.info(TAG, action);
					if ("com.brisavik.action.COMPLETE".equals(action)) {
						if (installComplete) {
							FileLog.warning(TAG, "already received COMPLETED even (probably via" +
									" onResume) so ignoring");
							return;
						} else {
							installComplete = true;
						}
						// When the restore prompt takes over (a dialog is shown or an auto-restore
						// is launched), it handles navigation, so search is opened here only when
						// it returns false.
						if (!maybeShowRestorePrompt()) {
							final Runnable runnable = () -> openSearchAndFinish();
							final int max = progressBar.getMax();
							if (max > 0) {
								// Logging only, for example progress 45 with max 90 logs 50%.
								final float progress = progressBar.getProgress() * 100f;
								FileLog.debug(TAG, "install complete with progress at: " + ((int) (progress / ((float) max))) + "% (" + (int) (((float) lastProgress) * 100f / max) + "%)");
							}
							// With max 1000, progress 985 is below 990, so the bar animates to the
							// end for 500 ms and search opens after the same delay. Progress 995
							// opens search at once. With max 0 the test is 0 < 0, so search opens
							// at once.
							if (progressBar.getProgress() < (max * 0.99f)) {
								FileLog.debug(TAG, "animating to end");
								lastProgress = max;
								progressBar.animateProgress(lastProgress, 500L);
								AppUtils.getMainHandler().postDelayed(runnable, 500L);
							} else {
								FileLog.debug(TAG, "no need to animate to the end, because already (almost) there");
								runnable.run();
							}
						}
					} else if ("com.brisavik.action.STORAGE_PROMPT".equals(action)) {
						final boolean installRequired= intent.getBooleanExtra("installRequired", false);
						final int installSpace= intent.getIntExtra("installSpace", -1);
						// Any fragment tagged "dialog" is removed first so only one such dialog is
						// up; the restore prompt uses the same tag.
						final FragmentTransaction ft= getSupportFragmentManager().beginTransaction();
						final Fragment prev= getSupportFragmentManager().findFragmentByTag("dialog");
						if (prev != null) {
							ft.remove(prev);
						}
						ft.addToBackStack(null);
						final StorageTypeDialog storageTypeDialog= new StorageTypeDialog();
						final Bundle args= new Bundle();
						args.putBoolean("installRequired", installRequired);
						args.putInt("installSpace", installSpace);
						storageTypeDialog.setArguments(args);
						storageTypeDialog.show(ft, "dialog");
					} else if ("com.brisavik.action.ERROR_PROMPT".equals(action)) {
						final Throwable error= (Throwable) intent.getSerializableExtra("error");
						// Defaults to 0 so that ErrorDialog falls back to the Throwable's message.
						final int errorResId= intent.getIntExtra("errorResId", 0);
						final FragmentTransaction ft= getSupportFragmentManager().beginTransaction();
						final Fragment prev= getSupportFragmentManager().findFragmentByTag("errorDialog");
						if (prev != null) {
							ft.remove(prev);
						}
						ft.addToBackStack(null);
						final ErrorDialog errorDialog= new ErrorDialog();
						final Bundle args= new Bundle();
						args.putSerializable("error", error);
						args.putInt("errorResId", errorResId);
						errorDialog.setArguments(args);
						errorDialog.show(ft, "errorDialog");
					}
				}
			} catch (Exception e) {
				// Exceptions are logged and not rethrown, so a failure while handling one
				// broadcast does not take the activity down.
				AnalyticsFacade.logException("FirstTimeInstallOnReceive", e);
			}
		}
	};

	/**
	 * Set by maybeShowRestorePrompt and onRequestPermissionsResult, and read by RestoreDataDialog
	 * to choose which dialog to build.
	 */
	private BackupSource backup= null;
	/**
	 * A backup file that was found but could not be read as a backup; used only for the size shown
	 * in the permission dialog.
	 */
	private File backupFile = null;

	/**
	 * Asks the user whether to restore the given backup.
	 */
	private static Dialog buildRestoreConfirmDialog(@NonNull final BackupSource backup, @NonNull final FirstTimeInstallActivity activity) {
		final AppPreferences appPrefs= AppPreferences.getInstance(activity);
		final AlertDialog.Builder b= new AlertDialog.Builder(activity);
		b.setIcon(AppContext.getAppIconId(activity));
		b.setTitle(R.string.restore_dialog_title);
		final CharSequence backupDesc= backup.describeBackup(activity);
		// The resource is formatted with a literal "%s" so the placeholder survives. It is then
		// swapped in the span builder for the description, which keeps any styling the description
		// carries.
		final String msgFormat = activity.getString(R.string.restore_dialog_message_format, "%s");
		final SpannableStringBuilder msg= new SpannableStringBuilder(msgFormat);
		final int index= msgFormat.indexOf("%s");
		msg.replace(index, index + 2, backupDesc);
		b.setMessage(msg);

		// Both answers clear the ask-to-restore preference, so later maybeShowRestorePrompt calls
		// return false early. Dismissing without answering leaves it set.
		b.setNegativeButton(R.string.button_no,
				(DialogInterface dialog, int which) -> declineRestore(appPrefs, activity, dialog, which));
		b.setPositiveButton(R.string.restore_it_question_mark,
				(DialogInterface dialog, int which) -> confirmRestore(appPrefs, backup, activity, dialog, which));
		// Any dismissal sends the user to search and finishes the activity.
		b.setOnDismissListener((DialogInterface dialog) -> dismissRestoreDialog(activity, dialog));
		activity.currentDialog= b.create();
		return activity.currentDialog;
	}

	/**
	 * Tells the user that a backup exists which can't be read without storage permission, and offers to request it.
	 */
	private static Dialog buildBackupFoundDialog(@Nullable final File backupFile, @NonNull final FirstTimeInstallActivity activity) {
		// A null file is treated as size -1 and shown as "<unknown>".
		final long backupFileSize = (backupFile == null ? -1 : backupFile.length());
		final String backupFileSizeStr = (backupFileSize < 0 ? "<unknown>" : Formatter.formatShortFileSize(activity, backupFileSize));
		final AlertDialog.Builder b= new AlertDialog.Builder(activity);
		b.setIcon(AppContext.getAppIconId(activity));
		b.setTitle(R.string.restore_dialog_title);
		b.setMessage("There appears to be a Hanping backup (size: " + backupFileSizeStr + ") on your device. If you " +
				"would like to try to restore from it, please grant Storage permission to Hanping.");

		// Both exit and dismissal go to search and finish the activity.
		b.setNegativeButton(R.string.exit,
				(DialogInterface dialog, int which) -> exitToSearch(activity, dialog, which));
		b.setPositiveButton(R.string.request_storage_permission,
				(DialogInterface dialog, int which) -> requestStoragePermission(activity, dialog, which));
		b.setOnDismissListener((DialogInterface dialog) -> exitToSearchOnDismiss(activity, dialog));
		activity.currentDialog= b.create();
		return activity.currentDialog;
	}

	private static void exitToSearch(@NonNull final FirstTimeInstallActivity activity, final DialogInterface dialog, final int which) {
		AppUtils.startActivityClass(SearchActivity.class, activity);
		activity.finish();
	}

	private static void requestStoragePermission(@NonNull final FirstTimeInstallActivity activity, final DialogInterface dialog, final int which) {
		// When the permission request returns, we let the user choose if they want to restore
		PermissionHelper.requestPermissionsDirectly(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100, activity);
	}

	private static void exitToSearchOnDismiss(@NonNull final FirstTimeInstallActivity activity, final DialogInterface dialog) {
		AppUtils.startActivityClass(SearchActivity.class, activity);
		activity.finish();
	}

	private static void declineRestore(@NonNull final AppPreferences appPrefs, @NonNull final FirstTimeInstallActivity activity,
									   final DialogInterface dialog, final int which) {
		BackupSource.setOkayToAskUserToRestore(false, appPrefs);
		AppUtils.startActivityClass(SearchActivity.class, activity);
		activity.finish();
	}

	private static void confirmRestore(@NonNull final AppPreferences appPrefs, @NonNull final BackupSource backup,
									   @NonNull final FirstTimeInstallActivity activity, final DialogInterface dialog, final int which) {
		BackupSource.setOkayToAskUserToRestore(false, appPrefs);
		backup.restoreAndLaunch(SearchActivity.class, activity);
		activity.finish();
	}

	private static void dismissRestoreDialog(@NonNull final FirstTimeInstallActivity activity, final DialogInterface dialog) {
		AppUtils.startActivityClass(SearchActivity.class, activity);
		activity.finish();
	}

	@Nullable
	private BackupSource findBackup(final boolean emptyBackupOkay) {
		final BackupSource defaultBackup= BackupSource.getLocalBackup(false, this);
		if (defaultBackup != null) {
			FileLog.debug(TAG, "backup length: " + defaultBackup.getSizeBytes());
			if (emptyBackupOkay || defaultBackup.getManifest().getVocabCount() > 0) {
				FileLog.info(TAG, "Found standard backup: " + defaultBackup);
				return defaultBackup;
			}
		}
		if (Language.forPackage(this) == Language.CMN && AppEdition.fromContext(this) == AppEdition
				.HANPING_CHINESE_DICT_PRO) {
			// look for user data held by the LITE edition
			final BackupSource dictroidBackup;
			dictroidBackup= UserDataProvider.restoreBackup(AppEdition.HANPING_CHINESE_DICT_LITE, this);
			if (dictroidBackup != null && (emptyBackupOkay || dictroidBackup.getManifest().getVocabCount() > 0)) {
				FileLog.info(TAG, "Found user data from other app");
				return dictroidBackup;
			}
		}
		return null;
	}

	/**
	 * Runs one second after onResume, and only if no broadcast arrived in that time. AppBase fills
	 * the map; an empty map means nothing is left to install, and a synthetic COMPLETE is passed
	 * through the receiver so the normal completion path runs.
	 */
	private void recheckInstallStatus() {
		if (!receivedBroadcast) {
			FileLog.info(TAG, "recalculating pluginsToInstall");
			final Map pluginsToInstall= new LinkedHashMap<>();
			AppBase.getInstance().applyOptions(pluginsToInstall);
			if (pluginsToInstall.isEmpty()) {
				FileLog.debug(TAG, "looks like the install finished while we were away");
				final Intent completedIntent = new Intent("com.brisavik.action.COMPLETE");
				progressReceiver.onReceive(this, completedIntent);
			}
		}
	}

	private void startInstallServiceIfNeeded() {
		// When the service can replay its last broadcast, the receiver catches up from that and no
		// new start is needed.
		if (!FirstTimeInstallService.resendLastBroadcast(this)) {
			startInstallService();
		}
	}

	/**
	 * Returns true when it has taken over navigation (a dialog is shown or an auto-restore
	 * launched), and false when the caller should open search. The checks run in order: LITE
	 * edition, ask-to-restore preference, then existing user data with a positive count.
	 */
	private boolean maybeShowRestorePrompt() {
		if (AppEdition.HANPING_CHINESE_DICT_LITE.matches(this)) {
			return false;
		}
		final AppPreferences appPrefs= AppPreferences.getInstance(this);
		if (!BackupSource.isOkayToAskUserToRestore(appPrefs)) {
			return false;
		}
		final Pair<Long, Integer> lastUserData= BackupSource.getLastUserDataInfo(appPrefs);
		if (lastUserData != null && lastUserData.second > 0) {
			// user data is already set up
			return false;
		}
		try {
			// Failures are logged so a broken backup only suppresses the prompt instead of ending
			// the completion path.
			backup= findBackup(false);
		} catch (Exception e) {
			AnalyticsFacade.logException("findBackup", e);
		}
		// With no readable backup, it looks for a raw backup file. If the file exists and read
		// permission is not denied, there is nothing more to try. If permission is missing and the
		// file is at most 2048 bytes, no prompt is shown. Otherwise it falls through with backup
		// still null, so RestoreDataDialog offers the permission request.
		if (backup == null) {
			final StorageManager storageManager = StorageManager.getInstance(this);
			backupFile= storageManager.findBackupFile(false);
			if (backupFile != null && backupFile.exists()) {
				final long backupFileSize = backupFile.length();
				FileLog.debug(TAG, "backup file exists but unable to read it: " + backupFile + " canRead=" + backupFile.canRead() + ", length=" + backupFileSize);
				final boolean success = PermissionHelper.checkPermissionState(android.Manifest.permission.READ_EXTERNAL_STORAGE, this) != PackageManager.PERMISSION_DENIED;
				if (success) {
					FileLog.warning(TAG, "READ_EXTERNAL_STORAGE granted");
					return false;
				}
				FileLog.debug(TAG, "READ_EXTERNAL_STORAGE not granted");
				FileLog.info(TAG, "User data backup available but insufficient permission to read");
				if (backupFileSize >= 0 && backupFileSize <= 2048) {
					FileLog.info(TAG, "not informing user of unreachable backup because too small");
					return false;
				}
			} else {
				FileLog.info(TAG, "No user data to restore from");
				return false;
			}
		}
		final long previousVersion= AppPreferences.getInstance(this).getPreviousVersionCode();
		// Silent restore needs a readable backup and a positive previous version code. A previous
		// version of 0 skips this and shows the dialog.
		if (backup != null && previousVersion > 0 && previousVersion < 900308000) {
			// users upgrading from pre-3.8 are restored silently
			FileLog.info(TAG, "Auto-restoring user data from pre3.8 version: " + previousVersion);
			backup.restoreAndLaunch(SearchActivity.class, this);
			finish();
			return true;
		}
		final FragmentTransaction ft= getSupportFragmentManager().beginTransaction();
		final Fragment prev= getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		final DialogFragment dialogFragment= new RestoreDataDialog();
		dialogFragment.show(ft, "dialog");
		return true;
	}

	/**
	 * Starts {@link FirstTimeInstallService}
	 */
	private void startInstallService() {
		// The flag only affects logging here; every call starts the service.
		if (serviceTriggered) {
			FileLog.info(TAG, "already triggered service. Triggering again anyway");
		} else {
			serviceTriggered = true;
		}

		final Intent installIntent = new Intent(this, FirstTimeInstallService.class);
		try {
			// startService throws IllegalStateException when the platform refuses a background
			// service start. The retry starts it as a foreground service, and the "foreground"
			// extra tells the service so.
			startService(installIntent);
		} catch (IllegalStateException e) {
			// background start not allowed, so start it as a foreground service instead
			AnalyticsFacade.logLegacyError("startFirstTimeInstallService");
			installIntent.putExtra("foreground", true);
			ContextCompat.startForegroundService(this, installIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Returning false shows no options menu on this screen.
		return false;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_time_install);
		progressBar = findViewById(R.id.circularProgressBar);
		final ImageView app_icon = findViewById(android.R.id.icon);
		app_icon.setImageResource(AppEdition.getIconResIdOrDefault(this));
		// Before API 26 the icon gets 24 dp of padding on every side.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			final int padding = com.lannora.dictroid.util.BitmapFiles.dpToPx(24, this);
			app_icon.setPadding(padding, padding, padding, padding);
		}
		final TextView title = findViewById(android.R.id.text1);
		final Intent intent = getIntent();
		// The launching intent can switch the title to the updating text; otherwise the layout's
		// title stays.
		if (intent.getBooleanExtra("com.brisavik.extra.UPDATING", false)) {
			title.setText(R.string.updating_hanping_chinese);
		}
	}

	@Override
	public void onPause() {
		try {
			// Unregistering once removes the receiver from all four filters registered in
			// onResume.
			unregisterReceiver(progressReceiver);
		} catch (final IllegalArgumentException e) {
			// the receiver was not registered
			AnalyticsFacade.logLegacyError("unregisterReceiver");
		}
		// Cleared so that progress broadcasts arriving after this point are ignored.
		resumed = false;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Closes the permission dialog before acting on the result.
		currentDialog.dismiss();
		// Only request code 100 with a first result of granted counts. An empty grantResults, as
		// when the request is interrupted, is treated as not granted. The backup is searched with
		// emptyBackupOkay true so that an empty backup gets its own message instead of the "not
		// valid" one.
		if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// the user granted us permission to read from external storage. Now see if we can [re]discover the backup
			backup= findBackup(true);
			FileLog.debug(TAG, "backup: " + backup);
			if (backup != null && backup.getVocabCount() > 0) {
				currentDialog= buildRestoreConfirmDialog(backup, this);
				currentDialog.show();
				return;
			} else if (backup == null) {
				Toaster.showToast(this, "Sorry, it looks like the backup is not valid");
			} else {
				Toaster.showToast(this, "The backup is empty so not restoring");
			}
		}
		// permission not granted, or no usable backup
		AppUtils.startActivityClass(SearchActivity.class, this);
		finish();
	}

	/**
	 * Registers for this app's own broadcasts only, as ContextCompat.registerReceiver does with
	 * RECEIVER_NOT_EXPORTED (the served androidx core predates it): the flag is taken from API 26
	 * on and required from API 33 on.
	 */
	private void registerNotExported(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The same receiver is registered under four single-action filters, and the onPause
		// unregister removes all of them.
		final IntentFilter progressFilter = new IntentFilter("com.brisavik.action.PROGRESS");
		registerNotExported(progressReceiver, progressFilter);

		final IntentFilter completeFilter = new IntentFilter("com.brisavik.action.COMPLETE");
		registerNotExported(progressReceiver, completeFilter);

		final IntentFilter storagePromptFilter = new IntentFilter("com.brisavik.action.STORAGE_PROMPT");
		registerNotExported(progressReceiver, storagePromptFilter);

		final IntentFilter errorPromptFilter = new IntentFilter("com.brisavik.action.ERROR_PROMPT");
		registerNotExported(progressReceiver, errorPromptFilter);

		// Set only after registration, so progress handling starts together with the receiver.
		resumed = true;

		// Three cases: a dialog is showing, so wait for the user; the install already completed,
		// so do nothing; otherwise reset receivedBroadcast, schedule the one-second recheck, and
		// start or resync the service unless it was already started.
		if (currentDialog != null && currentDialog.isShowing()) {
			FileLog.debug(TAG, "waiting for dialog response");
		} else if (installComplete) {
			FileLog.debug(TAG, "looks like the install finished while we were away (but the activity still has something to do)");
		} else {
			receivedBroadcast = false;
			AppUtils.getMainHandler().postDelayed(() -> { recheckInstallStatus(); }, 1000);
			if (!serviceTriggered) {
				startInstallServiceIfNeeded();
			}
		}
	}
}
