/*
 * Shows a list of backup and restore actions and runs the one the user taps. refresh() reads the
 * local backup into the backup field, rebuilds the rows with buildItems() and installs a new
 * BackupListAdapter. The click handlers find the tapped row in items by its position and call its
 * onClick or onLongClick. Choosing a backup location or a file to import opens a system picker,
 * and onActivityResult handles the result using request codes 3 and 2. An imported backup waits in
 * pendingRestore until onResumeFragments, then goes through restoreOrConfirm, which may ask for
 * confirmation before restoreAndLaunch opens SearchActivity.
 */
package com.lannora.dictroid.ui;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import com.lannora.dictroid.util.DocumentInfo;
import app.menu.ListItem;
import app.menu.SummaryItem;
import app.menu.TextItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.BackupSource;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.PermissionHelper;
import com.lannora.dictroid.util.PermissionNotGrantedException;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UserPreferences;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("Convert2Lambda")
public class BackupRestoreActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

  private static final String TAG = BackupRestoreActivity.class.getSimpleName();

  /**
   * The adapter on this list is replaced on every refresh(), not updated in place.
   */
  private ListView listView;

  /**
   * Rows in display order, replaced by refresh(). The adapter and both click handlers index this
   * list by list position, so it must hold exactly the rows the adapter shows.
   */
  private List items;

  /**
   * Backup read from an import result; it is restored once the activity is resumed.
   */
  private BackupSource pendingRestore = null;

  /**
   * The local backup
   */
  private BackupSource backup = null;

  /**
   * Static, so one flag is shared by every instance for the life of the process. Only
   * showLocationSnackbar sets it and nothing here resets it, so the snackbar is offered at most
   * once per process.
   */
  private static boolean snackbarShown = false;

  /**
   * Assigned in onCreate before the first refresh(). refresh() calls resetLocations on it, so it
   * must not be null by then.
   */
  private StorageManager prefs;

  /**
   * Describes the backup location selected by the user.
   *
   * @return the pair, or null if no location specified
   */
  @Nullable
  private Pair getBackupLocation() {
    // A null URI means the user never picked a location; callers then show "<not specified>" or a
    // "not yet set" toast.
    final Uri uri = UserPreferences.getInstance(this).getBackupDirUri();
    if (uri == null) {
      return null;
    }

    return describeLocation(uri, this);
  }

  /**
   * Returns a pair of (label, problem text), where the problem is null only when the location is
   * writable. It returns null when there is no usable location, and in that case it also clears
   * the stored preference and shows a toast, so every call to it can have side effects.
   */
  @Nullable
  private static Pair describeLocation(Uri uri, Context ctx) {
    final String displayName, label;
    final boolean writable, readable;
    // "file" URIs are checked through java.io.File. Any other scheme, such as a document tree URI
    // from the picker, is checked through DocumentInfo.
    if ("file".equals(uri.getScheme())) {
      final File backupDir = FileUtils.uriToFile(uri);
      if (backupDir == null) {
        displayName = null;
        label = null;
        writable = false;
        readable = false;
      } else {
        displayName = backupDir.getName();
        if (backupDir.exists()) {
          // The second part of the split path is used as the label. If the path cannot be split,
          // the directory name is used instead.
          final Pair dirData = FileUtils.splitExternalStoragePath(backupDir.getAbsolutePath());
          label = dirData == null ? backupDir.getName() : (String) dirData.second;
          readable = backupDir.canRead();
          writable = backupDir.canWrite();
        } else {
          label = null;
          readable = false;
          writable = false;
        }
      }
    } else {
      final DocumentInfo doc = DocumentInfo.fromUri(ctx, uri);
      displayName = doc.getName();
      if (doc.isAccessible()) {
        // If the tree URI cannot be split, the label falls back to the document name and then to
        // the URI's last path segment.
        final Pair labelRes = FileUtils.splitTreeUri(uri, ctx);
        if (labelRes == null) {
          final String name = doc.getName();
          label = name != null ? name : uri.getLastPathSegment();
        } else if (AppLog.isDebugEnabled(ctx)) {
          // with debugging on, the first part is shown on its own line
          label = (String) labelRes.first + "\n" + (String) labelRes.second;
        } else {
          label = (String) labelRes.second;
        }
        readable = doc.canRead();
        writable = doc.canWrite();
      } else {
        label = null;
        readable = false;
        writable = false;
      }
    }

    // A non-null label means the location exists and could be reached. For example, a readable but
    // not writable directory gives (label, "exists but read-only").
    if (label != null) {
      // A blank label is shown as the "unknown" string in angle brackets, so the row never appears
      // empty.
      final String labelToDisplay = TextHelper.isBlank(label)
          ? '<' + ctx.getString(R.string.unknown) + '>' : label;
      if (writable) {
        return Pair.create(labelToDisplay, null);
      }
      if (readable) {
        return Pair.create(labelToDisplay, "exists but read-only");
      }
      return Pair.create(labelToDisplay, "exists but cannot read");
    } else {
      // The location could not be reached. If permission for it is still persisted, it is kept and
      // reported as unavailable. For a file URI that uriToFile could not convert, displayName is
      // null here.
      if (PermissionHelper.hasPersistedUriPermission(uri, ctx.getContentResolver())) {
        AppLog.debug(TAG, "backups uri is persisted but does not exist");
        return Pair.create(displayName, "specified but unavailable");
      } else {
        // Without a persisted permission the location can never be reopened, so the preference is
        // cleared and callers get null.
        AppLog.info(TAG, "Clearing backup location pref, because not persisted: " + uri);
        Toaster.showToast(ctx, "Backup location no longer available (so unset)");
        final UserPreferences prefs = UserPreferences.getInstance(ctx);
        prefs.setBackupDirUri(null, ctx.getContentResolver());
        return null;
      }
    }
  }

  /**
   * Builds the row for the backup location. getSummary calls getBackupLocation each time it runs,
   * so showing this row can itself clear a location that is no longer available.
   */
  private SummaryItem createLocationItem(final LayoutInflater inflater) {
      return new SummaryItem(inflater) {

          @Override
          public boolean isClickable() {
              return true;
          }

          @Override
          @Nullable
          public CharSequence getSummary() {
              final Pair locationDesc = getBackupLocation();
              if (locationDesc == null) {
                  return "<not specified>";
              }
              final String firstString = TextHelper.toStringSafe((CharSequence) locationDesc.first);
              final String text;
              // For example, ("Backups", "exists but read-only") is shown as "Backups (exists but
              // read-only)". A blank second part shows the label alone.
              if (!TextHelper.isBlank((String) locationDesc.second)) {
                  text = firstString + " (" + locationDesc.second + ')';
              } else {
                  text = firstString;
              }
              return text;
          }

          @Override
          public CharSequence getTitle() {
              return getString(R.string.backup_store_location);
          }

          @Override
          public void onClick(final View view) {
            if (hasStoragePermission()) {
              AppLog.debug(TAG,
                  "persisted uris: " + getContentResolver().getPersistedUriPermissions());
              // Request code 3 sends the picked tree URI to the case in onActivityResult that
              // stores it as the backup location.
              showLocationPicker(3, BackupRestoreActivity.this);
            }
          }

          @Override
          public void onLongClick(final View view) {
              final String title;
              // Long-clicking only does something when a location is set. The confirm dialog
              // clears it and then refreshes the list so the summary updates.
              if (UserPreferences.getInstance(BackupRestoreActivity.this).getBackupDirUri() != null) {
                  title = "Are you sure you want to unset the backup location?";

                  final AlertDialog.Builder builder = new AlertDialog.Builder(BackupRestoreActivity.this);
                  builder.setMessage(title);
                  final DialogInterface.OnClickListener listener = (dialog, whichButton) -> {
                      final UserPreferences prefs1 = UserPreferences
                          .getInstance(BackupRestoreActivity.this);
                      prefs1.setBackupDirUri(null, getContentResolver());
                      Toaster.showToast(BackupRestoreActivity.this,
                          "Backups location no longer specified");
                      refresh();
                  };
                  builder.setPositiveButton("Unset", listener);
                  builder.setNegativeButton(android.R.string.cancel, null);
                  builder.show();
              }
          }
      };
  }

  /**
   * Builds a help row whose tap opens a fixed web page through AppUtils.openUri.
   */
  private SummaryItem createForumItem(final LayoutInflater inflater) {
      return new SummaryItem(inflater) {

          @Override
          public boolean isClickable() {
              return true;
          }

          @Override
          @Nullable
          public CharSequence getSummary() {
              return "Tap to view forum post";
          }

          @Override
          public CharSequence getTitle() {
              return "How to auto-backup to Google Drive";
          }

          @Override
          public void onClick(final View view) {
              AppUtils.openUri(
                  Uri.parse("https://app-forum.example/cloudbackup"),
                  BackupRestoreActivity.this);
          }
      };
  }

  /**
   * buildItems only adds this row when a local backup exists. onClick still checks the field,
   * because a later refresh can replace backup with null.
   */
  private SummaryItem createRestoreItem(final LayoutInflater inflater) {
      return new SummaryItem(inflater) {

          @Override
          public boolean isClickable() {
              return true;
          }

          @Override
          @Nullable
          public CharSequence getSummary() {
              return null;
          }

          @Override
          public CharSequence getTitle() {
              return getString(R.string.backup_share);
          }

          @Override
          public void onClick(final View view) {
            if (backup == null) {
              Toaster.showResToast(BackupRestoreActivity.this, R.string.no_backup_currently);
            } else {
              backup.shareBackup(BackupRestoreActivity.this);
            }
          }

          @Override
          public void onLongClick(final View view) {
          }
      };
  }

  /**
   * Builds the import row. The picker it starts returns through request code 2 to
   * onActivityResult.
   */
  private SummaryItem createImportItem(final LayoutInflater inflater) {
      return new SummaryItem(inflater) {

          @Override
          public boolean isClickable() {
              return true;
          }

          @Override
          @Nullable
          public CharSequence getSummary() {
              return null;
          }

          @Override
          public CharSequence getTitle() {
              return getString(R.string.import_backup);
          }

          @Override
          public void onClick(final View view) {
            if (hasStoragePermission()) {
              FileUtils.startStorageAccess(2, BackupRestoreActivity.this);
            }
          }
      };
  }

  /**
   * @return the rows of the list, section headers included
   */
  private List buildItems() {
    // Rows are grouped under TextItem section headers, which the adapter reports as disabled.
    final LayoutInflater inflater = LayoutInflater.from(this);

    final List items = new ArrayList();

    items.add(new TextItem(R.string.activity_label, R.layout.submenu, inflater));
    items.add(createUserDataItem(inflater));
    items.add(createImportItem(inflater));


    items.add(new TextItem(R.string.local, R.layout.submenu, inflater));
    items.add(createBackupItem(inflater));
    // The share row is added only when a local backup exists when the list is built.
    if (BackupSource.getLocalBackup(true, this) != null) {
      items.add(createRestoreItem(inflater));
    }

    items.add(new TextItem(R.string.options, R.layout.submenu, inflater));
    items.add(createLocationItem(inflater));

    items.add(new TextItem(R.string.help, R.layout.submenu, inflater));
    items.add(createForumItem(inflater));

    return items;
  }

  /**
   * Title and summary are worked out once, when the row is created, and the row keeps those
   * values, so they change only on the next refresh(). There are three cases: the backup is up to
   * date, there is no backup, or an older backup can be restored.
   */
  private SummaryItem createBackupItem(final LayoutInflater inflater) {
    final CharSequence title;
    final CharSequence summary;
    final BackupSource.BackupStatus status = BackupSource.getBackupStatus(BackupRestoreActivity.this);
    if (status == BackupSource.BackupStatus.OK) {
      title = "Backup is up-to-date";
      final String desc = backup != null
          ? backup.describeLocal(false, BackupRestoreActivity.this) : null;
      if (desc != null) {
        // When the local description has exactly two lines, only the first is shown, and a blank
        // first line becomes the "unknown" text. Any other number of lines is shown as it is.
        final String[] plusLines = TextHelper.splitAndClean(desc, "\n");
        if (plusLines.length == 2) {
          summary = TextHelper.isBlank(plusLines[0]) ?
              ('<' + getString(R.string.unknown) + '>') : plusLines[0];
        } else {
          summary = desc;
        }
      } else {
        summary = null;
      }
    } else if (backup == null) {
      title = "No backup available";
      summary = null;
    } else {
      // The status is not OK but a backup exists, so the title shows "Latest: (description)" and
      // the summary offers a restore.
      final CharSequence description = backup.describeBackup(BackupRestoreActivity.this);
      title = formatLatestLabel(description);
      summary = getString(R.string.tap_to_restore);
    }

      return new SummaryItem(inflater) {

        @Override
        public boolean isClickable() {
          return true;
        }

        @Override
        public CharSequence getTitle() {
          return title;
        }

        @Override
        public CharSequence getSummary() {
          return summary;
        }

        @Override
        public void onClick(final View view) {
          if (hasStoragePermission()) {
            // restoreBackup ignores null, so tapping when there is no backup does nothing.
            restoreBackup(backup);
          }
        }

        @Override
        public void onLongClick(final View view) {
          // The path copied prefers the backup's own local description and otherwise uses the
          // display path of the chosen location URI. If neither exists, nothing is copied.
          final String backupPath;
          if (backup == null) {
            final Uri uri = UserPreferences.getInstance(BackupRestoreActivity.this).getBackupDirUri();
            backupPath = uri != null ? FileUtils.getUriDisplayPath(uri, true, BackupRestoreActivity.this)
                : null;
          } else {
            backupPath = backup.describeLocal(false, BackupRestoreActivity.this);
          }
          if (backupPath == null) {
            return;
          }
          if (AppUtils
              .copyToClipboard(backupPath, BackupRestoreActivity.this)) {
            Toaster.showToastWithDuration(BackupRestoreActivity.this, "Backup path copied to clipboard",
                0);
          }
        }
      };
  }

  /**
   * The message is filled with the backup's vocab count and the stored user-data count, which is
   * -1 when no user-data info is recorded. OK restores and opens SearchActivity, and Cancel has no
   * listener so it only dismisses the dialog.
   */
  private Dialog createRestoreDialog(final BackupSource backup) {
    final Pair lastUserDatOpt = BackupSource
        .getLastUserDataInfo(AppPreferences.getInstance(this));
    final int userDatPresentCount = lastUserDatOpt == null ? -1 : (Integer) lastUserDatOpt.second;

    final AlertDialog retVal = new AlertDialog.Builder(this).create();
    retVal.setIcon(AppContext.getAppIconId(this));
    retVal.setTitle(AppEdition.getShortName(this));

    retVal
        .setMessage(
            getString(R.string.danger_clear,
                backup.getVocabCount(),
                userDatPresentCount));

    retVal.setCancelable(true);

    final DialogInterface.OnClickListener okListener =
        (dialog, whichButton) -> openSearchAfterRestore(backup, dialog, whichButton);
    final DialogInterface.OnClickListener backupListener = null;

    retVal.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), okListener);
    retVal.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), backupListener);

    return retVal;
  }

  /**
   * Null means there is nothing to restore. The caller does not need to check for it.
   */
  private void restoreBackup(BackupSource backup) {
    if (backup == null) {
      return;
    }

    restoreOrConfirm(backup);
  }

  /**
   * Blank input gives "Latest: <no information>". Otherwise the value is wrapped in parentheses
   * after "Latest: ", and any spans in the value are kept because the text is built with a
   * SpannableStringBuilder.
   */
  @NonNull
  private static CharSequence formatLatestLabel(CharSequence value) {
    final SpannableStringBuilder builder = new SpannableStringBuilder("Latest: ");
    if (TextHelper.isBlank(value)) {
      return builder.append("<no information>");
    }
    return builder.append('(').append(value).append(')');
  }

  /**
   * Builds the row that backs up user data. Its title is read from the (time in ms, entry count)
   * pair stored in AppPreferences and is recomputed each time the row is drawn.
   */
  private SummaryItem createUserDataItem(final LayoutInflater inflater) {
      return new SummaryItem(inflater) {

          @Override
          public boolean isClickable() {
              return true;
          }

          @Override
          public CharSequence getSummary() {
            final BackupSource.BackupStatus status = BackupSource.getBackupStatus(BackupRestoreActivity.this);
            if (status == BackupSource.BackupStatus.OK) {
              return "User data is already backed-up";
            }
            return getString(R.string.tap_to_backup);
          }

          @Override
          public CharSequence getTitle() {
            final Context ctx = BackupRestoreActivity.this;
            final Pair infoOpt = BackupSource
                .getLastUserDataInfo(AppPreferences.getInstance(ctx));
            if (infoOpt == null) {
              return "There is currently no user data";
            }
            final long lastUserDataTimeMs = (Long) infoOpt.first;
            final int lastUserDataEntryCount = (Integer) infoOpt.second;
            final CharSequence desc = BackupSource.describeCountAndTime(ctx,
                lastUserDataEntryCount, lastUserDataTimeMs);
            return formatLatestLabel(desc);
          }

          @Override
          public void onClick(final View view) {
              // A backup only starts when a location is set and getBackupLocation reports no
              // problem. Otherwise a toast names the reason, using the problem text from
              // describeLocation.
              final Context ctx = view.getContext();
              final Pair locationDesc = getBackupLocation();
              if (locationDesc == null) {
                  Toaster.showToast(ctx, getString(R.string.backup_store_location) +
                      " not yet set");
              } else if (!TextHelper.isBlank((CharSequence) locationDesc.second)) {
                  Toaster.showToast(ctx, getString(R.string.backup_store_location) +
                      " has a problem: " + (String) locationDesc.second);
              } else {
                 // The Runnable passed to backupInBackground calls refresh() so the rows can show
                 // the new backup status.
                 BackupSource
                      .backupInBackground(BackupRestoreActivity.this, new Runnable() {
                          @Override
                          public void run() {
                              refresh();
                          }
                  });
              }
          }

          @Override
          public void onLongClick(final View view) {
          }
      };
  }


  /**
   * Restores straight away unless a FULL backup would replace more user data than it holds. For
   * example, a backup with 50 entries against 80 stored entries asks first, while 30 stored
   * entries, or a count of -1 for "no info", restores without asking.
   */
  private void restoreOrConfirm(final BackupSource backup) {
    final int fileKanjiCount = backup.getVocabCount();

    final Pair lastUserDataResult = BackupSource
        .getLastUserDataInfo(AppPreferences.getInstance(this));
    final int userDataVocabCount;
    if (lastUserDataResult == null) {
      userDataVocabCount = -1;
    } else {
      userDataVocabCount = (Integer) lastUserDataResult.second;
    }

    /*
     * Ask before a full restore replaces more user data than the backup holds
     */
    if (backup.getBackupType() == BackupSource.BackupManifest.BackupType.FULL
        && userDataVocabCount > 0
        && fileKanjiCount >= 0
        && userDataVocabCount > fileKanjiCount) {
      // Only the backup URI goes into the fragment, which reads the backup again in onCreateDialog
      // so it can be rebuilt from its arguments.
      final DialogFragment frag = RestoreDialogFragment
          .newInstance(backup.getUri());
      try {
        frag.show(getSupportFragmentManager(), "dialog");
      } catch (final IllegalStateException e) {
        AnalyticsFacade.logLegacyException("restoreHanpingUserDataAndRestartShowDialog", e);
      }
    } else {
      backup.restoreAndLaunch(SearchActivity.class, BackupRestoreActivity.this);
    }
  }

  /**
   * The dialog and button arguments are unused. Any call restores and launches SearchActivity.
   */
  private void openSearchAfterRestore(final BackupSource backup, final DialogInterface dialog,
      final int whichButton) {
    backup.restoreAndLaunch(SearchActivity.class, this);
  }

  /**
   * Static and configured only through its arguments, so the framework can recreate it on its own.
   */
  public static class RestoreDialogFragment extends DialogFragment {

    private static final String ARG_BACKUP_URI = "backupUri";

    public static RestoreDialogFragment newInstance(Uri uri) {
      final RestoreDialogFragment retVal = new RestoreDialogFragment();
      final Bundle args = new Bundle();
      args.putString(ARG_BACKUP_URI, uri.toString());
      retVal.setArguments(args);
      return retVal;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The cast assumes the fragment is shown by a BackupRestoreActivity, because it needs that
      // activity's createRestoreDialog.
      final BackupRestoreActivity activity = (BackupRestoreActivity) getActivity();
      final String uriStr = getArguments().getString(ARG_BACKUP_URI);
      if (uriStr == null) {
        throw new IllegalArgumentException("backupUri null");
      }
      final Uri backupUri = Uri.parse(uriStr);

      final BackupSource backup;
      try {
        // A missing permission is shown to the user as a toast. When the read fails or gives null,
        // this returns null instead of a dialog.
        backup = BackupSource.fromUri(backupUri, activity);
      } catch (PermissionNotGrantedException e) {
        Toaster.showToast(getActivity(), e.getMessage());
        return null;
      }
      if (backup == null) {
        return null;
      }

      return activity.createRestoreDialog(backup);
    }


  }

  /**
   * Public and static so other activities can use it with their own request code. It explains that
   * a file manager is needed and then opens the document tree picker.
   */
  public static void showLocationPicker(final int requestCode, final Activity activity) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(R.string.file_manager_required_msg);
    final DialogInterface.OnClickListener openDirListener = (dialog, whichButton) -> openDocumentTree(requestCode, activity, dialog,
        whichButton);
    builder.setPositiveButton(R.string.dialog_open_file_manager, openDirListener);
    builder.setCancelable(true);
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  private static void openDocumentTree(
      int requestCode, Activity activity, DialogInterface dialog, int whichButton) {
    final Intent opentDocTree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // Asking for a persistable read and write grant is what later lets describeLocation find a
    // persisted permission for the chosen tree.
    opentDocTree.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    AppUtils.startActivityForIntentId(opentDocTree, requestCode,
        activity);
  }

  /**
   * Returns true only when the snackbar was actually shown. The first call sets the flag even when
   * a location is already set, so later calls in the same process return false.
   */
  public static boolean showLocationSnackbar(
      final int requestCode, final Activity activity) {
    if (snackbarShown) {
      return false;
    } else {
      snackbarShown = true;
    }

    if (UserPreferences.getInstance(activity).getBackupDirUri() != null) {
      return false;
    }

    // The calling activity's layout must contain main_search_contents, because the snackbar is
    // attached to that view.
    final View mainView = activity.findViewById(R.id.main_search_contents);
    final Snackbar snackbar = Snackbar.make(mainView, R.string.open_backup_location_question,
        Snackbar.LENGTH_INDEFINITE);
    snackbar.setAction(R.string.open_action,
        view -> onSnackbarAction(requestCode, activity, view));
    snackbar.show();

    return true;
  }

  private static void onSnackbarAction(
      int requestCode, Activity activity, View view) {
    showLocationPicker(requestCode, activity);
  }

  @SuppressWarnings("WeakerAccess")
  public boolean hasStoragePermission() {
    return AppBase.checkAccessDefault(this);
  }

  /**
   * Imports are restored here, not in onActivityResult. The field is cleared before restoring so
   * each import is handled once, even if this runs again.
   */
  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    if (pendingRestore != null) {
      BackupSource pending = pendingRestore;
      pendingRestore = null;
      AppLog.info(TAG, "restoring backup in onResume");
      restoreBackup(pending);
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
      final Intent intent) {
    // Request codes match the pickers started by the import row (2) and the location row (3).
    switch (requestCode) {
    case 2:
      // result of the import picker
      if (resultCode != Activity.RESULT_OK) {
        break;
      }
      // Permission is checked again because it may have changed while the picker was open.
      if (!hasStoragePermission()) {
        break;
      }
      if (intent != null) {
        final Uri uri = intent.getData();
        if (uri != null) {
          AppLog.debug(TAG, "import uri: " + uri);

          // restored later, in onResumeFragments()
          try {
            // If fromUri throws, pendingRestore keeps its old value. If it returns null,
            // onResumeFragments has nothing to restore.
            pendingRestore = BackupSource.fromUri(uri, this);
          } catch (PermissionNotGrantedException e) {
            Toaster.showToast(this, e.getMessage());
          } catch (Throwable e) {
            AnalyticsFacade.logLegacyException("readBackup", e);
            Toaster.showToast(this, "Unable to read backup: " + e.getMessage());
          }
        }
      }
      break;
    case 3:
      // result of the backup location picker
      if (resultCode != Activity.RESULT_OK) {
        break;
      }
      final Uri newValue = intent.getData();
      final UserPreferences prefs = UserPreferences.getInstance(this);
      // setBackupDirUri reports whether the stored value changed, and the toast reflects that. The
      // list is refreshed either way.
      final boolean success = prefs.setBackupDirUri(newValue, getContentResolver());
      if (success) {
        Toaster.showToast(this, "Successfully changed");
      } else {
        Toaster.showToast(this, "Unchanged");
      }
      refresh();
      break;
    }
  }


  /**
   * The title notes a missing storage permission. prefs must be assigned before refresh(), which
   * uses it.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.backuprestore);
    UiViewUtils.setActionBarElevation(getSupportActionBar());

    listView = findViewById(android.R.id.list);

    String titleText = getString(R.string.backup_title);
    if (!hasStoragePermission()) {
      titleText += " (" + getString(R.string.no_files_permission) + ")";
    }

    setTitle(titleText);
    prefs = StorageManager.getInstance(this);
    listView.setCacheColorHint(0);
    listView.setOnItemLongClickListener(this);
    listView.setOnItemClickListener(this::onItemClick);
    refresh();
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Item id 1 is handled in onOptionsItemSelected as a manual refresh.
    menu.add(0, 1, 0, R.string.refresh)
        .setIcon(R.drawable.refresh)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return true;
  }

  @Override
  public boolean onItemLongClick(final AdapterView parent, final View view, final int position,
      final long id) {
    // The long click is passed on even to header rows. Rows that don't override onLongClick use
    // the SummaryItem or TextItem behaviour.
    final ListItem item = (ListItem) items.get(position);
    item.onLongClick(view);
    return true;
  }

  private void onItemClick(AdapterView parent, View view, int position, long id) {
    final ListItem item = (ListItem) items.get(position);
    // Rows that report themselves as not clickable ignore taps.
    if (!item.isClickable()) {
      return;
    }
    item.onClick(view);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
    case 1:
      refresh();
      Toaster.showResToast(this, R.string.refreshed);
      return true;
    default:
      return false;
    }
  }

  /**
   * Nothing is rebuilt while the activity is finishing. The order matters: backup must be read
   * before buildItems, because the backup row reads that field when it is created.
   */
  private void refresh() {
    if (isFinishing()) {
      AppLog.info(TAG, "not refreshing because activity finishing");
      return;
    }
    prefs.resetLocations();
    backup = BackupSource.getLocalBackup(true, this);
    items = buildItems();
    listView.setAdapter(new BackupListAdapter());
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);
    return true;
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Reads the activity's current items list on every call, so it always matches the latest
   * refresh().
   */
  private class BackupListAdapter extends ContextBaseAdapter {

    BackupListAdapter() {
      super(BackupRestoreActivity.this);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(final int position) {
      return position;
    }

    @Override
    public long getItemId(final int position) {
      return position;
    }

    @Override
    public View getView(final int position, final View convertView,
        final ViewGroup parent) {
      final ListItem item = (ListItem) items.get(position);
      return item.inflate(convertView, parent);
    }

    @Override
    public int getItemViewType(final int position) {
      final ListItem item = (ListItem) items.get(position);
      // Headers use view type 0 and all other rows use type 1, so recycled views are only reused
      // between rows of the same kind.
      return item instanceof TextItem ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
      return 3;
    }

    // Section headers are not selectable
    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    /**
     * Header rows are disabled, so they cannot be selected or tapped.
     */
    @Override
    public boolean isEnabled(final int position) {
      final ListItem item = (ListItem) items.get(position);
      return !(item instanceof TextItem);
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }
  }

}
