/*
 * Receives an external intent or link, works out what it asks for, and starts an explicit intent
 * for a details screen, a links dialog or the audio service. onCreate hands the launching intent
 * to IntentRouter, which first unwraps intent: and android-app: URIs in the data and then matches
 * the action string against ActionType's pattern. By the action kind it asks IntentExtrasFactory
 * to turn the extras into a DictQuery-based intent; with no matching action, the extras or else a
 * dictionary URI in the data are used instead. ActionType also builds outgoing action intents
 * whose extra keys may be shortened, and the factory reads them back by trying full keys before
 * short ones.
 */
package com.brisavik.dict;

import search.DictQuery;

import app.analytics.AnalyticsFacade;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lannora.dictroid.framework.AudioService;
import com.lannora.dictroid.ui.DetailsActivity;
import com.lannora.dictroid.ui.ExternalLinksDialogActivity;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.Dictionary;

import app.lookup.LookupItem;

/**
 * Activity that handles incoming links and intents and dispatches them to other activities using an explicit intent.
 */
public class LinkDispatcherActivity extends Activity {
    private static final String TAG = LinkDispatcherActivity.class.getSimpleName();

    /**
     * Created with this activity so it can serve as the Context and caller for every intent the
     * router builds and starts; there is one router per activity instance.
     */
    @NonNull
    private final IntentRouter dispatcher = new IntentRouter(this, new IntentExtrasFactory());

    /**
     * @param key             full/canonical, unshortened key
     * @param canShortenClass whether to look for key elements
     * @return shortened key, if appropriate, else full key
     */
    private static String shortenKey(String key, boolean canShortenClass) {
        // Shortening keeps only the text after the last dot, so "com.brisavik.intent.extra.LANG"
        // becomes "LANG"; a key with no dot, with its only dot first, or ending in a dot is
        // returned whole.
        if (canShortenClass) {
            int index = key.lastIndexOf('.');
            //index of last char would actually be shortening to empty string
            if (index > 0 && index < key.length() - 1) {
                //don't include the . separator
                return key.substring(index + 1);
            }
        }

        return key;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dispatch runs once per creation and the activity finishes even when dispatch throws, so
        // it never stays on screen. An IllegalArgumentException, such as one from valueOf on an
        // unknown query type name, is swallowed here.
        super.onCreate(savedInstanceState);
        try {
            dispatcher.dispatch(getIntent());
        } catch (IllegalArgumentException e) {
            //invalid input: nothing to dispatch
        } finally {
            finish();
        }
    }

    /**
     * Keeps the activity used to build and start intents, and the factory that converts extras
     * into intents.
     */
    private static class IntentRouter {
        private Activity activity;
        private IntentExtrasFactory factory;

        public IntentRouter(Activity activity, IntentExtrasFactory factory) {
            this.activity = activity;
            this.factory = factory;
        }

