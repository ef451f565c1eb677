/*
 * Runs the dictionary search screen: a query box in a two-page header, and a main flipper that
 * swaps between the quick-access tabs, the results list, a handwriting pad and a hanzi panel. Each
 * edit in the box goes through a text watcher that normalizes it, and onQueryTextChanged then
 * hands it to the SearchPresenter, whose results come back through onResultsStarted and
 * onResultsLoaded. The presenter arrives asynchronously from SearchPresenter.start in onCreate, so
 * many handlers check searchContext or view fields for null before acting. Lifecycle callbacks
 * keep a resumed flag and commit the pending query to history on pause. Results of launched
 * activities are routed by request code.
 */
package com.lannora.dictroid.ui;

import app.analytics.AnalyticsFacade;

import android.animation.LayoutTransition;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.AppForegroundService;
import com.lannora.dictroid.framework.Callback;
import com.lannora.dictroid.framework.InstallHost;
import com.lannora.dictroid.framework.FirstTimeInstallService;
import com.lannora.dictroid.framework.LanguageSession;
import com.lannora.dictroid.framework.SearchHistory;
import com.lannora.dictroid.lang.zh.widget.StackWidgetProvider;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.InstallVerifier;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.LanguagePreferences;
import com.lannora.dictroid.util.SqlUtil;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import app.core.AppBase;
import app.core.ChinesePrefs;
import app.core.ChineseText;

import app.dict.DictSession;
import app.dict.DictUtils;

import english.EnglishLanguage;

import app.export.VocabFileList;

import galnorel.radicals.RadicalsDatabase;

import app.mandarin.MandarinLanguage;

import app.phonetic.Pinyin;

import app.results.PromoResultAdapter;
import app.results.ResultListAdapter;

import search.BaseQuery;
import search.SearchQuery;
import search.Tag;

import app.search.SearchLang;
import app.search.AnkiCollection;
import app.search.WildcardMode;

import app.stream.EntryStream;
import app.stream.EntryStreamWrapper;
import app.stream.SearchEntryStream;

import app.tags.EntryItem;
import app.tags.EntryTag;
import app.tags.UserGroupTag;
import app.tags.WordTag;

import com.lannora.dictroid.framework.VocabImportQuery;

/**
 * The overridden paging queries (isLoading, hasMorePages, isFinished, getCurrentPage) are answered
 * from the results list's scroll position and adapter, and createListener builds click handlers
 * that launch a translation.
 */
public class SearchActivity extends androidx.appcompat.app.AppCompatActivity implements SearchResultsHost, LinkClickFactory {

	/**
	 * Common logging tag
	 */
	private static final String TAG = "SearchActivity";

	private TextView titleText;
	private ImageButton backButton;
	private ViewFlipper viewFlipper;
	private QuicksView quicksView;
	/**
	 * A flipper which hosts the results list as well as anything else that
	 * should be displayed in place of the results list, such as the hanzi picker
	 * view or the handwriting view.
	 */
	private ExtendedViewAnimator mainFlipper;
	private View infoBar;
	private TextView infoText;
	private TextView languageLabel;
	/**
	 * True while the results list is not idle; isLoading reports it and resetResults clears it.
	 */
	private boolean isScrolling = false;
	private ListView resultsList;
	private View handwritingButton;
	private HandwritingInputView handwritingView;
	private View hanziButton;
	/**
	 * The last normalized text handled by onQueryTextChanged, used to drop repeated change events.
	 * It is null only before the first change, and it is set to an empty string when the next
	 * non-blank text must run again.
	 */
	private String lastQuery = null;
	/**
	 * Set by applyQuery and cleared when typing runs a query; displayResults hides the keyboard
	 * only while it is set and the results are non-empty.
	 */
	private boolean pendingQueryRequest = false;
	private HanziPanelView hanziView;
	/**
	 * Records a refresh broadcast that arrived while the activity was not resumed, so onResume can
	 * run refreshContents once instead.
	 */
	private boolean pendingRefresh = false;
	/**
	 * Registered through LanguagePreferences in onCreate and unregistered in onDestroy; it
	 * refreshes at once only when the resumed flag is set.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SearchActivity.this.resumed.get()) {
				refreshContents();
			} else {
				SearchActivity.this.pendingRefresh = true;
			}
		}
	};
	private MainMenuController touchGestureListener;
	/**
	 * Set true in onCreate, onStart and onResume and false in onPause and onStop; the refresh
	 * receiver and the dialogs check it so they act only while the screen is showing.
	 */
	private final AtomicBoolean resumed = new AtomicBoolean(false);
	/**
	 * Installed as the query box's insertion action mode callback. It adds up to three wildcard
	 * variants of the current query as extra menu items, and choosing one puts that text in the
	 * box.
	 */
	private final ActionMode.Callback selectionActionCallback = new ActionMode.Callback() {
		// Maps each added menu item to its query string; every item is added with id 0, so items
		// can only be told apart by their MenuItem object.
		private final Map<MenuItem, String> itemTexts = new HashMap<>();

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu is unchanged, so the items added in
			// onCreateActionMode stay as they are.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			String text = itemTexts.get(item);
			if (text == null) {
				return false;
			}
			setQueryText(text);
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The normalized box text is stripped of wildcards and joined into one line before any
			// check.
			String selectedText = TextHelper.joinLines(WildcardMode.removeWildcards(getQueryText()));
			if (TextHelper.isBlank(selectedText)) {
				// Returning true still shows the action mode, only without suggestions; the same
				// applies to texts longer than ten code points.
				return true;
			}
			if (TextHelper.codePointCount(selectedText) > 10) {
				return true;
			}
			// The search language comes from the current session's query first, then from the
			// presenter's query, with English as the last fallback.
			LanguageSession languageSession = searchResults;
			SearchLang searchLang = null;
			if (languageSession != null) {
				BaseQuery queryConfig = languageSession.getLang().getCurrentQuery();
				if (queryConfig instanceof SearchQuery) {
					searchLang = ((SearchQuery) queryConfig).getSearchLang();
				}
			}
			if (searchLang == null) {
				BaseQuery masterQuery = SearchActivity.this.searchContext.getQuery();
				if (masterQuery instanceof SearchQuery) {
					searchLang = ((SearchQuery) masterQuery).getSearchLang();
					if (searchLang != null) {
						AppLog.info(TAG, "Custom search using master query for search lang: " +
								searchLang);
					}
				}
			}
			if (searchLang == null) {
				AppLog.info(TAG,
						"Unable to find search language for custom search, so using english");
				searchLang = EnglishLanguage.getInstance();
			}
			// One parsed query is turned into three strings, in SUFFIX, INFIX and SPREAD modes; a
			// query that normalizes to blank gets no suggestions.
			app.search.SearchQuery parsedQuery = searchLang.createQuery(selectedText);
			// Items from an earlier action mode are forgotten before new ones are added.
			itemTexts.clear();
			if (parsedQuery != null &&
					!TextHelper.isBlank(parsedQuery.normalizedStr.trim())) {
				addSuggestionItem(parsedQuery, WildcardMode.SUFFIX, menu, itemTexts);
				addSuggestionItem(parsedQuery, WildcardMode.INFIX, menu, itemTexts);
				addSuggestionItem(parsedQuery, WildcardMode.SPREAD, menu, itemTexts);
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			itemTexts.clear();
		}

		private void addSuggestionItem(app.search.SearchQuery query, WildcardMode wildcardMode, Menu menu,
		                               Map<MenuItem, String> items) {
			// Blank strings and strings already offered are skipped, so two wildcard modes that
			// build the same string give a single item.
			String queryString = query.buildSearchString(false, wildcardMode, true);
			if (TextHelper.isBlank(queryString)) {
				return;
			}
			if (items.containsValue(queryString)) {
				return;
			}
			MenuItem menuItem = menu.add(0, 0, Menu.CATEGORY_SECONDARY, queryString);
			items.put(menuItem, queryString);
		}
	};

	/**
	 * Assigned once in initViews after SearchPresenter.start delivers it; it is null before then,
	 * which is why many handlers return early on null.
	 */
	private SearchPresenter searchContext;
	/**
	 * the last query selected from the history, which should not be re-added to it
	 */
	private String lastHistoryQuery = null;

	/**
	 * Shared with the quicks view in initViews; commitPendingQuery adds to it and onPause saves
	 * it.
	 */
	private SearchHistory queryHistory;

	private View clearButton;
	private View voiceButton;
	private View cameraButton;
	private View languageBar;
	/**
	 * One-entry cache from raw box text to its normalized form; normalizeQueryText reuses the
	 * second value while the first still matches the raw text.
	 */
	private Pair<String, String> convertedQueryCache = Pair.create(null, null);
	/**
	 * True from onResultsStarted with an empty, unfinished stream until onResultsLoaded sees an
	 * entry or the end, at which point the language bar is updated.
	 */
	private boolean awaitingResults = false;
	private EditText queryEditText;
	private View backspaceButton;
	/**
	 * Query waiting to go into history; rememberPendingQuery keeps the longest one of a run, and
	 * commitPendingQuery adds it and then clears it.
	 */
	private SearchQuery pendingQuery = null;
	/**
	 * Uptime of the last clipboard check made by tryClipboardQuery; it starts at -1, before any
	 * check has run.
	 */
	private long lastClipboardCheckMillis = -1L;
	/**
	 * Static, so shared by every instance in the process; launchTranslate sets these, and the
	 * translate result under request code 5 reads them.
	 */
	private static TextCallback translateCallback;
	private static String translateClipboard;
	/**
	 * The header currently attached to the results list, kept so setResultsAdapter can remove it
	 * before adding another; at most one header is attached at a time.
	 */
	private View resultsHeaderView;
	/** IDs of views that need to be refreshed when next displayed */
	private final Set<Integer> dirtyViewIds = new HashSet<>();

	/**
	 * Refreshes the target page first if it was marked dirty, then flips to it and rebuilds the
	 * options menu, whose contents depend on the displayed page. Does nothing before initViews has
	 * set mainFlipper.
	 */
	private void showMainChild(int viewId) {
		if (mainFlipper == null) {
			return;
		}
		refreshMainView(viewId);
		mainFlipper.setDisplayedChildById(viewId);
		invalidateOptionsMenu();
	}

	/**
	 * Starts a search for the typed text; clearing pendingQueryRequest here keeps the keyboard
	 * open when results for typed text arrive.
	 */
	private void runPendingQuery() {
		if (TextHelper.isBlank(lastQuery)) {
			return;
		}
		SearchPresenter presenter = searchContext;
		if (presenter == null) {
			AppLog.warning(TAG, "searchContext null");
			return;
		}
		pendingQueryRequest = false;
		presenter.setQuery(new SearchQuery(lastQuery));
	}

	/**
	 * In a double header, shows either the search header or the title header.
	 *
	 * @param showSearchHeader
	 */
	private void showSearchHeader(boolean showSearchHeader) {
		if (viewFlipper == null) {
			return;
		}
		// Child 0 is the search box and child 1 the title bar; the menu is rebuilt because its
		// handwriting item is only offered while the search header shows.
		viewFlipper.setDisplayedChild(showSearchHeader ? 0 : 1);
		invalidateOptionsMenu();
	}

	@NonNull
	private View findRequiredView(int viewId) {
		// Throws instead of returning null, so a layout that lacks the id fails inside initViews,
		// where initViewsSafely catches it, shows an error toast and finishes the activity.
		View requiredView = UiViewUtils.findViewWithTooltip(viewId, this);
		if (requiredView != null) {
			return requiredView;
		} else {
			throw new IllegalStateException("Unable to find id: " + viewId);
		}
	}

	/**
	 * Peels off any number of EntryStreamWrapper layers and returns the innermost stream only when
	 * it is a VocabFileList, otherwise null.
	 */
	private static VocabFileList findVocabFile(EntryStream entryList) {
		EntryStream unwrapped = entryList;
		while (unwrapped instanceof EntryStreamWrapper) {
			unwrapped = ((EntryStreamWrapper) unwrapped).getWrapped();
		}
		return unwrapped instanceof VocabFileList ? (VocabFileList) unwrapped : null;
	}

