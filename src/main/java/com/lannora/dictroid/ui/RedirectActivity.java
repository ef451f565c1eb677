/*
 * Receives incoming intents, works out which screen should handle each one, starts it, and always
 * finishes itself. onCreate sends the custom-tag action straight to the tag selector, records the
 * caller for analytics, and otherwise asks resolveRedirect for a target. resolveRedirect first
 * tries redirectForSharedContent for data that does not use the app's own URI schemes: text files
 * go to vocab import, backups go to restore confirmation, and plugin files go to install
 * confirmation. Failing that, shared or selected text becomes a search, a word-details view or a
 * vocab import, and app-scheme URIs are forwarded by path to the details or search screen.
 */
package com.lannora.dictroid.ui;

import app.plugin.PluginInstaller;

import app.analytics.AnalyticsFacade;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import androidx.core.app.ShareCompat;

import app.core.ChineseText;
import app.search.WildcardMode;

import com.lannora.dictroid.framework.InstallService;
import com.lannora.dictroid.util.BackupSource;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.PermissionNotGrantedException;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;

import java.io.File;

public class RedirectActivity extends Activity {

    private static final String TAG = "RedirectActivity";

    /**
     * Handles only SEND and VIEW. The data URI is used if present, otherwise the shared stream.
     * The result is null when no handler applies.
     */
    public static Intent redirectForSharedContent(Intent intent, final Activity activity) {
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_VIEW.equals(action)) {
            return null;
        }
        Uri dataUri = intent.getData();
        if (dataUri == null) {
            dataUri = ShareCompat.IntentReader.from(activity).getStream();
            if (dataUri == null) {
                return null;
            }
        }
        String mimeType;
        // The MIME type comes from the content resolver for content URIs and from the file
        // extension for file URIs; any other scheme leaves it null, so the data is never treated
        // as text.
        if ("content".equals(dataUri.getScheme())) {
            mimeType = activity.getContentResolver().getType(dataUri);
        } else if ("file".equals(dataUri.getScheme())) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(dataUri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } else {
            mimeType = null;
        }
        boolean isText = mimeType != null && mimeType.startsWith("text/");
        if (isText) {
            // offer to import the text as vocab
            Intent returnIntent = new Intent("com.brisavik.action.DISPLAY_IMPORT_VOCAB_DIALOG",
                    dataUri, activity, SearchActivity.class);
            // Lets the search screen read a URI that this activity was allowed to read.
            returnIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return returnIntent;
        }
        // A PermissionNotGrantedException wraps the restore intent in a permission request. Any
        // other exception returns null, which also skips the plugin check below.
        try {
            BackupSource backupSource = BackupSource.fromUri(dataUri, activity);
            if (backupSource != null) {
                return RequestConfirmationActivity.createRestoreUserDataIntent(backupSource.getUri(), activity);
            }
        } catch (PermissionNotGrantedException e) {
            return RequestPermissionActivity.createRequestIntent(
                    RequestConfirmationActivity.createRestoreUserDataIntent(dataUri, activity),
                    e.getPermissions(), activity);
        } catch (Exception e) {
            FileLog.error(TAG, "unable to create confirm restore intent");
            return null;
        }

        File file;
        try {
            file = StorageManager.getInstance(activity).importBackup(dataUri, activity);
        } catch (SecurityException e) {
            Toaster.showToast(activity, "Permission denied: " + e.getMessage());
            return null;
        }
        // A file counts as a plugin only when it exists and its name starts with "dpa_". An
        // unreadable file first leads to a storage-permission request, and that request then
        // continues to the install confirmation.
        if (file != null && file.exists() && file.getName().startsWith("dpa_")) {

            try {
                if (!file.canRead()) {
                    return RequestPermissionActivity.createRequestIntent(
                            RequestConfirmationActivity.createInstallPluginIntent(dataUri, activity),
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            activity);
                }
                return RequestConfirmationActivity.createInstallPluginIntent(dataUri, activity);
            } catch (Exception e) {
                FileLog.error(TAG, "unable to process dpa file: " + file);
            }
        }