        /**
         * Works in two stages: the data URI may replace the incoming intent with one parsed from
         * it, and the resulting intent's action and extras then choose what to start. Failure
         * paths log and return rather than throw.
         */
        public void dispatch(Intent intent) {
            Uri data;
            try {
                data = intent.getData();
                if (data != null) {
                    String scheme = data.getScheme();
                    if ("intent".equals(scheme)) {
                        //may point to us or other apps, so don't err too much if not parseable
                        if (!data.toString().contains("hanping")) {
                            //failing silently
                            FileLog.debug(TAG, "looks like this intent uri was not for hanping: " + data);
                            return;
                        }
                        // Reached only when the URI text contains the marker checked above; the
                        // parsed intent replaces the incoming one, so later steps read its action
                        // and extras.
                        intent = Intent.parseUri(data.toString(), Intent.URI_INTENT_SCHEME);
                        String packageName = intent.getPackage();
                        // An intent naming another package is launched directly from here and
                        // dispatch ends; one naming this package, or no package, falls through to
                        // the action handling below.
                        if (packageName != null && !packageName.equals(activity.getPackageName())) {
                            ComponentName component = intent.getComponent();
                            // A component from a package other than the named one is refused, so
                            // the named package and the real target cannot differ.
                            if (component != null && !packageName.equals(component.getPackageName())) {
                                FileLog.debug(TAG, "component does not belong to intent package: " + intent);
                                //failing silently
                                return;
                            }
                            // The selector is cleared and every URI-grant flag is masked off
                            // before launch, so the forwarded intent goes to the checked component
                            // and carries no read, write, persistable or prefix URI permission.
                            intent.setSelector(null);
                            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            // The result only decides which debug message is written; dispatch
                            // stops either way.
                            if (AppUtils.startActivitySafely(intent, activity)) {
                                FileLog.debug(TAG, "Successfully parsed intent uri to: " + intent);
                            } else {
                                FileLog.debug(TAG, "Successfully parsed intent uri (but unavailable) to: " + intent);
                            }

                            //failing silently
                            return;
                        }
                    } else if ("android-app".equals(scheme)) {
                        //could be us or external
                        intent = Intent.parseUri(data.toString(), Intent.URI_ANDROID_APP_SCHEME);
                        // This parsed intent is not launched here; whatever package it names, it
                        // continues into the action handling below.
                        FileLog.debug(TAG, "Successfully parsed android-app uri to: " + intent);
                    }
                }
            } catch (URISyntaxException e) {
                // Both parseUri calls throw this on malformed text; the logged intent is the
                // original one, since the assignment never happened.
                FileLog.error(TAG, "Unable to parse intent/android-app uri: " + intent);
                //failing silently
                return;
            }

            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            Intent newIntent = null;

            // A null pair means there was no action, the action did not match the pattern, or its
            // suffix was not a constant.
            Pair<Language, ActionType> actionPair = ActionType.parseAction(action);
            if (actionPair == null) {
                //no recognised action: use the extras, or else the uri itself
                if (extras == null) {
                    //failing silently
                    if (data ==null){
                        return;
                    }
                    // With neither action nor extras, the last path segment of the data is read as
                    // a language code; only a language whose file info is a Dictionary is taken
                    // on, its keys are pulled from the URI and rebuilt into a store URI for the
                    // details screen.
                    Language language = Language.fromCode(data.getLastPathSegment());
                    Object fileInfo = language != null ? language.getFileInfo() : null;
                    //if it looks like a dictionary uri, try to get entry for it
                    if (!(fileInfo instanceof Dictionary)) {
                        return;
                    }
                    String[] keys = language.extractFromUri(data);
                    Uri dictUri = language.getStore().buildUri(keys);
                    newIntent = new Intent(activity, DetailsActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    newIntent.setData(dictUri);
                } else {
                    // The factory may return null, which ends in the unknown-intent report below.
                    newIntent = factory.createDetailsIntent(extras, activity);
                }
            } else if (extras != null) {
                //the language part of the action is not used here
                switch (actionPair.second) {
                    // SEARCH has no case here and lands in default, which logs and returns.
                    case LINKS:
                        newIntent = factory.createLinksIntent(extras, activity);
                        break;
                    case PLAY:
                        Intent playIntent = factory.createPlayIntent(extras, activity);
                        //never need to return to this activity
                        if (playIntent != null) {
                            // The service is started as a foreground service and dispatch returns
                            // at once, skipping the activity start at the end.
                            ContextCompat.startForegroundService(activity, playIntent);
                        }
                        return;
                    case DETAILS:
                        newIntent = factory.createDetailsIntent(extras, activity);
                        break;
                    default:
                        FileLog.error(TAG, "not supported: " + intent);
                        return;
                }
            }
            // newIntent stays null when a recognised action comes without extras or a factory
            // method yields nothing; that case is logged and reported as an unknown intent event
            // instead of starting anything.
            if (newIntent != null) {
                AppUtils.startActivitySafely(newIntent, activity);
            } else {
                FileLog.debug(TAG, "Nothing to do for uri: " + data);
                //perhaps this Intent is not for us
                AnalyticsFacade.eventBuilder("generic").setAction("unknownIntent").putParam("intent", String.valueOf
                        (intent)).send();
            }
        }
    }

    /**
     * Contains logic for turning extras into runnable intents
     */
    private static class IntentExtrasFactory {
        /**
         * The full-key result wins: only when reading with the full extra names gives null is the
         * read repeated with shortened names, matching what toIntent writes when asked to shorten.
         */
        private static DictQuery parseQuery(Bundle extras, Context packageContext) {
            //try the full extra keys first, then the shortened ones
            DictQuery query = parseQuery(extras, false, packageContext);
            return query != null ? query : parseQuery(extras, true, packageContext);
        }

        /**
         * Falls back to the language of the calling package when the extras name none; returns
         * null only when that language reads no keys from the bundle.
         */
        private static DictQuery parseQuery(Bundle extras, boolean canShortenClass, Context packageContext) {
            Language language = parseLanguage(extras, canShortenClass);
            if (language == null) {
                language = Language.forPackage(packageContext);
            }
            String[] keys = language.readFromBundle(extras, canShortenClass);
            DictQuery.SearchType queryType = null;
            if (keys == null) {
                return null;
            }
            // Only the first key wrapped in square brackets, such as "[x]", is set to null; the
            // loop stops there, so any later bracketed key stays.
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                if (!TextHelper.isNullOrEmpty(key) && key.charAt(0) == '[' && key.charAt(key.length() - 1) == ']') {
                    FileLog.debug(TAG, "removing key wrapped in square brackets: " + key);
                    keys[i] = null;
                    break;
                }
            }
            String queryTypeName = extras.getString(shortenKey("com.brisavik.intent.extra.KEYS_QUERY_TYPE",
                    canShortenClass));
            if (queryTypeName != null) {
                // Upper-casing with Locale.US keeps the enum lookup independent of the device
                // locale; a name matching no constant makes valueOf throw
                // IllegalArgumentException, which reaches onCreate.
                queryType = DictQuery.SearchType.valueOf(queryTypeName.toUpperCase(Locale.US));
            }
            DictQuery.SearchType resolvedQueryType = queryType == null ? DictQuery.SearchType.DEFAULT : queryType;
            return new DictQuery(language, resolvedQueryType, keys);
        }

