/*
 * Shows a cancelable dialog listing external links for a word and opens the one the user picks.
 * The word is carried in the launching intent as a "wordUri" string extra, with an optional
 * "meaning" extra. onCreate parses them, loads the link actions, and builds the list dialog. A tap
 * opens the link in a custom browser tab, or in WebViewActivity when no browser package is found.
 * A long press hands the link's own intent to whichever app resolves it. The lifecycle callbacks
 * share the hasIntent and pendingLink fields, and dismissing the dialog finishes the activity.
 */
package com.lannora.dictroid.ui;

import app.lookup.LookupItem;

import app.lookup.WordUris;

import app.analytics.AnalyticsFacade;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.PreferenceStore.MenuAction;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import java.util.AbstractCollection;
import java.util.LinkedList;
import java.util.List;

import app.dict.entry.Meaning;

import app.core.ChinesePrefs;
import app.core.ExternalLinks;


/**
 * Dialog box shown to provide the user options of external links they may wish to open for the
 * word. The next onResume should launch the pending link.
 */
public class ExternalLinksDialogActivity extends Activity {

    private static final String LOG_TAG = ExternalLinksDialogActivity.class.getSimpleName();

    /**
     * Package that onCreate fills from AppUtils.getDefaultBrowserPackage; a tapped link whose
     * resolved package differs from it gets the one-time long-press tip.
     */
    private String ownPackageName = null;
    /**
     * Stays null until onCreate builds the dialog; onDialogDismissed does nothing while it is
     * null.
     */
    private AlertDialog dialog = null;
    /**
     * Set in onCreate and onNewIntent, cleared in onStop; if onStart finds it false, the activity
     * was brought back without a fresh intent and finishes.
     */
    private boolean hasIntent = false;
    /**
     * Link chosen for auto-launch in onCreate; onResume opens it once and then clears it.
     */
    private MenuAction pendingLink = null;
    /**
     * Bound in onCreate and unbound in onDestroy, so the bind and unbind calls stay paired.
     */
    private CustomTabsConnection connection = null;

    /**
     * @param sourceMeaning meaning to include, or null for none
     */
    public static Intent createIntent(LookupItem word,
            Meaning sourceMeaning, Context packageContext) {
        // The meaning is stored as display text rather than as an object, since the extras hold
        // only strings.
        Intent intent = new Intent(packageContext, ExternalLinksDialogActivity.class);
        putWordAndMeaning(word, sourceMeaning == null ? null :
                        sourceMeaning.getDisplayText(word, false).toString(),
                intent);
        return intent;
    }

    public static Intent wordIntentFrom(Intent intent, Context packageContext) {
        // Returns null when there is no intent or no "wordUri" extra; otherwise the new intent
        // carries only the word, not the meaning.
        if (intent == null) return null;
        String sourceWordUri = intent.getStringExtra("wordUri");
        if (sourceWordUri == null) return null;
        Intent detailsIntent = new Intent(packageContext, ExternalLinksDialogActivity.class);
        detailsIntent.putExtra("wordUri", sourceWordUri);
        return detailsIntent;
    }