	/**
	 * Shows a query that was not typed, such as a tag or a vocab import, under a title. It
	 * switches to the title header, empties the results without hiding the info bar, shows the
	 * results page, and clears the presenter's query before applying the new one through
	 * applyQuery.
	 */
	private void showQueryTitle(final BaseQuery query, CharSequence title) {
		ViewFlipper headerFlipper = viewFlipper;
		if (headerFlipper == null) {
			AppLog.warning(TAG, "searchHeaderFlipper null");
			return;
		}
		// toggle header if necessary
		if (headerFlipper.getDisplayedChild() != 1) {
			showSearchHeader(false);
		}
		titleText.setText(title);
		resetResults(false);
		showMainChild(R.id.resultsListFlipper);
		this.searchContext.setQuery(null);
		applyQuery(query);
	}

	private AppPreferences getPrefs() {
		return AppPreferences.getInstance(this);
	}

	/**
	 * When the camera app has no launch intent, a toast is shown and the button hidden for this
	 * screen; otherwise the app starts under request code 4, whose result is read the same way as
	 * a voice result.
	 */
	private void launchCamera() {
		Intent intentForLaunchingApp =
				AppEdition.HANPING_CHINESE_CAMERA.getLaunchIntent(getPackageManager());
		if (intentForLaunchingApp == null) {
			Toaster.showResToast(this, R.string.activity_search_app_not_found);
			if (cameraButton != null) {
				cameraButton.setVisibility(View.GONE);
			}
		} else {
			// camera request code
			AppUtils.startActivityForIntentId(intentForLaunchingApp, 4, this);
		}
	}

	/**
	 * Returns the normalized form of the box text, using the one-entry cache while the raw text is
	 * unchanged. When the default language is Mandarin and the text holds a pinyin tone mark, the
	 * cached result is the text with its tone marks stripped; a null result from stripping keeps
	 * the text as it was.
	 */
	private String normalizeQueryText(@Nullable final Editable editable) {
		if (queryEditText == null) {
			return "";
		}
		if (editable == null) {
			AnalyticsFacade.logLegacyError("editableNull");
			return "";
		}
		String queryText = editable.toString();
		String convertedQueryText;
		if (AppUtils.equalsNullSafe(convertedQueryCache.first, queryText)) {
			convertedQueryText = convertedQueryCache.second;
		} else {
			convertedQueryText = normalizeText(queryText);
			if (!TextHelper.isBlank(convertedQueryText) && searchContext.getAppContext()
					.getDefaultLang() == Language.CMN
					&& Pinyin.indexOfToneMark(convertedQueryText) >= 0) {
				String strippedAlternative = Pinyin.stripToneMarks(convertedQueryText);
				if (strippedAlternative != null) {
					AppLog.debug(TAG,
							"detected tone-marked pinyin. Converted to: " + strippedAlternative);
					convertedQueryText = strippedAlternative;
				}
			}
			convertedQueryCache = Pair.create(queryText, convertedQueryText);
		}
		return convertedQueryText;
	}

	/**
	 * Recurses through HeaderListAdapter layers via their resultsAdapter field; null, or any other
	 * adapter type, gives null.
	 */
	private static PromoResultAdapter findResultsAdapter(final ListAdapter listAdapter) {
		if (listAdapter == null) {
			return null;
		} else if (listAdapter instanceof PromoResultAdapter) {
			return (PromoResultAdapter) listAdapter;
		} else if (listAdapter instanceof HeaderListAdapter) {
			return findResultsAdapter(((HeaderListAdapter) listAdapter).resultsAdapter);
		} else {
			return null;
		}
	}

	/**
	 * Used for submitted, tag and import queries; setting pendingQueryRequest makes displayResults
	 * hide the keyboard once non-empty results arrive.
	 */
	private void applyQuery(final BaseQuery query) {
		SearchPresenter searchPresenter = searchContext;
		if (searchPresenter == null) {
			AppLog.warning(TAG, "searchContext null");
			return;
		}
		pendingQueryRequest = true;
		searchPresenter.setQuery(query);
	}

	@Nullable
	private TagManagerView getTagManagerView() {
		// Null until initViews has found the quicks view.
		QuicksView qv = quicksView;
		return qv == null ? null : qv.getTagsView();
	}