        private static Language parseLanguage(Bundle extras, boolean canShortenClass) {
            String langCode = extras.getString(shortenKey("com.brisavik.intent.extra.LANG", canShortenClass));
            if (TextHelper.isNullOrEmpty(langCode)) {
                return null;
            }
            // Any code starting with "en", such as the "eng" that toIntent writes, maps to English
            // before the general lookup.
            if (langCode.startsWith("en")) {
                return Language.EN;
            }
            return Language.fromCode(langCode);
        }

        /**
         * Returns null when no query can be parsed; otherwise the query's URI becomes the data of
         * a DetailsActivity intent.
         */
        public Intent createDetailsIntent(Bundle extras, Context context) {
            DictQuery query = parseQuery(extras, context);
            if (query == null) {
                return null;
            }
            Uri uri = query.toUri(context);
            Intent intent = new Intent(context, DetailsActivity.class);
            //for apps started through a link, the corresponding activity should always be new
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setData(uri);
            return intent;
        }

        /**
         * Each step can end with null: no query, no language, no item from the language's file
         * info for the keys, or no dialog intent; the router then logs and reports instead of
         * starting anything.
         */
        public Intent createLinksIntent(Bundle extras, Context context) {
            DictQuery query = parseQuery(extras, context);
            if (query == null) {
                return null;
            }
            Language language = query.getLangCode();
            if (language == null) {
                return null;
            }
            LookupItem item = language.getFileInfo().toWord(query.getKeys());
            if (item == null) {
                return null;
            }
            Intent intent = ExternalLinksDialogActivity.createIntent(item, null, context);
            if (intent == null) {
                return null;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return intent;
        }

        public Intent createPlayIntent(Bundle extras, Context context) {
            DictQuery query = parseQuery(extras, context);
            //return null if haven't parsed query correctly or is not chinese
            if (query == null || query.getLangCode() == Language.EN) {
                return null;
            }
            String[] keys = query.getKeys();
            // Exactly three keys are needed, passed in order to the audio service.
            if (keys == null || keys.length != 3) {
                return null;
            }
            return AudioService.createIntent(keys[0], keys[1], keys[2], context);
        }
    }

    public enum ActionType {
        DETAILS, LINKS, PLAY, SEARCH;

        private String buildActionName(Language language) {
            // With no language the middle part is empty, giving
            // "com.brisavik.intent.action.DETAILS" for DETAILS; otherwise the lower-cased language
            // name and a dot go before "intent".
            return String.format("com.brisavik.%sintent.action.%s",
                    language == null ? "" : language.getLowerName().toLowerCase(Locale.US) + ".",
                    name());
        }

        /**
         * The pattern allows an optional three-lowercase-letter part, so
         * "com.brisavik.intent.action.LINKS" gives a null language and LINKS; a capital-letter
         * suffix that is no constant, such as "OPEN", fails valueOf, is logged and yields null.
         */
        static Pair<Language, ActionType> parseAction(String action) {
            if (action == null) {
                return null;
            }
            Matcher m = ACTION_PATTERN.matcher(action);
            if (m.matches()) {
                Language language = Language.fromCode(m.group(1));
                String suffix = m.group(2);
                try {
                    return Pair.create(language, valueOf(suffix));
                } catch (Exception e) {
                    FileLog.error(TAG, "Unknown suffix for action: " + action);
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Builds an intent for this action type that carries the given keys.
         */
        public Intent toIntent(String[] keys, Language language, String source,
                               boolean canShortenClass, Context packageContext
        ) {
            // The action is built from the calling package's language, not from the given one, and
            // the intent is bound to that package. English is written as "eng" so that
            // parseLanguage's "en" prefix check maps it back.
            Language packageLang = Language.forPackage(packageContext);
            Intent intent;
            intent = new Intent(buildActionName(packageLang));
            intent.setPackage(packageContext.getPackageName());
            //basic info
            intent.putExtra(shortenKey("com.brisavik.intent.extra._SOURCE", canShortenClass), source);
            String lang = language == Language.EN ? "eng" : language.getLowerName();
            intent.putExtra(shortenKey("com.brisavik.intent.extra.LANG", canShortenClass), lang);
            //put keys onto intent
            Bundle keysBundle = new Bundle();
            language.writeToBundle(keys, keysBundle, canShortenClass);
            intent.putExtras(keysBundle);
            return intent;
        }

        /**
         * Group 1 is the optional language part including its trailing dot; group 2 is the
         * upper-case action name.
         */
        private static final Pattern ACTION_PATTERN = Pattern.compile(
                "com\\.brisavik" + "\\.([a-z]{3}\\.)?intent\\.action\\.([A-Z]+)");
    }
}