        return null;
    }

    /**
     * Accepts text with at least 4 lines, at least 4 lines containing hanzi within the first 100
     * lines, and at most 8 hanzi per hanzi line on average, using integer division. For example, 5
     * lines with 2, 3, 2, 4 and 9 hanzi average 20/5 = 4 and pass, while 44 hanzi over 5 lines
     * average 8 and also pass.
     */
    private static boolean looksLikeVocabList(String vocab) {
        String[] lines = vocab.split("\n");
        if (lines.length < 4) {
            return false;
        }
        int nonHanziLines = 0;
        int hanziLineCount = 0;
        int hanziCount = 0;
        for (String line : lines) {
            if (ChineseText.containsHanzi(line)) {
                hanziLineCount += 1;
                String replaced = ChineseText.replaceNonHanzi(line, "");
                hanziCount += TextHelper.codePointCount(replaced);
            } else {
                nonHanziLines += 1;
            }
            if (hanziLineCount + nonHanziLines >= 100) {
                break;
            }
        }
        if (hanziLineCount < 4) {
            return false;
        }
        int averageHanziPerLine = hanziCount / hanziLineCount;
        if (averageHanziPerLine > 8) {
            FileLog.info(TAG, "does not look like a vocab list, because too many hanzi per line: " + averageHanziPerLine);
            return false;
        }
        return true;
    }

    /**
     * These are the actions for which hanzi text opens word details instead of a search.
     */
    private static boolean isTextActionIntent(String intentAction) {
        return Intent.ACTION_PROCESS_TEXT.equals(intentAction)
                || Intent.ACTION_TRANSLATE.equals(intentAction)
                || Intent.ACTION_DEFINE.equals(intentAction);
    }

    public Intent resolveRedirect(Intent originalIntent) {
        Integer intentFlags = null;
        if (originalIntent == null) {
            return null;
        }
        // This is the package that started this activity. Sharing from this app to itself is
        // refused with a toast.
        String callingPackage = ShareCompat.getCallingPackage(this);
        Bundle attrs = originalIntent.getExtras();
        Object referrer = attrs == null ? null : attrs.get(Intent.EXTRA_REFERRER);
        if (callingPackage != null) {
            if (getPackageName().equals(callingPackage)) {
                Toaster.showToast(this, "Sharing back to same app is unsupported!");
                return null;
            }
            AnalyticsFacade.eventBuilder("caller")
                    .param("callingPackage", callingPackage)
                    .param("referrerUri", referrer == null ? null : referrer.toString())
                    .param("intent", originalIntent.toString()).send();
        }
        Uri intentUri = originalIntent.getData();
        // Data that is missing or uses another scheme goes to shared-content handling first; if
        // that finds no target, the code falls through to the action-based text handling.
        if (intentUri == null || (!"dictroid".equals(intentUri.getScheme()) && !"hanping".equals(intentUri.getScheme()))) {
            FileLog.warning(TAG, "intentUri is null or non-dictroid: " + intentUri);
            Intent sharedContentRedirect = redirectForSharedContent(originalIntent, this);
            if (sharedContentRedirect != null) {
                return sharedContentRedirect;
            }
        }
        Intent returnIntent;
        boolean searchAction;
        boolean isHanzi = false;
        String intentAction = originalIntent.getAction();
        String searchString;
        if (Intent.ACTION_SEND.equals(intentAction)) {
            searchAction = true;
            if (attrs != null) {
                // The text extra is read as a CharSequence first, so styled text arrives as a
                // plain string; the String lookup is used only if that returns null.
                CharSequence charSequence = attrs.getCharSequence(Intent.EXTRA_TEXT);
                if (charSequence != null) {
                    searchString = String.valueOf(charSequence);
                } else {
                    searchString = originalIntent.getStringExtra(Intent.EXTRA_TEXT);
                }
            } else {
                searchString = null;
            }
        } else if ("org.openintents.indiclash.CREATE_FLASHCARD".equals(intentAction)) {
            searchAction = true;
            searchString = originalIntent.getStringExtra("SOURCE_TEXT");
        } else if (Intent.ACTION_PROCESS_TEXT.equals(intentAction)) {
            searchAction = true;
            searchString = originalIntent.getStringExtra(Intent.EXTRA_PROCESS_TEXT);
            // Selected text with no hanzi ends here with a toast and no redirect.
            if (!ChineseText.containsHanzi(searchString)) {
                Toaster.showToast(this, "No hanzi");
                return null;
            }
            FileLog.debug(TAG, "intent text for PROCESS_TEXT_ACTION: " + searchString);
        } else if (Intent.ACTION_TRANSLATE.equals(intentAction) || Intent.ACTION_DEFINE.equals(intentAction)) {
            searchAction = true;
            searchString = originalIntent.getStringExtra(Intent.EXTRA_TEXT);
        } else {
            // Any other action is not a search, so the target comes from the URI path.
            searchAction = false;
            searchString = null;
        }

        Class<?> targetClass = SearchActivity.class;
        if (searchAction) {
            String text = "";
            // Blank text still produces a search intent, with an empty query.
            if (TextHelper.isBlank(searchString)) {
                FileLog.info(TAG, "No text specified in intent");
            } else {
                isHanzi = ChineseText.containsHanzi(searchString);
                // The vocab-list check runs on the raw text, before wildcards or non-hanzi
                // characters are removed.
                if (looksLikeVocabList(searchString)) {
                    Intent vocabIntent = new Intent("com.brisavik.action.DISPLAY_IMPORT_VOCAB_DIALOG");
                    vocabIntent.setClass(this, SearchActivity.class);
                    vocabIntent.putExtra(Intent.EXTRA_PROCESS_TEXT, searchString);
                    return vocabIntent;
                }
                text = WildcardMode.removeWildcards(searchString);
                // Each removed span becomes an ellipsis. The first pattern drops every ellipsis
                // that follows another one, and the second trims one ellipsis at each end. For
                // example, "…你好……再见…" becomes "…你好…再见…" and then "你好…再见".
                if (isHanzi) {
                    /* Mark where non-hanzi text was stripped */
                    text = ChineseText.replaceNonHanzi(text, "\u2026");
                    /* Remove duplicate or starting/trailing ellipses... */
                    if (text.contains("\u2026")) {
                        text = text
                                .replaceAll("(?<=\u2026)\u2026+", "")
                                .replaceAll("^\u2026|\u2026$", "");
                    }
                }
                FileLog.info(TAG, "Using text from intent: " + text);
            }
            if (isHanzi && isTextActionIntent(intentAction)) {
                returnIntent = UriBuilder.createDetailsIntentForWord(text, this);
            } else {
                returnIntent = UriBuilder.createSearchIntent(text, null, this);
            }
        } else {
            // A URI with no known path is ignored. The LIST, WORD, TAG and DICT paths go to the
            // details screen, and APP keeps the search screen as the target.
            UriBuilder.UriPath uriPath = UriBuilder.UriPath.fromUri(intentUri);
            if (uriPath == null) {
                FileLog.warning(TAG, "Ignoring intentUri because don't know how to handle it: " + intentUri);
                return null;
            }
            switch (uriPath) {
                case LIST:
                case WORD:
                case TAG:
                case DICT:
                    intentFlags = UriBuilder.flagsFor(true);
                    targetClass = DetailsActivity.class;
                    break;
                case APP:
                    break;
                default:
                    FileLog.warning(TAG, "Nothing to do for intent: " + intentUri);
                    return null;
            }
            returnIntent = new Intent();
            // copy over the original intent's values
            returnIntent.fillIn(originalIntent, 0);
            if (intentFlags != null) {
                returnIntent.setFlags(intentFlags);
            }
            returnIntent.setClass(this, targetClass);
        }
        return returnIntent;
    }

    /**
     * The finally block finishes this activity on every path, including the early returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent originalIntent = getIntent();
        if (originalIntent == null) {
            finish();
            return;
        }
        try {
            // The custom-tag action skips caller analytics and resolveRedirect.
            if (!"com.brisavik.intent.action.SELECT_CUSTOM_TAGS".equals(originalIntent.getAction())) {
                String callingPackageName = getCallingPackage();
                if (callingPackageName != null && !AppUtils.isKnownAppPackage(callingPackageName)) {
                    FileLog.info(TAG, "calling package: " + callingPackageName);
                }
                Bundle extras = originalIntent.getExtras();
                if (extras != null) {
                    Object referrerObj = extras.get(Intent.EXTRA_REFERRER);
                    String referrer = referrerObj == null ? null : referrerObj.toString();
                    if (referrer != null && (callingPackageName == null || !referrer.contains(callingPackageName))) {
                        callingPackageName = (TextHelper.isBlank(callingPackageName) ? "" : callingPackageName + " ") + "(" + referrerObj.toString() + ")";
                    }
                }
                if (!TextHelper.isBlank(callingPackageName)) {
                    AnalyticsFacade.eventBuilder("incoming_link")
                            .property("referrer", callingPackageName).objectParam("intentUri", originalIntent.getData()).send();
                }
            } else {
                FileLog.info(TAG, "redirecting customtag intent to appropriate custom tag activity");
                Intent customTagIntent = new Intent();
                // copy over the original intent's values
                customTagIntent.fillIn(originalIntent, 0);
                customTagIntent.setClass(this, CustomTagSelectorActivity.class);
                startActivity(customTagIntent);
                return;
            }
            Intent resolvedIntent = resolveRedirect(originalIntent);
            if (resolvedIntent == null) {
                FileLog.warning(TAG, "Unable to resolve redirect intent: " + originalIntent);
                return;
            }
            AppUtils.startActivitySafely(resolvedIntent, this);
        } finally {
            finish();
        }
    }
}