	/**
	 * Reads the locale stored by the voice locale dialog. When one is set it is passed as the
	 * recognition language with an empty array of additional languages; otherwise the recognizer's
	 * own default applies. The result comes back under request code 3.
	 */
	private void launchVoiceRecognition() {
		String speechRecogLocale = searchContext.settings.getString("voiceRecogLocale", null);
		Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		if (!TextHelper.isBlank(speechRecogLocale)) {
			voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechRecogLocale);
			voiceIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", TextHelper.emptyArray);
		}
		voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		// voice input request code
		AppUtils.startActivityForIntentId(voiceIntent, 3, this);
	}

	/**
	 * Uses new clipboard text as the query when the presenter knows it as a word. Checks are at
	 * least one second apart by uptime, and none run before the presenter exists or while the
	 * install state is JUST_INSTALLED. Markup tags are removed first, so "<b>ni</b>" becomes "ni";
	 * text that is blank after stripping, or not a known word, gives false.
	 */
	private boolean tryClipboardQuery() {
		if (SystemClock.uptimeMillis() - lastClipboardCheckMillis < 1000) {
			return false;
		}
		SearchPresenter presenter = searchContext;
		if (presenter == null) {
			return false;
		}
		if (presenter.settings.getInstallState() ==
				AppPreferences.InstallState.JUST_INSTALLED) {
			return false;
		}
		// The time is recorded before the clipboard is read, so an attempt that finds nothing
		// still throttles the next one.
		lastClipboardCheckMillis = SystemClock.uptimeMillis();
		final String clipboardString = AppBase.getInstance().getClipboardIfNew();
		if (TextHelper.isBlank(clipboardString)) {
			return false;
		}
		// strip any markup tags from the clipboard text
		String queryString = clipboardString.replaceAll("<.+?>", "");
		if (TextHelper.isBlank(queryString)) {
			return false;
		}
		if (!searchContext.isKnownWord(queryString)) {
			return false;
		}
		AppLog.info(TAG, "Using clipboard for query str: " + queryString);
		setQueryText(queryString);
		return true;
	}

	/**
	 * Asks the recognizer for its preferred language with an ordered broadcast, and the receiver
	 * then offers three choices. Chinese stores a Cantonese tag for the YUE package, or else a
	 * traditional or simplified locale from the Chinese prefs. English stores the system default
	 * when it starts with "en-", else a stored "en-" locale, else Locale.ENGLISH. Default removes
	 * the setting and opens the voice input settings. The first two launch recognition straight
	 * away.
	 */
	private void requestVoiceLocale() {
		Intent intentLanguageDetail =
				new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
		intentLanguageDetail.putExtra(
				RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
		sendOrderedBroadcast(intentLanguageDetail, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The reply can arrive after the activity has begun finishing; no dialog is built
				// then.
				if (isFinishing()) {
					AppLog.info(TAG, "ignoring broadcast of language details, because activity " +
							"finishing or destroyed");
					return;
				}
				// getResultExtras(true) gives an empty bundle when the recognizer set no extras,
				// so a missing preference is shown as "<unknown>".
				final Bundle results = getResultExtras(true);
				final String defaultLocale = results.getString(
						RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
				AppLog.info(TAG, "Voice recognition system default locale: " + defaultLocale);
				String targetLabel = getString(R.string.voice_rec_locale_default) + ": ";
				String messageText;
				if (TextHelper.isBlank(defaultLocale)) {
					messageText = targetLabel + "<unknown>";
				} else {
					messageText = targetLabel + defaultLocale;
				}
				String title = getString(R.string.voice_rec_locale_chooser_title);
				androidx.appcompat.app.AlertDialog.Builder loader = new
						androidx.appcompat.app.AlertDialog.Builder(SearchActivity.this);
				loader.setTitle(title);
				loader.setMessage(messageText);
				loader.setCancelable(true);
				loader.setPositiveButton(R.string.voice_rec_locale_chinese,
						(DialogInterface dialog, int which) -> {
							SharedPreferences.Editor editor = searchContext.settings.edit();
							String prefLocaleStr;
							if (Language.forPackage(SearchActivity.this) == Language.YUE) {
								prefLocaleStr = "yue-Hant-HK";
							} else {
								ChinesePrefs prefs = ChinesePrefs.getInstance(SearchActivity.this);
								prefLocaleStr = prefs.isTraditional() ?
										Locale.TRADITIONAL_CHINESE.toString() :
										Locale.SIMPLIFIED_CHINESE.toString();
							}
							editor.putString("voiceRecogLocale", prefLocaleStr);
							editor.apply();
							launchVoiceRecognition();
						});
				loader.setNeutralButton(R.string.voice_rec_locale_english,
						(DialogInterface dialog, int which) -> {
							String localeStr;
							// For example, a system default of "en-GB" is stored as it is, while a
							// default of "fr-FR" with no stored "en-" locale falls back to
							// Locale.ENGLISH.
							if (defaultLocale != null && defaultLocale.startsWith("en-")) {
								localeStr = defaultLocale;
								AppLog.info(TAG,
										"Using system default locale for english: " +
												localeStr);
							} else {
								// keep a previously chosen english locale if there is one
								localeStr = searchContext.settings.getString("voiceRecogLocale", null);
								if (localeStr == null || !localeStr.startsWith("en-")) {
									localeStr = Locale.ENGLISH.toString();
								}
							}
							SharedPreferences.Editor editor = searchContext.settings.edit();
							editor.putString("voiceRecogLocale", localeStr);
							editor.apply();
							launchVoiceRecognition();
						});
				loader.setNegativeButton(R.string.voice_rec_locale_default,
						(DialogInterface dialog, int which) -> {
							SharedPreferences.Editor editor = searchContext.settings.edit();
							editor.remove("voiceRecogLocale");
							editor.apply();
							if (!AppUtils.openVoiceInputSettings(SearchActivity.this)) {
								Toaster.showResToast(SearchActivity.this, R.string.voice_rec_locale_settings_error);
							}
						});
				loader.show();
			}
		}, null, RESULT_OK, null, null);
	}

	/**
	 * Handles the keyboard's action: hides the keyboard, then reapplies the presenter's current
	 * query, if any, as a submitted query.
	 */
	private void submitQuery() {
		BaseQuery queryConfig = searchContext.getQuery();
		hideKeyboard();
		if (queryConfig != null) {
			applyQuery(queryConfig);
		}
	}

	/**
	 * marks the main views as needing a refresh, and refreshes the one currently shown
	 */
	private void refreshContents() {
		if (mainFlipper == null) {
			return;
		}
		AppLog.info(TAG, "Refreshing contents");
		// Each swappable page is marked so that it refreshes once, the next time it is shown; only
		// the page on screen is refreshed now.
		dirtyViewIds.add(R.id.hanziDetailsView);
		dirtyViewIds.add(R.id.handwritingInputView);
		dirtyViewIds.add(R.id.resultsListFlipper);
		updateHint();
		refreshMainView(mainFlipper.getDisplayedChildId());
	}

	/**
	 * @return true if intent has been handled, otherwise false
	 */
	private boolean handleIntent(final Intent intent) {
		// Checks run in a fixed order: backup restore, vocab import from a URI or shared text, an
		// app widget id, a redirect for shared content, and finally a dictionary query URI. A
		// widget intent shows a snackbar but still returns false, so callers go on to try the
		// clipboard.
		AppLog.debug(TAG, "handleIntent: " + intent);
		if (intent == null) {
			return false;
		}
		final String action = intent.getAction();
		if ("com.brisavik.action.DISPLAY_BACKUP_RESTORE_DIALOG".equals(action)) {
			AppLog.debug(TAG, "...intent for restore backup dialog");
			AppUtils.startActivityClass(BackupRestoreActivity.class, this);
			return true;
		} else if ("com.brisavik.action.DISPLAY_IMPORT_VOCAB_DIALOG".equals(action)) {
			final Uri contentUri = intent.getData();
			if (contentUri == null) {
				final String sharedText = intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT);
				if (TextHelper.isBlank(sharedText)) {
					return false;
				} else {
					showVocabImport(sharedText, intent);
				}
			} else {
				showVocabImport(contentUri, intent);
			}
			// The import counts as handled only when the presenter already exists.
			return searchContext != null;
		}
		final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		if (appWidgetId >= 0) {
			AppLog.debug(TAG, "...intent from appwidget: " + appWidgetId);
			CoordinatorLayout coordLayout = findViewById(R.id.coordinator);
			if (coordLayout != null) {
				// long duration
				final Snackbar snackBar = Snackbar.make(coordLayout, R.string.appwidget_snackbar_title, 0);
				snackBar.setAction(R.string.appwidget_snackbar_action,
						(View view) -> onConfigureWidget(appWidgetId, view));
				snackBar.show();
			}
			return false;
		}
		// A redirect is started only when its action differs from the incoming one; an equal
		// action falls through to the query URI parsing below.
		final Intent redirectIntent = RedirectActivity.redirectForSharedContent(intent, this);
		if (redirectIntent != null) {
			AppLog.info(TAG, "resolved intent to: " + redirectIntent);
			if (!AppUtils.equalsNullSafe(action, redirectIntent.getAction())) {
				AppUtils.startActivitySafely(redirectIntent, this);
				return true;
			}
		}
		final Uri uri = intent.getData();
		if (uri == null) {
			return false;
		} else if (queryEditText == null) {
			AnalyticsFacade.logLegacyParams("queryEditTextNull", intent.toString());
			return false;
		}
		try {
			// Any exception while parsing or applying the URI is logged and the intent reported as
			// unhandled.
			final BaseQuery queryConfig = DictionaryUris.parseQueryUri(uri);
			if (!(queryConfig instanceof SearchQuery)) {
				return false;
			}
			final SearchQuery searchQuery = (SearchQuery) queryConfig;
			final String queryTextForBox = searchQuery.getQueryText();
			// A blank query opens the history tab instead of running a search.
			if (TextHelper.isBlank(queryTextForBox)) {
				AppLog.info(TAG, "Using blank query");
				showQuickTab(QuicksView.Tab.HISTORY);
				return true;
			} else {
				// An uncommitted query is set on the presenter before its text goes into the box,
				// whose text watcher may then start its own search for the same text.
				if (!searchQuery.isCommitted()) {
					searchContext.setQuery(searchQuery);
				}
				// a trailing space is appended to plain lowercase pinyin candidates
				final String trueQueryString;
				// For example, "nihao" becomes "nihao ", while "ni3hao" and "Nihao" stay
				// unchanged.
				if (searchQuery.isPinyinCandidate() &&
						Pattern.compile("[a-z]+").matcher(queryTextForBox).matches()) {
					trueQueryString = queryTextForBox + " ";
				} else {
					trueQueryString = queryTextForBox;
				}
				setQueryText(trueQueryString);
				AppLog.info(TAG, "Using query: " + queryConfig);
				return true;
			}
		} catch (Exception e) {
			AppLog.error(TAG, "Invalid queryUri: " + uri);
			return false;
		}
	}

	/**
	 * Refreshes a page only if it was dirty, and removes the mark so the work happens once per
	 * refreshContents. The results page redisplays the current session after clearing its cached
	 * data, or is reset when there is no session; the quicks page needs no work.
	 */
	private void refreshMainView(final int viewId) {
		if (!dirtyViewIds.remove(viewId)) {
			return;
		}
		if (viewId == R.id.hanziDetailsView) {
			HanziPanelView hpv = hanziView;
			if (hpv != null) {
				hpv.refreshDetails();
			}
		} else if (viewId != R.id.quicks) {
			if (viewId == R.id.resultsListFlipper) {
				final LanguageSession languageSession = searchResults;
				if (languageSession == null) {
					resetResults(false);
				} else {
					languageSession.getSessionData().clearCache();
					displayResults(languageSession);
				}
			} else {
				AppLog.warning(TAG, "Unexpected mainViewId: " + viewId);
			}
		}
	}

	/**
	 * Before the keyboard hides, the box text is replaced with its normalized form while the
	 * cursor state is kept; a failure there is logged and the keyboard is still hidden.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = getSystemService(InputMethodManager.class);
		if (imm == null) {
			return;
		}
		try {
			queryEditText.setTextKeepState(getQueryText());
		} catch (Exception e) {
			AnalyticsFacade.logLegacyException("hideInputMethodEditor", e);
		}
		imm.hideSoftInputFromWindow(queryEditText.getWindowToken(), 0);
	}

	/**
	 * A null language hides the info bar; otherwise the bar shows the language's code.
	 */
	private void showInfoLanguage(Language infoLanguage) {
		if (infoBar == null) {
			return;
		} else if (infoLanguage == null) {
			infoBar.setVisibility(View.GONE);
		} else {
			infoBar.setVisibility(View.VISIBLE);
			infoText.setText(infoLanguage.getCode());
		}
	}

	/**
	 * The language bar appears only when the session can cycle languages and has an entry list,
	 * and it is labeled with that list's search language. The info bar shows the collection's
	 * language only when the session can toggle and its stream has a subject.
	 */
	private void updateLanguageBar(LanguageSession languageSession) {
		SearchLang searchLang;
		if (languageSession.canCycleLang()) {
			final SearchEntryStream entryList = languageSession.getEntryList();
			if (entryList != null) {
				searchLang = entryList.getQuery();
			} else {
				searchLang = null;
			}
		} else {
			searchLang = null;
		}
		refreshLanguageBarFor(searchLang);
		Language infoLanguage = null;
		if (languageSession.canToggle()) {
			AnkiCollection subject = languageSession.getSessionData().getStream().getSubject();
			if (subject != null) {
				infoLanguage = subject.getLanguage();
			}
		}
		showInfoLanguage(infoLanguage);
	}

	private void refreshLanguageBarFor(SearchLang searchLang) {
		if (searchLang == null) {
			languageBar.setVisibility(View.GONE);
		} else {
			languageLabel.setText(searchLang.getLowerCaseName(this));
			languageBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing box, missing text and whitespace-only text all count as empty; the raw text is
	 * checked, not the normalized one.
	 */
	private boolean isQueryEmpty() {
		if (queryEditText == null) {
			return true;
		}
		Editable editable = queryEditText.getEditableText();
		if (editable == null) {
			return true;
		}
		return TextHelper.isBlank(editable.toString());
	}

	private void refreshButtons() {
		boolean isQueryEmpty = isQueryEmpty();
		updateControlVisibility(isQueryEmpty);
	}

	/**
	 * Appends the picked character at the end of the box text, wherever the cursor is.
	 */
	private void appendRadicalChar(
			@NonNull RadicalsDatabase.RenderableCharacter hanziChar,
			RadicalsDatabase.RadicalCharacter source) {
		Editable editable = queryEditText.getText();
		editable.append(hanziChar.getText());
	}

	/**
	 * Picks which box buttons show from whether the query is empty and whether the handwriting pad
	 * or the hanzi panel is on screen. Backspace needs one of those views and more than one
	 * character; voice and camera need an empty query outside them; the two hanzi input buttons
	 * need to be outside them with an empty query or one that contains hanzi. For example, one
	 * hanzi typed in the hanzi panel shows clear but not backspace.
	 */
	private void updateControlVisibility(boolean queryEmpty) {
		boolean hanziViewsShown = (handwritingView != null && handwritingView.isShown())
				|| (hanziView != null && hanziView.isShown());
		boolean showCameraImage = queryEmpty && !hanziViewsShown;
		if (backspaceButton != null) {
			boolean showBackspace = !queryEmpty && queryEditText.getEditableText().length() > 1;
			backspaceButton.setVisibility(showBackspace && hanziViewsShown ? View.VISIBLE : View
					.GONE);
		}
		if (clearButton != null) {
			clearButton.setVisibility(queryEmpty ? View.GONE : View.VISIBLE);
		}
		if (voiceButton != null) {
			voiceButton.setVisibility(showCameraImage ? View.VISIBLE : View.GONE);
		}
		if (cameraButton != null) {
			cameraButton.setVisibility(showCameraImage ? View.VISIBLE : View.GONE);
		}
		boolean enableHanziInput = !hanziViewsShown &&
				(queryEmpty || ChineseText.containsHanzi(getQueryText()));
		if (handwritingButton != null) {
			handwritingButton.setVisibility(enableHanziInput ? View.VISIBLE : View.GONE);
		}
		if (hanziButton != null) {
			hanziButton.setVisibility(enableHanziInput ? View.VISIBLE : View.GONE);
		}
	}

	private void onHanziCloseClick(View ignored) {
		closeHanziPanel();
	}

	/**
	 * Does nothing until both the box and the presenter exist; refreshContents calls it again, so
	 * a refresh broadcast also updates the hint.
	 */
	private void updateHint() {
		if (queryEditText == null || searchContext == null) {
			return;
		}
		CharSequence hint = searchContext.getHint();
		queryEditText.setHint(hint);
	}

	/**
	 * Returns null for a blank string or when no translate intent can be built, so callers must
	 * allow for a missing listener. A non-null callback later receives the translated text.
	 */
	@Override
	public View.OnClickListener createListener(final String queryStr,
	                                           TextCallback textCallback) {
		if (TextHelper.isBlank(queryStr)) {
			return null;
		}
		final Intent translateIntent = AppUtils.createGoogleTranslateIntent(queryStr, false,
				getPackageManager());
		if (translateIntent == null) {
			return null;
		}
		return (View v) -> launchTranslate(textCallback, translateIntent, v);
	}

	/**
	 * With a callback, the clipboard is captured now so that a cancelled translation can still be
	 * detected later through a changed clipboard; a null callback clears both static fields.
	 */
	private void launchTranslate(TextCallback callback, Intent intent, View view) {
		if (callback == null) {
			translateCallback = null;
			translateClipboard = null;
		} else {
			translateCallback = callback;
			translateClipboard = AppUtils.getClipboardText(true, this);
		}
		// translate request code
		AppUtils.startActivityForIntentId(intent, 5, this);
	}

	/**
	 * Opens the configuration screen for the widget id that came with the launching intent.
	 */
	private void onConfigureWidget(int appWidgetId, View ignored) {
		AppUtils.startActivitySafely(StackWidgetProvider.createConfigureIntent(
				appWidgetId, this), this);
	}

	/**
	 * set the results adapter, replacing any previous header view
	 *
	 * @param adapter
	 * @param headerView
	 */
	private void setResultsAdapter(ListAdapter adapter, View headerView) {
		// A null adapter leaves the displayed page alone, so callers such as resetResults choose
		// the page themselves.
		if (adapter != null) {
			showMainChild(R.id.resultsListFlipper);
		}
		if (resultsHeaderView != null) {
			resultsList.removeHeaderView(resultsHeaderView);
			resultsHeaderView = null;
		}
		if (headerView != null) {
			resultsList.addHeaderView(headerView);
			resultsHeaderView = headerView;
		}
		// Fast scroll is decided from the count at this moment: 150 rows turn it on and 80 do not;
		// onResultsLoaded turns it on later if the list grows past 100 rows.
		resultsList.setFastScrollEnabled(adapter != null && adapter.getCount() > 100);
		resultsList.setAdapter(adapter);
	}

	/**
	 * With no known cursor, or with the cursor at the end, the last
	 * character is removed. A collapsed cursor deletes the character before it, a selection
	 * deletes the selection, and a cursor at 0 does nothing.
	 */
	private void onBackspaceClick(View ignoredView) {
		try {
			Editable e = queryEditText.getText();
			if (e.length() <= 0) {
				AppLog.debug(TAG, "No query text so backspace does nothing");
				return;
			}
			int start = queryEditText.getSelectionStart();
			int end = queryEditText.getSelectionEnd();
			if (start < 0 || end < 0 || start >= e.length()) {
				// delete the last character
				e.delete(e.length() - 1, e.length());
			} else {
				// For example, with "abc" and a collapsed cursor at 2, index 1 is removed, giving
				// "ac"; a selection from 1 to 3 leaves "a".
				if (start == end) {
					if (start == 0) {
						AppLog.debug(TAG, "not backspacing because cursor at start");
						return;
					} else {
						e.delete(start - 1, start);
					}
				} else {
					e.delete(start, end);
				}
			}
		} catch (Exception e) {
			AppLog.errorWithException(TAG, "Unable to backspace", e);
		}
	}

	/**
	 * Changing the text fires the text watcher, so this also starts or clears a search. Any text
	 * other than the last history pick forgets that pick, so it can be added to history again.
	 * Non-empty text switches to the search header and moves the cursor to the end.
	 */
	private void setQueryText(String queryStr) {
		if (queryEditText == null) {
			AppLog.info(TAG, "Unable to set search text, because search box not yet initialized");
			return;
		}
		if (!AppUtils.equalsNullSafe(queryStr, lastHistoryQuery)) {
			lastHistoryQuery = null;
		}
		try {
			queryEditText.setText(queryStr);
		} catch (Exception e) {
			AnalyticsFacade.logLegacyException("setQueryEditText", e);
			return;
		}
		if (TextHelper.isEmpty(queryStr)) {
			invalidateOptionsMenu();
		} else {
			showSearchHeader(true);
			try {
				queryEditText.setSelection(queryEditText.getText().length());
			} catch (Exception e) {
				AnalyticsFacade.logLegacyExceptionWithParams("queryEditTextSelectionError", e,
						queryStr);
			}
		}
	}

	/**
	 * In the handwriting pad the text and the pad are cleared, in the hanzi panel the text is
	 * cleared and the grid shown, and elsewhere the whole search is reset and the keyboard forced
	 * open.
	 */
	private void onClearClick(View ignoredView) {
		if (mainFlipper.getDisplayedChildId() == R.id.handwritingInputView) {
			setQueryText("");
			if (handwritingView != null) {
				handwritingView.clear();
			}
		} else if (mainFlipper.getDisplayedChildId() == R.id.hanziDetailsView) {
			setQueryText("");
			hanziView.showHanziGrid(true);
		} else {
			resetSearch(true, true);
			showKeyboard(true);
		}
	}

	/**
	 * The session whose results are on screen; resetResults sets it to null, and the language and
	 * cycle handlers check it first.
	 */
	@Nullable
	private LanguageSession searchResults;

	/**
	 * Stores the session, builds a header from the vocab file under its stream if there is one,
	 * and gives the session data to the list as its adapter.
	 */
	private void applyResults(final LanguageSession results) {
		if (mainFlipper == null) {
			AnalyticsFacade.logLegacyErrorWithParams(
					"setQueryResultsButNotYetInitialized",
					String.valueOf(results));
			return;
		}
		searchResults = results;
		final VocabFileList vocabFile = results == null ? null :
				findVocabFile(results.getSessionData().getStream());
		final View headerView = vocabFile == null ? null :
				vocabFile.createView(resultsList, getLayoutInflater());
		setResultsAdapter(results.getSessionData(), headerView);
	}

	/**
	 * Acts only when the session cannot cycle but can cycle languages; it advances the session's
	 * language and reloads the same config in that language.
	 */
	private void onLanguageToggleClick(SearchPresenter searchContext, View view) {
		if (searchResults == null) {
			return;
		}
		if (searchResults.canCycle()) {
			return;
		}
		if (!searchResults.canCycleLang()) {
			return;
		}
		searchResults.cycle();
		searchContext.getSession().loadQuery(searchResults.getConfig(), searchResults.getLang());
	}

	/**
	 * Hides the keyboard and opens the tag's entries under a title; onCoreTagSelected does the
	 * same for core tags.
	 */
	private void onUserTagSelected(WordTag userTag) {
		hideKeyboard();
		showEntryTag(userTag);
	}

	/**
	 * Replaces the results with one text row showing the message; when inflating the header layout
	 * fails, a centered 12sp TextView is built in code instead.
	 */
	private void showMessageHeader(String message) {
		ListAdapter listAdapter = new SingleLayoutAdapter(this) {
			@Override
			public TextView createView(ViewGroup parent) {
				TextView tv;
				try {
					tv = (TextView) SearchActivity.this.getLayoutInflater()
							.inflate(R.layout.result_list_header, parent, false);
				} catch (Exception e) {
					AnalyticsFacade.logCategoryParamsError(
							AnalyticsFacade.LogCategory.SYSTEM, "inflateResourceError", e,
							"resultsListHeader");
					tv = new TextView(SearchActivity.this);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(lp);
				}
				tv.setText(message);
				return tv;
			}
		};
		setResultsAdapter(listAdapter, null);
	}

	private void onCoreTagSelected(EntryItem entryItem) {
		hideKeyboard();
		showEntryTag(entryItem);
	}

	/**
	 * offers to uninstall the given app if it is installed
	 *
	 * @return true if the app is installed, otherwise false
	 */
	private boolean promptInstallApp(AppEdition appEdition, PackageManager packageManager) {
		// Nothing is shown when that edition is not installed.
		if (!appEdition.isInstalled(packageManager)) {
			return false;
		}
		// indefinite duration
		AnnouncementHelper.showSnackbarWithAction(R.id.coordinator,
				getString(R.string.uninstall_free_app_prompt,
						getString(appEdition.shortNameResId)),
				-2, R.string.uninstall_free_app_prompt_action,
				v -> onUninstallClick(appEdition, v), this);
		return true;
	}

	/**
	 * The pick is remembered before the text is set, so setQueryText keeps it and
	 * commitPendingQuery then skips adding it to history again.
	 */
	private void onHistoryItemSelected(String selectedQueryString) {
		if (selectedQueryString == null) {
			return;
		}
		lastHistoryQuery = selectedQueryString;
		setQueryText(selectedQueryString);
		hideKeyboard();
	}

	/**
	 * The chosen tree URI comes back under request code 6 and is passed to the tag manager view.
	 */
	private void requestContentUri() {
		// storage access request code
		FileUtils.startStorageAccess(6, this);
	}

	/**
	 * Collapses runs of two or more whitespace characters into one space, lowercases with the US
	 * locale, cuts the text to 1000 chars and applies full-width normalization. For example, "Ni
	 * Hao" becomes "ni hao"; blank input gives an empty string.
	 */
	private static String normalizeText(String input) {
		if (TextHelper.isBlank(input)) {
			return "";
		}
		String clean = input.replaceAll("[\\s]{2,}", " ");
		String noLower = clean.toLowerCase(Locale.US);
		String str;
		if (noLower.length() > 1000) {
			str = noLower.substring(0, 1000);
		} else {
			str = noLower;
		}
		str = TextHelper.normalizeFullWidth(str).toString();
		return str;
	}

	/**
	 * Starts this same activity class inside the other edition's package, named explicitly by
	 * package and class.
	 */
	private void openProApp(DialogInterface dialog, int which) {
		AnalyticsFacade.logLegacyEvent("runProAppInstead");
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setClassName(AppEdition.HANPING_CHINESE_DICT_PRO.packageName,
				SearchActivity.class.getName());
		AppUtils.startActivitySafely(viewIntent, this);
	}

	/**
	 * Adds the pending query to history only when the session on screen has results. The session's
	 * current query is offered first, so the longest form wins. The pending query is then cleared
	 * whether it was added or skipped as blank or as the last history pick; with no results it is
	 * kept for later.
	 */
	private void commitPendingQuery() {
		if (queryHistory == null) {
			return;
		}
		if (searchResults != null && !searchResults.isEmpty()) {
			BaseQuery lastQueryConfig = searchResults.getLang().getCurrentQuery();
			if (lastQueryConfig instanceof SearchQuery) {
				final SearchQuery lastQuery = (SearchQuery) lastQueryConfig;
				if (!TextHelper.isBlank(lastQuery.getQueryText())) {
					rememberPendingQuery(lastQuery);
				}
			}
			if (pendingQuery == null) {
				return;
			}
			try {
				final String historyQueryString = pendingQuery.getQueryText();
				if (TextHelper.isBlank(historyQueryString)) {
					return;
				} else if (historyQueryString.equals(lastHistoryQuery)) {
					AppLog.debug(TAG,
							"We just clicked history item so not re-adding it (moving to top)");
					return;
				}
				queryHistory.addQuery(pendingQuery);
			} finally {
				pendingQuery = null;
			}
		}
	}

	private void onCameraClick(View ignored) {
		launchCamera();
	}

	/**
	 * Keeps the longer of the pending and new queries by code points, with ties going to the new
	 * one: pending "ni" (2) is replaced by "nihao" (5), while "nihao" stays when "n" arrives. The
	 * last history pick is never stored.
	 */
	private void rememberPendingQuery(SearchQuery queryConfig) {
		if (queryConfig == null) {
			throw new NullPointerException("query null");
		}
		final String queryString = queryConfig.getQueryText();
		if (AppUtils.equalsNullSafe(queryString, lastHistoryQuery)) {
			return;
		}
		if (pendingQuery == null) {
			pendingQuery = queryConfig;
		} else {
			int oldLength = TextHelper.codePointCount(pendingQuery.getQueryText());
			if (TextHelper.codePointCount(queryString) >= oldLength) {
				pendingQuery = queryConfig;
			}
		}
	}

	/**
	 * Stores the never-show flag and drops the button reference, so later visibility updates skip
	 * the camera button for the rest of this screen.
	 */
	private void hideCameraIcon(SearchPresenter searchContext) {
		SharedPreferences.Editor editor = searchContext.getAppContext().preferences.edit();
		editor.putBoolean("#neverShowCameraIconWhenOcrAppNotInstalled", true);
		editor.apply();
		if (cameraButton != null) {
			cameraButton.setVisibility(View.GONE);
			cameraButton = null;
		}
		refreshButtons();
	}

	/**
	 * Without the camera feature, a confirm dialog is shown, but only while resumed; when
	 * AppEdition.isProApp holds, its action hides the camera icon, otherwise it gets no action.
	 */
	private void onCameraButtonClick(SearchPresenter searchContext, View v) {
		if (searchContext.getAppContext().hasChineseCameraFeature()) {
			launchCamera();
		} else {
			Runnable camLaunch;
			if (AppEdition.isProApp(v.getContext())) {
				camLaunch = () -> this.hideCameraIcon(searchContext);
			} else {
				camLaunch = null;
			}
			if (resumed.get()) {
				DialogHelper.showConfirmDialog(this, camLaunch);
			}
		}
	}

	private boolean onVoiceLongClick(View ignored) {
		requestVoiceLocale();
		return true;
	}

	private void onHanziPanelClick(View ignored) {
		showHanziPanel();
	}

	private void onHanziClick(View ignored) {
		openHandwritingSafely();
	}

	/**
	 * Touching the box closes the handwriting pad and the hanzi panel; returning false lets the
	 * box handle the touch as usual.
	 */
	private boolean onQueryTouch(View ignoredView, MotionEvent ignored) {
		if (handwritingView != null && handwritingView.isShown()) {
			closeHandwriting();
		}
		if (hanziView != null && hanziView.isShown()) {
			closeHanziPanel();
		}
		return false;
	}

	/**
	 * Reacts only to an unspecified action id, on key down or with no event; it then submits the
	 * query and consumes the event.
	 */
	private boolean onEditorAction(TextView ignored, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
				&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (event == null) {
				AnalyticsFacade.logLegacyErrorWithParams("onEditorActionEventNull",
						String.valueOf(actionId));
			}
			submitQuery();
			return true;
		}
		return false;
	}

	private void onClearHistoryConfirmed(DialogInterface dialog, int which) {
		handwritingView.clearHistory();
	}

	private void focusQueryBox() {
		queryEditText.requestFocus();
	}

	/**
	 * Opens the system uninstall screen for that edition's package.
	 */
	private void onUninstallClick(AppEdition appEdition, final View ignored) {
		Uri uri = Uri.parse("package:" + appEdition.packageName);
		AppUtils.startActivitySafely(
				new Intent(Intent.ACTION_DELETE, uri), this);
	}

	/**
	 * @return whether the camera icon should never be shown
	 */
	private boolean shouldHideCameraIcon() {
		// Hidden when a licensed user chose never to see it, and whenever
		// AppUtils.isNoVpnProblemPlatform is false.
		if (AppBase.isLicensed() && AppPreferences.getInstance(this).getBoolean(
				"#neverShowCameraIconWhenOcrAppNotInstalled", false)) {
			return true;
		}
		return !AppUtils.isNoVpnProblemPlatform(this);
	}

	/**
	 * Weak reference to the latest instance, read by isActivityAlive without keeping a destroyed
	 * activity in memory.
	 */
	private static WeakReference<SearchActivity> activityRef;

	private static void registerActivity(SearchActivity activity) {
		activityRef = new WeakReference<>(activity);
	}

	/**
	 * Clears the reference only while it still points to this instance, so destroying an older
	 * instance does not erase a newer one's registration.
	 */
	private static void unregisterActivity(SearchActivity activity) {
		final WeakReference<SearchActivity> ref = activityRef;
		if (ref != null && ref.get() == activity) {
			activityRef = null;
		}
	}

	static boolean isActivityAlive() {
		final WeakReference<SearchActivity> ref = activityRef;
		return ref != null && ref.get() != null;
	}

	/**
	 * Builds the UI once the presenter is ready, then decides what the screen starts with. After
	 * the views are wired, the intent, a clipboard word, or a query saved by a back press within
	 * the last minute may fill the box; with none of these the quicks page shows. A startup
	 * message, an announcement or a started foreground service ends setup early, the edition
	 * checks run next, and only if nothing returned earlier is the keyboard shown.
	 */
	private void initViews(SearchPresenter searchPresenter) {
		try {
			setContentView(R.layout.search_activity);
		} catch (final OutOfMemoryError e) {
			AnalyticsFacade.logLegacyException("setContentViewOutOfMemoryError", e);
			throw e;
		}
		// The activity is given to the app context only once the layout is set; onResume sets it
		// again, and onCreate and onPause clear it.
		AppContext.setActivity(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		if (ab == null) {
			throw new NullPointerException("ab null");
		}
		// show custom view
		ab.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.action_bar_search);
		// The same drawer controller also handles back presses and keeps the toggle in sync in
		// onPostCreate and onConfigurationChanged.
		touchGestureListener = new MainMenuController(2, true, this) {
			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
				// hide the keyboard while the drawer is settling or being dragged
				if (newState == 2 || newState == 1) {
					hideKeyboard();
				}
			}
		};
		this.searchContext = searchPresenter;
		queryHistory = SearchHistory.getInstance(searchPresenter.getAppContext().context);
		viewFlipper = findViewById(R.id.double_header_flipper);
		ViewGroup bigListLayout = findViewById(R.id.big_list_base_layout);
		LayoutTransition transition = bigListLayout.getLayoutTransition();
		if (transition != null) {
			transition.setAnimateParentHierarchy(false);
		}
		backspaceButton = findRequiredView(R.id.queryMinimizeButton);
		backspaceButton.setOnClickListener(this::onBackspaceClick);
		clearButton = findRequiredView(R.id.queryClearButton);
		clearButton.setOnClickListener(this::onClearClick);
		cameraButton = findRequiredView(R.id.cameraButton);
		// With the camera feature the button launches the camera; without it the button is dropped
		// when shouldHideCameraIcon says so, and otherwise it opens a dialog.
		if (searchPresenter.getAppContext().hasChineseCameraFeature()) {
			cameraButton.setOnClickListener(this::onCameraClick);
		} else if (shouldHideCameraIcon()) {
			cameraButton.setVisibility(View.GONE);
			cameraButton = null;
		} else {
			cameraButton.setOnClickListener(v -> onCameraButtonClick(searchPresenter, v));
		}
		voiceButton = findRequiredView(R.id.voiceButton);
		// Without a speech recognizer the voice button is hidden and its reference dropped; a
		// stored flag limits to one the analytics event sent when SpeechRecognizer still reports
		// recognition as available.
		if (AppUtils.hasSpeechRecognizer(getPackageManager())) {
			voiceButton.setOnClickListener(new View.OnClickListener() {
				// the locale prompt is only shown on the first click
				private boolean alreadyShown = searchContext.settings.getBoolean(
						"alreadyShownVoiceRecogPrompt", false);

				@Override
				public void onClick(View v) {
					if (alreadyShown) {
						launchVoiceRecognition();
					} else {
						alreadyShown = true;
						SharedPreferences.Editor editor = searchContext.settings.edit();
						editor.putBoolean("alreadyShownVoiceRecogPrompt", true);
						editor.apply();
						requestVoiceLocale();
					}
				}
			});
			voiceButton.setOnLongClickListener(this::onVoiceLongClick);
		} else {
			if (SpeechRecognizer.isRecognitionAvailable(this) && !this.searchContext.settings
					.getBoolean("#alreadyReportedVoiceRecogAvailabilityInconsistency", false)) {
				SharedPreferences.Editor editor = this.searchContext.settings.edit();
				editor.putBoolean("#alreadyReportedVoiceRecogAvailabilityInconsistency", true);
				editor.apply();
				AnalyticsFacade.logLegacyEvent("voiceRecogUnavailableButSpeechRecogAvailable");
			}
			voiceButton.setVisibility(View.GONE);
			voiceButton = null;
		}
		hanziButton = findRequiredView(R.id.hanziButton);
		hanziButton.setOnClickListener(this::onHanziPanelClick);
		handwritingButton = findRequiredView(R.id.handwritingButton);
		handwritingButton.setOnClickListener(this::onHanziClick);
		// This runs before queryEditText is assigned; isQueryEmpty then returns true, and the
		// short-circuits in updateControlVisibility keep it from reading the box.
		refreshButtons();
		queryEditText = findViewById(R.id.searchQuery);
		// Long-pressing the cursor in the box opens the insertion action mode, which this callback
		// fills with wildcard suggestions.
		queryEditText.setCustomInsertionActionModeCallback(selectionActionCallback);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int extraFlags = 0;
		String deviceModel = AnalyticsFacade.getDeviceModel();
		// Full-screen extract editing is turned off at densities of 1 and above, except on one
		// named model; the keyboard action is Done.
		if (dm.density >= 1f && !"e10i".equals(deviceModel)) {
			extraFlags |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		}
		queryEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | extraFlags);
		updateHint();
		queryEditText.setOnTouchListener(this::onQueryTouch);
		queryEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Each edit is normalized first, so onQueryTextChanged sees lowercase, collapsed
				// text and can drop edits that leave it unchanged.
				String convertedString = normalizeQueryText(editable);
				onQueryTextChanged(convertedString);
			}
		});
		queryEditText.setOnEditorActionListener(this::onEditorAction);
		// For one manufacturer in night mode, the box text is forced to white after the original
		// colors are logged.
		if (UiViewUtils.isNightMode(this) && "sony".equalsIgnoreCase(Build.MANUFACTURER)) {
			AppLog.info(TAG, "Overriding search box text color to white: " + Build.MODEL);
			AnalyticsFacade.logLegacyParams("searchBoxTextColorOverride",
					String.valueOf(queryEditText.getTextColors()));
			queryEditText.setTextColor(Color.WHITE);
		}
		languageBar = findViewById(R.id.languageBar);
		// The language bar cycles the session's languages and the info bar toggles the collection
		// language; both act on searchResults.
		languageBar.setOnClickListener(v -> onLanguageToggleClick(searchPresenter, v));
		languageLabel = languageBar.findViewById(R.id.languageLabel);
		titleText = findViewById(R.id.titleText);
		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(this::onBackClick);
		mainFlipper = findViewById(R.id.main_flipper);
		infoBar = findViewById(R.id.infoBar);
		infoBar.setOnClickListener(v -> onLanguageCycleClick(searchPresenter, v));
		infoText = infoBar.findViewById(R.id.infoLabel);
		resultsList = findViewById(R.id.resultsList);
		resultsList.setOnItemClickListener(this::onResultClick);
		resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				final PromoResultAdapter promoResultAdapter =
						findResultsAdapter(resultsList.getAdapter());
				// Reaching idle tells the promo adapter through setScrollIdle; isScrolling feeds
				// isLoading.
				isScrolling = scrollState != SCROLL_STATE_IDLE;
				if (promoResultAdapter != null && scrollState == SCROLL_STATE_IDLE) {
					promoResultAdapter.setScrollIdle(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			                     int totalItemCount) {
			}
		});
		quicksView = findViewById(R.id.quicks);
		// The quicks view is given the same SearchHistory that commitPendingQuery adds to.
		quicksView.setup(queryHistory, searchPresenter.getDisplayConfig());
		quicksView.setOnHistoryItemClickListener(this::onHistoryItemSelected);
		quicksView.setOnUserTagClickListener(w -> onUserTagSelected((WordTag) w));
		quicksView.setOnCoreTagClickListener(w -> onCoreTagSelected((EntryItem) w));
		quicksView.setOnTabChangedListener(this::onQuickTabChanged);
		quicksView.setOnRequestContentUriListener(this::requestContentUri);
		// A toastOnStartup extra on the launching intent is shown as a message through the app
		// context.
		final String toast = getIntent().getStringExtra("toastOnStartup");
		if (!TextHelper.isBlank(toast)) {
			searchContext.getAppContext().showMessage(toast);
		}
		invalidateOptionsMenu();
		// Each source returns early once it has handled the intent or filled the box, so at most
		// one of them applies.
		if (handleIntent(getIntent())) {
			return;
		}
		if (tryClipboardQuery()) {
			return;
		}
		if (isQueryEmpty()) {
			// restore the query cleared by a recent back press
			long backQueryTime = searchContext.settings.getLong("#onBackTimeMillis", -1L);
			// For example, a query saved by a back press 30 seconds ago is restored and one from
			// two minutes ago is not; onBackPressed stored the text Uri-encoded.
			if (System.currentTimeMillis() - backQueryTime < 60000L) {
				String savedQuery = searchContext.settings.getString("#onBackQueryString", "");
				if (!TextHelper.isBlank(savedQuery)) {
					final String queryString = Uri.decode(savedQuery);
					AppLog.info(TAG, "Using recent query string: " + queryString);
					setQueryText(queryString);
				}
			}
		}
		if (isQueryEmpty()) {
			showMainChild(R.id.quicks);
		}
		boolean serviceStarted;
		try {
			// A startup message that is shown ends setup; when the install state is JUST_INSTALLED
			// the drawer also opens.
			if (searchPresenter.getAppContext().showStartupMessage(R.id.coordinator, this)) {
				queryEditText.requestApplyInsets();
				if (AppPreferences.getInstance(this).getInstallState()
						== AppPreferences.InstallState.JUST_INSTALLED) {
					touchGestureListener.openDrawer();
				}
				return;
			}
			CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinator);
			if (coordinatorLayout != null
					&& AppPreferences.getInstance(this).isInstalledLongerThan(604800000L)
					&& ChineseText.isEnabled(this)
					&& AnnouncementHelper.showAppAnnouncement(AppEdition.HANPING_CANTODICT_PRO, coordinatorLayout)) {
				return;
			}
			serviceStarted = AppForegroundService.startServiceIfTriggered(this);
		} catch (final Exception e) {
			// Any exception in this block abandons the rest of setup; only array index errors are
			// logged.
			if (e instanceof ArrayIndexOutOfBoundsException) {
				AnalyticsFacade.logCategoryThrowable(
						AnalyticsFacade.LogCategory.APP,
						"dialogShowArrayIndexOutOfBoundsError", e);
			}
			return;
		}
		if (serviceStarted) {
			return;
		}
		PackageManager pm = getPackageManager();
		// The full edition offers, once and guarded by a stored flag, to uninstall the lite
		// edition when it is installed; the lite edition offers to run the full one when that is
		// installed, and then returns without showing the keyboard.
		switch (searchPresenter.getAppContext().appPackage) {
			case HANPING_CHINESE_DICT_PRO: {
				AppPreferences prefs = getPrefs();
				if (!prefs.getBoolean("#uninstallFreeAppChecked", false)) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("#uninstallFreeAppChecked", true);
					editor.apply();
					promptInstallApp(AppEdition.HANPING_CHINESE_DICT_LITE, pm);
				}
				break;
			}
			case HANPING_CHINESE_DICT_LITE:
				if (AppEdition.HANPING_CHINESE_DICT_PRO.isInstalled(pm)) {
					androidx.appcompat.app.AlertDialog.Builder builder = new
							androidx.appcompat.app.AlertDialog.Builder(this);
					builder.setIcon(AppContext.getAppIconId(this));
					builder.setTitle(AppEdition.HANPING_CHINESE_DICT_LITE.nameResId);
					builder.setMessage(R.string.run_pro_app_instead_message);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.run_pro_app_instead_button,
							this::openProApp);
					builder.setNeutralButton(android.R.string.cancel, null);
					builder.show();
					return;
				}
				break;
			default:
				break;
		}
		// An implicit request, so the system may decline to show the keyboard.
		showKeyboard(false);
	}

	/**
	 * AppBase.initActivity runs before super.onCreate. The activity registers itself and, unless
	 * the first-install service takes over, starts the presenter asynchronously; the InstallHost
	 * below builds the views when the presenter is ready, or offers retry and cancel when it
	 * fails.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppBase.initActivity(this);
		super.onCreate(savedInstanceState);
		resumed.set(true);
		registerActivity(this);
		// No activity is exposed to the app context until initViews has built the UI.
		AppContext.setActivity(null);
		try {
			// splash screen until the search context is ready
			setContentView(2131558573);
		} catch (VerifyError e) {
			AnalyticsFacade.logStartupError("splashScreenVerify", e);
		} catch (Throwable e) {
			AnalyticsFacade.logStartupError("splashScreen", e);
		}
		// When the first-install service starts, this activity finishes without building anything.
		if (FirstTimeInstallService.startIfNeeded(this)) {
			finish();
			return;
		}
		// Receives the presenter or its failure: tryHandle builds the views unless the activity is
		// already finishing, reset finishes the activity, and showMessage handles a failed start.
		InstallHost searchContextCallback = new InstallHost() {
			private final InstallHost self = this;

			private void onRetryClick(DialogInterface dialog, int which) {
				// Retrying starts the presenter again with this same host.
				SearchPresenter.start(SearchActivity.this, self);
			}

			private void onCancelClick(DialogInterface dialog, int which) {
				SearchActivity.this.setResult(RESULT_CANCELED);
				SearchActivity.this.finish();
			}

			private boolean initViewsSafely(SearchPresenter searchPresenter) {
				try {
					SearchActivity.this.initViews(searchPresenter);
					return true;
				} catch (Throwable e) {
					// Any throwable while building the views finishes the activity after an error
					// toast and an analytics log, and tryHandle then reports false.
					Toaster.showResToast(SearchActivity.this, R.string.search_title_error, e.getMessage());
					AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.APP,
							"onCreateSearchContext", e);
					SearchActivity.this.finish();
					return false;
				}
			}

			@Override
			public boolean tryHandle(Object result, Callback connection) {
				return onSearchContextReady((SearchPresenter) result, connection);
			}

			@Override
			public void reset() {
				SearchActivity.this.finish();
			}

			@Override
			public void showMessage(CharSequence message) {
				// When the install is not verified and a store intent exists, the store page opens
				// and this activity finishes instead of showing the dialog.
				if (!InstallVerifier.getInstance(SearchActivity.this).isVerified()) {
					Intent storeIntent = AppStoreLauncher.getInstance(SearchActivity.this)
							.createStoreIntent(AppBase.getInstance().getAppEdition().packageName, true);
					if (storeIntent != null) {
						AppUtils.startActivitySafely(storeIntent, SearchActivity.this);
						SearchActivity.this.finish();
						return;
					}
				}
				if (SearchActivity.this.isFinishing()) {
					AppLog.info(TAG, "activity already finishing so not showing retry dialog asking");
					return;
				}
				try {
					androidx.appcompat.app.AlertDialog.Builder builder =
							new androidx.appcompat.app.AlertDialog.Builder(SearchActivity.this);
					builder.setIcon(AppContext.getAppIconId(SearchActivity.this));
					builder.setTitle(2131951908);
					builder.setMessage(message);
					// The dialog cannot be dismissed without choosing retry or cancel.
					builder.setCancelable(false);
					builder.setPositiveButton(2131952369, this::onRetryClick);
					builder.setNegativeButton(2131951946, this::onCancelClick);
					builder.show();
				} catch (WindowManager.BadTokenException e) {
					// If the window is no longer valid, the message falls back to a toast on the
					// application context.
					AnalyticsFacade.logLegacyException("onBindError", e);
					Toaster.showResToast(SearchActivity.this.getApplicationContext(),
							R.string.search_title_error, SearchActivity.this.getString(2131952317));
				}
			}

			public boolean onSearchContextReady(SearchPresenter searchPresenter, Callback connection) {
				if (UiViewUtils.isActivityFinishedOrDestroyed(SearchActivity.this)) {
					AppLog.info(TAG, "Activity already finishing, so don't bother drawing the UI");
					return false;
				}
				return initViewsSafely(searchPresenter);
			}
		};
		// The refresh receiver is registered before the presenter starts.
		LanguagePreferences.registerReceiver(refreshReceiver, this);
		SearchPresenter.start(this, searchContextCallback);
	}

	/**
	 * The menu is built in onPrepareOptionsMenu each time invalidateOptionsMenu runs; returning
	 * true here lets it be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		if (searchContext == null) {
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// A first press of the search key opens the keyboard; repeats, and presses before the
			// presenter exists, go to the superclass.
			if (event.getRepeatCount() == 0 && queryEditText != null) {
				showKeyboard(true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (searchContext == null) {
			return false;
		}
		// Item 1 is the clear-handwriting-history entry added by onPrepareOptionsMenu; its confirm
		// dialog appears only when the pad exists.
		if (item.getItemId() != 1) {
			return false;
		}
		if (handwritingView != null) {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat
					.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.handwriting_history_dialog_title);
			builder.setMessage(R.string.handwriting_history_clear_dialog_text);
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok, this::onClearHistoryConfirmed);
			builder.setNeutralButton(android.R.string.cancel, null);
			builder.show();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (searchContext == null) {
			return super.onPrepareOptionsMenu(menu);
		}
		// The menu is rebuilt from scratch; the clear history item appears only while the search
		// header and the handwriting pad are shown, and is enabled when the pad has history.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		if (mainFlipper != null && viewFlipper != null
				&& viewFlipper.getDisplayedChild() == 0 && mainFlipper.getDisplayedChildId() ==
				R.id.handwritingInputView) {
			MenuItem item = menu.add(0, 1, 0, getString(R.string.handwriting_history_clear_dialog_text));
			boolean enabled = handwritingView != null && !handwritingView.isHistoryEmpty();
			item.setEnabled(enabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		try {
			super.onPostCreate(savedInstanceState);
		} catch (final IllegalStateException e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.APP,
					"SearchActivity.onPostCreate", e);
			throw e;
		}
		// The drawer controller exists only after initViews, which may not have run yet.
		if (touchGestureListener != null) {
			touchGestureListener.syncToggleState();
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (touchGestureListener != null) {
			touchGestureListener.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		resumed.set(true);
		// Returning to the screen with an empty box tries the clipboard again, except while the
		// install state is JUST_INSTALLED.
		if (searchContext != null) {
			if (searchContext.settings.getInstallState() !=
					AppPreferences.InstallState.JUST_INSTALLED) {
				if (isQueryEmpty()) {
					tryClipboardQuery();
				}
			}
		}
	}

	@Override
	public void onStop() {
		// Saves the app's preferred search language when the screen stops.
		if (searchContext != null) {
			AppContext app = searchContext.getAppContext();
			if (app != null) {
				app.savePrefSearchLang();
			}
		}
		resumed.set(false);
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Dispatches on the request codes this screen starts activities with: 1 entry details, 3
		// voice, 4 camera, 5 translate, 6 storage access; any other code goes to AppBase and the
		// superclass. Nothing is handled before the presenter exists.
		if (searchContext == null) {
			AppLog.info(TAG, "onActivityResult() called but searchContext null");
			return;
		}
		switch (requestCode) {
			case 1: {
				// returned from entry details
				if (!DetailsActivity.dataChanged) {
					break;
				}
				// When details changed data, the flag is reset, the tags list is marked stale, and
				// a user tag query on screen is applied again.
				DetailsActivity.dataChanged = false;
				QuicksView qv = this.quicksView;
				if (qv != null) {
					qv.markTagsStale();
				}
				LanguageSession ls = this.searchResults;
				if (ls == null) {
					break;
				}
				BaseQuery query = ls.getConfig();
				if (query instanceof Tag) {
					Tag t = (Tag) query;
					if (t.isUser()) {
						applyQuery(t);
					}
				}
				break;
			}
			case 2:
				break;
			case 3:
			case 4:
				// voice input or camera
				if (resultCode == RESULT_OK) {
					// Voice and camera results both use the first string of EXTRA_RESULTS as the
					// new query text.
					final ArrayList<String> matches =
							intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (matches != null && !matches.isEmpty()) {
						setQueryText(matches.get(0));
					}
				}
				break;
			case 5:
				// translate
				if (resultCode == RESULT_OK) {
					// The translated text is read as a char sequence extra first and as a string
					// extra second.
					CharSequence o = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
					if (o == null) {
						o = intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT);
					}
					AnalyticsFacade.eventBuilder("generic").setName("translateResultOk")
							.addParam("translation", String.valueOf(o)).send();
					if (o == null) {
						AppLog.debug(TAG, "Could not get translated text from intent data");
					} else if (translateCallback != null) {
						translateCallback.onQuery(o.toString());
						refreshContents();
					}
				} else if (resultCode == RESULT_CANCELED && translateCallback != null) {
					// the translation may have been copied to the clipboard instead
					String newClipboard = AppUtils.getClipboardText(true, this);
					// Clipboard text of 1 to 100 code points that differs from the copy taken in
					// launchTranslate is used as the translation.
					int codePointLen = TextHelper.codePointCount(newClipboard);
					if (codePointLen > 0 && codePointLen <= 100 &&
							!newClipboard.equals(translateClipboard)) {
						AppLog.info(TAG, "using new clipboard text for translation: " +
								newClipboard);
						translateCallback.onQuery(newClipboard);
						refreshContents();
					}
				}
				break;
			case 6: {
				// storage access
				if (resultCode == RESULT_OK && intent != null) {
					final Uri treeUri = intent.getData();
					if (treeUri != null) {
						TagManagerView tmv = getTagManagerView();
						if (tmv != null) {
							tmv.openSearchForUri(treeUri);
						}
					}
				}
				break;
			}
			default:
				AppBase.getInstance().onActivityResult(requestCode, resultCode, intent, this);
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	private void onBackClick(View ignored) {
		showQuickTab(null);
	}

	/**
	 * Empties the list, forgets the session and shows the quicks page; the info bar is hidden only
	 * on request, so showQueryTitle can keep it.
	 */
	private void resetResults(final boolean resetInfoBar) {
		if (isScrolling) {
			isScrolling = false;
		}
		if (resetInfoBar) {
			infoBar.setVisibility(View.GONE);
		}
		searchResults = null;
		setResultsAdapter(null, null);
		showQuicksView();
	}

	/**
	 * Switches to the search header, selects the given tab if any, clears the presenter's query
	 * and the results, and forces the keyboard open for the history tab. The back button passes
	 * null to keep the current tab.
	 */
	private void showQuickTab(QuicksView.Tab tab) {
		showSearchHeader(true);
		if (tab != null) {
			quicksView.selectTab(tab);
		}
		searchContext.setQuery(null);
		resetResults(true);
		if (tab == QuicksView.Tab.HISTORY) {
			showKeyboard(true);
		}
	}

	/**
	 * Runs for every normalized edit. A repeat of the last text is dropped, and a blank first
	 * value only sets lastQuery. Blank text resets the search unless the handwriting pad or hanzi
	 * panel is shown, where only the buttons change. Non-blank text runs a search outside those
	 * views, or shows a toast while the app context is not ready; inside them no search runs until
	 * they close.
	 */
	private void onQueryTextChanged(String newQueryText) {
		if (newQueryText.equals(lastQuery)) {
			return;
		} else if (lastQuery == null && TextHelper.isBlank(newQueryText)) {
			lastQuery = newQueryText;
			return;
		} else {
			lastQuery = newQueryText;
		}
		final ExtendedViewAnimator flipper = this.mainFlipper;
		if (TextHelper.isBlank(newQueryText)) {
			int id = flipper == null ? -1 : flipper.getDisplayedChildId();
			if (id == R.id.handwritingInputView || id == R.id.hanziDetailsView) {
				updateControlVisibility(true);
			} else {
				resetSearch(true, false);
			}
		} else {
			updateControlVisibility(false);
			int id = flipper == null ? -1 : flipper.getDisplayedChildId();
			if (id != R.id.handwritingInputView && id != R.id.hanziDetailsView) {
				if (searchContext.getAppContext().isReady()) {
					runPendingQuery();
				} else {
					searchContext.getAppContext().showToast(R.string.search_not_ready);
				}
			}
		}
		invalidateOptionsMenu();
	}

	/**
	 * Any exception from opening the pad becomes a toast of its message.
	 */
	private void openHandwritingSafely() {
		try {
			openHandwritingPad();
		} catch (final Exception e) {
			Toaster.showToast(this, e.getMessage());
		}
	}

	/**
	 * In touch mode, focus returns to the box on a later pass of the main thread, after the tab
	 * change has been handled.
	 */
	private void onQuickTabChanged(QuicksView.Tab tab) {
		hideKeyboard();

		if (quicksView.isInTouchMode()) {
			AppUtils.getMainHandler().post(this::focusQueryBox);
		}
	}

	/**
	 * Creates the pad on first use and adds it to the main flipper, then resets and shows it.
	 * Recognized characters are written into the box under a one-character span that marks the
	 * character being composed, so each later guess replaces it instead of adding another
	 * character.
	 */
	private void openHandwritingPad() {
		hideKeyboard();
		if (handwritingView == null) {
			handwritingView = new HandwritingInputView(this);
			handwritingView.setId(R.id.handwritingInputView);
			mainFlipper.addView((View) handwritingView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			handwritingView.setOnRecognizeListener(new OnRecognizeListener() {
				// marks the character currently being written
				private final Object composingSpan = new ForegroundColorSpan(
						androidx.core.content.ContextCompat.getColor(SearchActivity.this, R.color
								.edit_text_span_foreground));
				// The code point currently in the box as the composed character; 0 means none.
				private int lastCodePoint;

				// A replacement of 0 removes the composed character. A span of exactly one unit is
				// used as it is; a collapsed or longer span has its position worked out again: the
				// character just before the cursor if it equals the last composed one, else its
				// last occurrence, else no position.
				@Override
				public void onCodePointRecognized(int replacementCodePoint) {
					final String updatedComposingStr, lastComposingStr;
					if (lastCodePoint == 0) {
						lastComposingStr = null;
					} else {
						lastComposingStr =
								TextHelper.codePointToString(lastCodePoint);
					}
					if (replacementCodePoint == 0) {
						updatedComposingStr = null;
					} else {
						updatedComposingStr =
								TextHelper.codePointToString(replacementCodePoint);
					}

					Editable editable = queryEditText.getText();
					int cursorOffset = queryEditText.getSelectionStart();
					int spanStart, spanEnd;
					AppUtils.removeUnderlineSpans(editable);
					int composingSpanStart = editable.getSpanStart(composingSpan);
					int composingSpanEnd = editable.getSpanEnd(composingSpan);
					spanStart = composingSpanStart;
					spanEnd = composingSpanEnd;
					if (composingSpanStart >= 0 &&
							(composingSpanStart == composingSpanEnd ||
									(composingSpanEnd - composingSpanStart) > 1)) {
						AppLog.debug(TAG, "Handwriting span has zero length");
						String queryText = editable.toString();
						if (lastComposingStr == null) {
							spanStart = -1;
							spanEnd = -1;
						} else if (queryText.length() > 0 && cursorOffset > 0 &&
								lastCodePoint == queryText
										.codePointAt(cursorOffset - 1)) {
							// the last composed character is just before the cursor
							spanStart = cursorOffset - 1;
							spanEnd = cursorOffset;
						} else {
							// fall back to the last occurrence of the composed character
							spanStart = queryText.lastIndexOf(lastComposingStr);
							if (spanStart >= 0) {
								spanEnd = spanStart + 1;
							} else {
								spanStart = -1;
								spanEnd = -1;
							}
						}
					}
					// With no position, the new character is inserted at the cursor and spanned;
					// with one, it is deleted for 0 or replaced and spanned again. For example,
					// "大" spanned at 0..1 and a new guess "太" gives "太", still spanned at 0..1.
					editable.removeSpan(composingSpan);
					if (spanStart < 0) {
						if (updatedComposingStr != null) {
							editable.insert(cursorOffset, updatedComposingStr);
							editable.setSpan(composingSpan, cursorOffset, cursorOffset + 1, 0);
						}
					} else if (updatedComposingStr == null) {
						editable.delete(spanStart, spanEnd);
					} else {
						String actualCharStr = editable.toString().substring
								(spanStart, spanEnd);
						// A mismatch between the spanned text and the last composed character is
						// only logged; the replacement still goes ahead.
						if (!actualCharStr.equals(lastComposingStr)) {
							AnalyticsFacade.legacyEventBuilder(
									AnalyticsFacade.LogCategory.GPEN, "handwritingReplacedUnexpected")
									.addParam("replaced", actualCharStr)
									.addParam("lastComposingChar", lastComposingStr)
									.send();
						}
						editable.replace(spanStart, spanEnd, updatedComposingStr);
						editable.setSpan(composingSpan, spanStart, spanStart + 1, 0);
					}
					lastCodePoint = replacementCodePoint;
				}

				@Override
				public void onRecognitionReset() {
					// A reset forgets the composed character without changing the text.
					queryEditText.getText().removeSpan(composingSpan);
					lastCodePoint = 0;
				}
			});
			handwritingView.setOnCloseRequestRunnable(SearchActivity.this::closeHandwriting);
		}
		try {
			// A failure while resetting or showing the pad becomes an error toast; the buttons are
			// refreshed either way.
			handwritingView.reset();
			showMainChild(R.id.handwritingInputView);
		} catch (final Throwable e) {
			AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.GPEN, "handwritingViewOpen", e);
			Toaster.showResToast(this, R.string.error_initializing_handwriting_pad);
		}
		refreshButtons();
	}

	/**
	 * An empty box returns to the quicks page; otherwise the results page shows and the query text
	 * is set again so it runs now that the pad is closed.
	 */
	private void closeHandwriting() {
		if (handwritingView == null) {
			return;
		}
		handwritingView.close();
		String queryString = getQueryText();
		if (TextHelper.isBlank(queryString)) {
			showMainChild(R.id.quicks);
			updateControlVisibility(true);
		} else {
			showMainChild(R.id.resultsListFlipper);
			lastQuery = ""; // makes sure the query is run again
			setQueryText(queryString);
			updateControlVisibility(false);
		}
	}

	/**
	 * Works like closeHandwriting, and also focuses the box when it is empty.
	 */
	private void closeHanziPanel() {
		if (hanziView == null) {
			return;
		}
		hanziView.close();
		String queryStr = getQueryText();
		if (TextHelper.isBlank(queryStr)) {
			showMainChild(R.id.quicks);
			updateControlVisibility(true);
			queryEditText.requestFocus();
		} else {
			showMainChild(R.id.resultsListFlipper);
			lastQuery = ""; // makes sure the query is run again
			setQueryText(queryStr);
			updateControlVisibility(false);
		}
	}

	private void showQuicksView() {
		showMainChild(R.id.quicks);
	}

	/**
	 * Creates the panel on first use and adds it to the main flipper; when construction fails, a
	 * toast is shown and the panel is not opened. Characters picked in the panel are appended to
	 * the box.
	 */
	private void showHanziPanel() {
		if (hanziView == null) {
			try {
				hanziView = new HanziPanelView(this);
			} catch (Exception e) {
				searchContext.getAppContext().showToast(R.string.error_hanzi_panel_init,
						e.getMessage());
				return;
			}
			hanziView.setId(R.id.hanziDetailsView);
			hanziView.setOnHanziCharClickListener(this::appendRadicalChar);
			hanziView.setOnCloseRequestListener(this::onHanziCloseClick);
			hanziView.setZhPrefs(ChinesePrefs.getInstance(this));
			mainFlipper.addView(hanziView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		hideKeyboard();
		showSearchHeader(true);
		showMainChild(R.id.hanziDetailsView);
		refreshButtons();
		hanziView.showHanziGrid(true);
	}

	/**
	 * A failure while applying results is logged and shown as an error header, and the language
	 * bar and scroll position are then left as they were. Otherwise the list scrolls to its top,
	 * and the keyboard hides for applied queries that have results.
	 */
	private void displayResults(final LanguageSession results) {
		try {
			applyResults(results);
		} catch (final Exception e) {
			AnalyticsFacade.errorBuilder("displayResultsError", e)
					.markFatal()
					.addParam("query", String.valueOf(results.getConfig()))
					.addLongParam("timestamp", System.currentTimeMillis())
					.send();
			reportQueryError(results.getConfig(), e);
			return;
		}
		updateLanguageBar(results);
		resultsList.setSelection(0);
		if (pendingQueryRequest && !results.isEmpty()) {
			hideKeyboard();
		}
	}

	/**
	 * Commits the pending query to history, clears the presenter's query and the results, and
	 * hides the language bar. lastQuery is set to an empty string before the text is cleared, so
	 * the text watcher's callback for the empty text is dropped instead of calling resetSearch
	 * again. forceQueryCheck also forgets the query saved by a back press and forces the keyboard
	 * open.
	 */
	public void resetSearch(boolean forceQueryCheck, boolean resetText) {
		commitPendingQuery();
		searchContext.setQuery(null);
		showSearchHeader(true);
		lastQuery = "";
		if (resetText) {
			setQueryText("");
		}
		if (forceQueryCheck) {
			final SharedPreferences.Editor editor = searchContext.settings.edit();
			editor.remove("#onBackQueryString");
			editor.apply();
		}
		searchContext.setQuery(null);
		resetResults(true);
		languageBar.setVisibility(View.GONE);
		updateControlVisibility(true);
		if (forceQueryCheck) {
			showKeyboard(true);
		}
	}

	/**
	 * With force the keyboard is requested explicitly (flags 0); otherwise SHOW_IMPLICIT is used,
	 * which the system may ignore.
	 */
	private void showKeyboard(final boolean force) {
		final InputMethodManager imm = getSystemService(InputMethodManager.class);
		if (imm != null) {
			queryEditText.requestFocus();
			boolean success = imm.showSoftInput(queryEditText, force ?
					0 : InputMethodManager.SHOW_IMPLICIT);
			AppLog.debug(TAG, "showSoftInput(explicit: " + force + "): " + success);
		}
	}

	/**
	 * opens the user group tag with the given name, appending "::" if missing
	 *
	 * @param tagName
	 */
	public boolean selectTagByName(String tagName) {
		// For example, "Verbs" is looked up as "Verbs::" and "Verbs::" as it is; false means no
		// such group or no tag manager view.
		if (!tagName.endsWith("::")) {
			tagName += "::";
		}
		UserGroupTag groupTag =
				searchContext.getDisplayConfig().findUserGroupTag(tagName);
		if (groupTag == null) {
			return false;
		}
		TagManagerView tmv = getTagManagerView();
		if (tmv == null) {
			return false;
		}
		tmv.openSubTags(groupTag);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back goes to the drawer first, then to the handwriting pad, the hanzi panel and the
		// title header. Otherwise a non-empty query is saved Uri-encoded with the current time and
		// the search reset, so initViews can restore it within a minute; only an empty query is
		// passed to the superclass.
		if (touchGestureListener == null || !touchGestureListener.handleBackPressed()) {
			if (handwritingView != null && handwritingView.isShown()) {
				handwritingView.onBack();
			} else if (hanziView != null && hanziView.isShown()) {
				hanziView.verify();
			} else if (viewFlipper != null && viewFlipper.getDisplayedChild() == 1) {
				backButton.performClick();
			} else {
				String queryString = getQueryText();
				// The normalized text is compared, so a query of only whitespace counts as empty.
				if (!"".equals(queryString)) {
					final SharedPreferences.Editor editor = searchContext.settings.edit();
					editor.putString("#onBackQueryString", Uri.encode(queryString));
					editor.putLong("#onBackTimeMillis", System.currentTimeMillis());
					editor.apply();
					resetSearch(false, true);
				} else {
					try {
						super.onBackPressed();
					} catch (Exception e) {
						AnalyticsFacade.logCategoryThrowable(
								AnalyticsFacade.LogCategory.SYSTEM, "onBackPressedError", e);
						finish();
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		// The activity is withdrawn from the app context, promo loading is paused, and the pending
		// query is committed and history saved before the resumed flag is cleared.
		AppContext.setActivity(null);
		try {
			AppBase.getInstance().checkClipboardOnStart();
		} catch (final IllegalStateException e) {
			AnalyticsFacade.logLegacyException("application instance null", e);
		}
		if (searchContext != null) {
			final ListView localResultList = this.resultsList;
			if (localResultList != null) {
				final PromoResultAdapter promoResultAdapter =
						findResultsAdapter(localResultList.getAdapter());
				if (promoResultAdapter != null) {
					promoResultAdapter.pauseLoading();
				}
			}
			if (queryHistory != null) {
				commitPendingQuery();
				queryHistory.save();
			}
		}
		resumed.set(false);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		AppLog.debug(TAG, "onDestroy()");
		// Destroys the presenter and unregisters both the static reference and the refresh
		// receiver.
		if (searchContext != null) {
			searchContext.destroy();
		}
		unregisterActivity(this);
		LanguagePreferences.unregisterReceiver(refreshReceiver, this);
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		if (searchContext != null) {
			searchContext.getAppContext().onLowMemory();
		}
		super.onLowMemory();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (handleIntent(intent)) {
			setIntent(intent);
		} else {
			// intent not handled, resort to trying the clipboard
			tryClipboardQuery();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed.set(true);
		AppContext.setActivity(this);
		// Before initViews there is no list to refresh.
		if (resultsList == null) {
			return;
		}
		if (pendingRefresh) {
			pendingRefresh = false;
			refreshContents();
		}
		final PromoResultAdapter promoResultAdapter = findResultsAdapter(resultsList.getAdapter());
		if (promoResultAdapter != null) {
			promoResultAdapter.setScrollIdle(true);
		}
	}

	/**
	 * setResultsAdapter attaches at most one header, so stepping back one position maps a list row
	 * to its adapter row; ActivityLauncher starts the details screen under request code 1.
	 */
	private void onResultClick(AdapterView parent, View view, int position, long id) {
		hideKeyboard();
		ListAdapter adapter = resultsList.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			// skip the header view
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			position--;
		}
		if (adapter instanceof ResultListAdapter) {
			((ResultListAdapter) adapter).onItemClick(position, id, new ActivityLauncher(this));
		}
	}

	/**
	 * An empty, unfinished stream marks results as awaited; the session's query is remembered for
	 * history before the results are shown.
	 */
	public void onResultsStarted(LanguageSession languageSession) {
		EntryStream entryStream = languageSession.getSessionData().getStream();
		if (!entryStream.isDone() && entryStream.size() == 0) {
			awaitingResults = true;
		}
		BaseQuery lastQueryConfig = languageSession.getLang().getCurrentQuery();
		if (lastQueryConfig instanceof SearchQuery) {
			rememberPendingQuery((SearchQuery) lastQueryConfig);
		}
		displayResults(languageSession);
	}

	/**
	 * Once awaited results have an entry or are done, the language bar is updated; fast scroll
	 * turns on when the list grows past 100 rows and is never turned off here.
	 */
	public void onResultsLoaded(LanguageSession languageSession) {
		if (awaitingResults) {
			EntryStream entryStream = languageSession.getSessionData().getStream();
			if (entryStream.size() > 0 || entryStream.isDone()) {
				awaitingResults = false;
				updateLanguageBar(languageSession);
			}
		}
		if (resultsList != null && resultsList.getCount() > 100 && !resultsList.isFastScrollEnabled()) {
			resultsList.setFastScrollEnabled(true);
		}
	}

	/**
	 * Every failure shows the error header; the database dialog appears only for disk or
	 * corruption errors with a known provider, and only while resumed.
	 */
	public void onQueryLoadError(BaseQuery query, final DictSession provider,
	                             Exception errorCause) {
		reportQueryError(query, errorCause);
		if (SqlUtil.isDiskOrCorruption(errorCause) && provider != null) {
			File dictDir = DictUtils.getDictDir(provider);
			if (resumed.get()) {
				DialogHelper.showDatabaseErrorDialog(this, errorCause, dictDir);
			}
		}
	}

	@Override
	public boolean isLoading() {
		// The list's scrolling state is reported as loading.
		return isScrolling;
	}

	/**
	 * @return whether the list isn't scrolled to its top
	 */
	@Override
	public boolean hasMorePages() {
		AdapterView listView = resultsList;
		return listView != null && listView.getFirstVisiblePosition() > 0;
	}

	/**
	 * @return whether the results footer is shown and the last item of the list is visible
	 */
	@Override
	public boolean isFinished() {
		// Unwraps HeaderListAdapter layers down to the promo adapter and compares its last index
		// with the list's last visible position; any other adapter gives false.
		ListView listView = resultsList;
		if (listView == null) {
			return false;
		}
		Adapter adapter = listView.getAdapter();
		if (adapter == null) {
			return false;
		}
		while (adapter instanceof HeaderListAdapter) {
			adapter = ((HeaderListAdapter) adapter).resultsAdapter;
		}
		if (!(adapter instanceof PromoResultAdapter)) {
			return false;
		}
		PromoResultAdapter promoResultAdapter = (PromoResultAdapter) adapter;
		if (!promoResultAdapter.isFooterShown()) {
			return false;
		}
		int lastAdapterVisible = listView.getLastVisiblePosition();
		return adapter.getCount() - 1 <= lastAdapterVisible;
	}

	/**
	 * Returns the last visible entry's index in the stream, or -1 with no list, no adapter,
	 * nothing visible, an adapter other than the promo one, or a finished stream. Header rows are
	 * subtracted layer by layer: with 12 outer and 10 inner rows, visible position 11 becomes 9,
	 * and a stream of 8 entries clamps that to 7.
	 */
	@Override
	public int getCurrentPage() {
		ListView listView = resultsList;
		if (listView == null) {
			return -1;
		}
		Adapter adapter = listView.getAdapter();
		if (adapter == null) {
			return -1;
		}
		int lastAdapterVisible = listView.getLastVisiblePosition();
		if (lastAdapterVisible < 0) {
			return -1;
		}
		while (adapter instanceof HeaderListAdapter) {
			Adapter inner = ((HeaderListAdapter) adapter).resultsAdapter;
			lastAdapterVisible -= adapter.getCount() - inner.getCount();
			adapter = inner;
		}
		if (!(adapter instanceof PromoResultAdapter)) {
			return -1;
		}
		PromoResultAdapter promoResultAdapter = (PromoResultAdapter) adapter;
		if (promoResultAdapter.getStream().isDone()) {
			return -1;
		}
		EntryStream entryList = promoResultAdapter.getStream();
		return lastAdapterVisible >= entryList.size() ? entryList.size() - 1 : lastAdapterVisible;
	}

	/**
	 * Acts only when the session cannot cycle but can toggle, and its stream has a subject with a
	 * language. After a successful toggle, the app's search language or list language is set from
	 * the new query, and the same config is loaded again.
	 */
	private void onLanguageCycleClick(final SearchPresenter searchContext, final View view) {
		if (searchResults == null) {
			return;
		}
		if (searchResults.canCycle()) {
			return;
		}
		if (!searchResults.canToggle()) {
			return;
		}
		final AnkiCollection subject = searchResults.getSessionData().getStream().getSubject();
		if (subject == null || subject.getLanguage() == null) {
			return;
		}
		if (searchResults.toggle()) {
			AppLog.debug(TAG, "Cycled lang context to query: " + searchResults.getLang().getCurrentQuery());
			final BaseQuery queryConfig = searchResults.getLang().getCurrentQuery();
			if (queryConfig != null) {
				final AppContext appContext = searchContext.getAppContext();
				if (queryConfig instanceof SearchQuery) {
					final Language language = ((SearchQuery) queryConfig).getLanguage();
					if (language != null) {
						appContext.setSearchLang(language);
					}
				} else if (queryConfig instanceof Tag) {
					appContext.setLangForLists(((Tag) queryConfig).getLangCode());
				}
			}
			searchContext.getSession().loadQuery(searchResults.getConfig(),
					searchResults.getLang());
		}
	}

	private void reportQueryError(BaseQuery query, Exception exception) {
		showErrorMessage(exception);
	}

	/**
	 * A null exception or an empty message shows the generic unknown-error text; otherwise the
	 * message itself appears in the results header.
	 */
	private void showErrorMessage(Exception exception) {
		final String message = exception == null ? null : exception.getMessage();
		final String errorString = TextUtils.isEmpty(message) ?
				getString(R.string.translate_text_unknown_error) : message;
		showErrorText(errorString);
	}

	private void showErrorText(String queryText) {
		showMessageHeader(getString(R.string.search_title_error, queryText));
	}

	/**
	 * Opens the import as a titled query; source is the content URI or the shared text that
	 * handleIntent found.
	 */
	public void showVocabImport(Object source, Intent intent) {
		showQueryTitle(new VocabImportQuery(source, intent, this), getText(2131952055));
	}

	/**
	 * Returns the normalized text, not the raw box contents, and an empty string before the box
	 * exists.
	 */
	String getQueryText() {
		TextView queryView = queryEditText;
		if (queryView == null) {
			return "";
		}
		return normalizeQueryText(queryView.getEditableText());
	}

	/**
	 * Does nothing when the display config has no query for the tag. For a word tag the details
	 * flag is cleared, so the next request code 1 result does not apply this query again.
	 */
	public void showEntryTag(EntryTag entryTag) {
		SearchPresenter searchContext = this.searchContext;
		if (searchContext == null) {
			AppLog.warning(TAG, "searchContext null");
			return;
		}
		Tag tagQuery = searchContext.getDisplayConfig().tagQueryFor(entryTag);
		if (tagQuery == null) {
			return;
		}
		showQueryTitle(tagQuery, entryTag.getSortName());
		if (entryTag instanceof WordTag && DetailsActivity.dataChanged) {
			DetailsActivity.dataChanged = false;
		}
	}

	/**
	 * The names the vocab import uses once it has finished: refreshList resets the search,
	 * showTag opens the imported tag and showTagGroup the imported group.
	 */
	public void refreshList(boolean forceQueryCheck, boolean resetText) {
		resetSearch(forceQueryCheck, resetText);
	}

	public void showTag(EntryTag entryTag) {
		showEntryTag(entryTag);
	}

	public boolean showTagGroup(String groupName) {
		return selectTagByName(groupName);
	}
}