    private static PendingIntent toPendingIntent(Intent detailsIntent, Context context) {
        // Request code 174 differs from the share intent's 173, so the two PendingIntents do not
        // replace each other. FLAG_UPDATE_CURRENT refreshes the extras of an existing match, and
        // the intent is copied before it is wrapped.
        return PendingIntent.getActivity(context, 174,
                new Intent(detailsIntent),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent createShareIntent(Uri uri, Context packageContext) {
        String uriString = String.valueOf(uri);
        int utmStart;
        if ((utmStart = uriString.indexOf("utm_source=")) >= 1) {
            uriString = uriString.substring(0, (utmStart -1));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, uriString);
        return PendingIntent.getActivity(packageContext, 173, sendIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static LookupItem getWordFromIntent(Intent intent, Context context) {
        // A missing intent or extra yields null. A blank extra throws, because the check sits
        // outside the try. Any parse or lookup failure is logged and yields null.
        if (intent == null) return null;
        String uriString = intent.getStringExtra("wordUri");
        if (uriString == null) return null;
        if (TextHelper.isBlank(uriString)) {
            throw new IllegalArgumentException("invalid intent key wordUri: " + uriString);
        }
        try {
            Uri uri = Uri.parse(uriString);
            // The language is read from the URI, and its file info rebuilds the word from the keys
            // that DictionaryUris extracts.
            Language lang = Language.fromUri(uri);
            String[] keys = DictionaryUris.getWordKeys(uri);
            return lang.getFileInfo().toWord(keys);
        } catch (Exception e) {
            AppLog.errorWithException(LOG_TAG,"Unable to extract word from uri: " + uriString, e);
            return null;
        }
    }

    private void openLinkItem(List<MenuAction> menuActions, AdapterView<?> parent, View view,
            int position, long id) {
        openLink(position, false, menuActions);
    }

    private boolean longPressLinkItem(List<MenuAction> menuActions, AdapterView<?> adapterView,
            View view, int pos, long id) {
        return openLink(pos, true, menuActions);
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        // While dialog is still null the dialog was never built, so there is nothing to close.
        if (dialog == null) {
            return;
        }
        // Closing the dialog ends the activity
        finish();
    }

    private boolean openLink(int pos, boolean longPressed, List<MenuAction> menuActions) {
        MenuAction action = null;
        try {
            // An out-of-range position, or any failure while launching, is caught here. It is
            // logged with the action, a toast is shown, and the method returns false, so a failed
            // long press is reported as not handled.
            action = menuActions.get(pos);
            launchLink(action, longPressed);
            return true;
        } catch (Exception e) {
            AnalyticsFacade.logCategoryParamsError(AnalyticsFacade.LogCategory.DETAILS, "externalLink", e,
                    String.valueOf(action));
            Toaster.showToast(this, "Unable to show link");
            return false;
        }
    }

    public static void putWordExtras(LookupItem word, String sourceMeaning, Intent intent) {
        putWordAndMeaning(word, sourceMeaning, intent);
    }

    private static void putWordAndMeaning(LookupItem word, String sourceMeaning, Intent intent) {
        // The word always travels as the string form of its URI, which getWordFromIntent parses
        // back.
        intent.putExtra("wordUri", String.valueOf(WordUris.toUri(word)));
        if (sourceMeaning != null) intent.putExtra("meaning", sourceMeaning);
    }

    private void launchLink(MenuAction action, boolean longPressed) {
        launchLinkInActivity(action, longPressed, ownPackageName, this);
    }

    public static void launchLinkInActivity(MenuAction action, boolean longPressed,
            String ownPackageName, Activity activity) {
        // Both a null intent from the action and an intent with no matching activity end with the
        // same "link invalid" toast.
        Intent intent = action.createIntent(activity);
        if (intent == null) {
            Toaster.showResToast(activity, R.string.link_invalid);
            return;
        }
        ResolveInfo resolved = activity.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) {
            Toaster.showResToast(activity, R.string.link_invalid);
            return;
        }
        // An intent that already names a component or package is started directly, skipping the
        // browser-tab handling.
        if (intent.getComponent() != null || intent.getPackage() != null) {
            AppUtils.startActivitySafely(intent, activity);
            return;
        }
        Uri uri;
        // A long press starts the intent as is, so the resolved app opens it.
        if (longPressed) {
            AppUtils.startActivitySafely(intent, activity);
        } else {
            // The tip naming the resolved app appears only once. The preference flag is set before
            // the toast, and apply() writes it asynchronously.
            if (ownPackageName != null
                    && !ownPackageName.equals(resolved.activityInfo.packageName)) {
                AppPreferences prefsManager = AppPreferences.getInstance(activity);
                if (!prefsManager.getBoolean("externalLinkLongPressAlreadyShown", false)) {
                    SharedPreferences.Editor editor = prefsManager.edit();
                    editor.putBoolean("externalLinkLongPressAlreadyShown", true);
                    editor.apply();
                    Toaster.showToast(activity, "Long-press to open in app: " + resolved.loadLabel(activity.getPackageManager()));
                }
            }
            // Open in a browser tab
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(activity, R.color.white));
            builder.setShowTitle(true);
            // The URI comes from the action's intent data. It feeds the share item, the custom
            // tab, and the WebView fallback.
            uri = intent.getData();
            if (uri != null && action.isShareable()) builder.addMenuItem(activity.getString(R.string.share), createShareIntent(uri, activity));
            String backLabel = activity.getString(R.string.backToWordDetails);
            // The tab's action button leads back to the link dialog. Inside this activity it
            // reuses the launching intent. From another activity it builds a new one from the
            // action intent's "wordUri" extra.
            builder.setActionButton(BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.ic_action_dictroid_ab),
                    backLabel, toPendingIntent(activity instanceof ExternalLinksDialogActivity
                                    ? activity.getIntent() : wordIntentFrom(intent, activity),
                            activity));
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.ic_open_in_browser_black_24dp));
            final CustomTabsIntent customTabsIntent = builder.build();
            String defaultBrowser = DefaultBrowserLookup.getPackageNameToUse(activity);
            // With no browser package to use, the link opens in WebViewActivity with the action's
            // title, and the built custom tab intent goes unused.
            if (defaultBrowser == null) {
                Intent webIntent = new Intent(activity, WebViewActivity.class);
                webIntent.setData(uri);
                webIntent.putExtra("title", action.getTitle());
                AppUtils.startActivitySafely(webIntent, activity);
            } else {
                customTabsIntent.intent.setPackage(defaultBrowser);
                customTabsIntent.launchUrl(activity, uri);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ownPackageName = AppUtils.getDefaultBrowserPackage(getPackageManager());
        connection = new CustomTabsConnection();
        // The bind and listener calls only produce debug logs here; nothing else waits for the
        // connection.
        connection.bindCustomTabsService(this);
        connection.setConnectionListener(new CustomTabsConnection.ConnectionListener() {
            @Override
            public void onDisconnected() {
                AppLog.debug(LOG_TAG, "disconnected");
            }

            @Override
            public void onConnected() {
                AppLog.debug(LOG_TAG, "connected");
            }
        });

        // Marked before onStart runs, so the first onStart does not finish the activity.
        hasIntent = true;
        Intent intent = this.getIntent();
        LookupItem word = null;
        String sourceMeaning = null;
        if (intent != null) {
            word = getWordFromIntent(intent, this);
            sourceMeaning = intent.getStringExtra("meaning");
        }
        AbstractCollection<MenuAction> sourceActions = null;
        if (word != null) {
            ChinesePrefs prefs = ChinesePrefs.getInstance(this);
            // English words use english.ExternalLinks; every other language uses
            // app.core.ExternalLinks. Both are built from the same ChinesePrefs.
            sourceActions = (word.getLanguage() == Language.EN
                    ? new english.ExternalLinks(prefs) : new ExternalLinks(prefs)).loadItems(word, sourceMeaning);
        }
        // A word that cannot be rebuilt shows "target no longer exists"; a word with no links
        // shows "no links". In both cases the activity closes before any dialog is built.
        if (sourceActions == null || sourceActions.isEmpty()) {
            Toaster.showResToast(this, word == null ? R.string.targetNoLongerExists
                    : R.string.no_links);
            finish();
            return;
        }

        // The list is copied so the click handlers can look up an action by its row position.
        // Titles are taken in the same order, so row i matches action i.
        final List<MenuAction> menuActions = new LinkedList<>(sourceActions);

        int numActions = menuActions.size();
        CharSequence[] values = new CharSequence[numActions];
        for (int i = 0; i < numActions; i++) {
            values[i] = menuActions.get(i).getTitle();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.choose);
        final ListView listView = new ListView(this);
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, values);
        listView.setAdapter(adapter);
        final ExternalLinksDialogActivity externalLinks = this;
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int pos, long id) -> externalLinks.openLinkItem(menuActions, parent, view, pos,id));
        listView.setOnItemLongClickListener((AdapterView<?> adapterView, View view, int pos, long id) -> externalLinks.longPressLinkItem(menuActions, adapterView, view, pos,id));
        builder.setView(listView);
        builder.setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        // Any dismissal, including Cancel or a tap outside, finishes the activity.
        dialog.setOnDismissListener((DialogInterface di) -> externalLinks.onDialogDismissed(di));
        dialog.show();
        // The intent is non-null here, because a null intent leaves word null and returns early
        // above. The first action is also row 0 of the list, and onResume launches it.
        if (intent.getBooleanExtra("autoLaunchFirstLink", false)) {
            pendingLink = sourceActions.iterator().next();
            Toaster.showToast(AppUtils.getApplicationContextSafe(this), "Auto-opening: " + pendingLink.getTitle());
        }
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            try {
                // Cancel also runs the dismiss listener. Since dialog is still set at that point,
                // the listener calls finish().
                dialog.cancel();
                dialog = null;
            } catch(Exception e) {
                AppLog.errorWithException(LOG_TAG, "Unable to cancel dialog",e);
            }

        }
        if (connection != null) {
            connection.unbindCustomTabsService(this);
            connection = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        hasIntent = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingLink != null) {
            // Runs after onCreate shows the dialog, so an auto-launched link opens on top of the
            // list, which is still there when the user returns.
            launchLink(pendingLink, false);
            pendingLink = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!hasIntent) this.finish();
    }

    @Override
    public void onStop() {
        // Cleared on every stop, so the next onStart finishes the activity unless onNewIntent
        // arrives first.
        hasIntent = false;
        super.onStop();
    }


}
