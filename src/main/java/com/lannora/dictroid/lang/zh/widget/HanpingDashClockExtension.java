/*
 * Fills a status display with one Chinese word and its definition, picked from a word list and
 * remembered in preferences under slot 0. An update acquires a dictionary lease, waiting up to 10
 * seconds, runs updateFromDictionary, and releases the lease in a finally block; any failure
 * becomes a status message whose click launches the app. updateFromDictionary loads or creates the
 * saved WidgetState, queries the word list, and saves the chosen word. It then splits the word's
 * key into simplified, traditional and pinyin parts to build the shown text and the intent that
 * opens the word.
 */
package com.lannora.dictroid.lang.zh.widget;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.lang.zh.DictroidContentProvider;
import com.lannora.dictroid.lang.zh.ZhSettings;
import app.analytics.AnalyticsFacade;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Matcher;
import com.lannora.dictroid.util.TextHelper;
import app.lookup.WordUris;
import com.lannora.dictroid.word.zh.Hanzi;
import app.dict.words.Word;
import com.lannora.hanping.app.lite.R;

import java.util.concurrent.atomic.AtomicReference;

public class HanpingDashClockExtension extends com.google.android.a.a.a.a_2 {

	private static final String logTag = HanpingDashClockExtension.class.getSimpleName();

	private Language language;

	@Override
	protected void a(boolean isReconnect) {
		super.a(isReconnect);
		// The update method uses this field for the lease, the word list URI and word URIs, so it
		// must be set before an update runs.
		this.language = Language.fromContext(getApplicationContext());
	}

	@Override
	protected void a(int reason) {
		final AppContext.DictionaryLease lease;
		try {
			// Waits up to 10000 ms for the dictionary; a null lease is turned into an exception so
			// both cases go through the same error handling below.
			lease = AppContext.acquire(language, 10000L, this);
			if (lease == null) {
				throw new IllegalStateException("zh subject not ready");
			}
		} catch (Throwable error) {
			String msg = error.getMessage();
			// The message fills the error_X string and is also passed as plain text; getMessage
			// may be null, which String.valueOf turns into "null".
			publishStatus(getString(R.string.error_X, msg), String.valueOf(msg));
			return;
		}

		final AppContext dictionaryContext = lease == null ? null : lease.getDictionaryContext();
		try {
			if (!updateFromDictionary(dictionaryContext)) {
				return;
			}
		} catch (Throwable error) {
			AnalyticsFacade.logError(AnalyticsFacade.LogCategory.WIDGETS, "performUpdateError", error, this);
			publishStatus(getString(R.string.dictionary_unavailable), "Unable to load dictionary");
			return;
		} finally {
			// Runs after success, after a false return and after a caught error, so the lease is
			// given back in each case.
			lease.release();
		}


	}

	/**
	 * @param dictionaryContext Can be null, in which case the last shown values are used
	 * @return true if successful
	 */
	private boolean updateFromDictionary(final AppContext dictionaryContext) {
		ZhSettings settings = ZhSettings.getInstance(this);
		ZhSettings.ZhSettingsSnapshot settingsSnapshot = settings.getSnapshot();
		// Only slot 0 is used; with nothing saved, a fresh state points at the language's word
		// list and shows pinyin as secondary text.
		WidgetState widgetState = WidgetState.load(0, AppPreferences.getPreferences(this));
		if (widgetState == null) {
			widgetState = new WidgetState();
			widgetState.uri = language.getWordListUri();
			widgetState.showSecondary = true;
		}

		// Without a dictionary the last saved word is shown again; a state that has never saved a
		// key has nothing to show.
		if (dictionaryContext == null) {
			if (widgetState.key == null) {
				AppLog.debug(logTag, "Not using lastShownValues because could not find them: 0");
				return false;
			} else {
				AppLog.debug(logTag, "Using lastShownValues: 0");
			}
		} else {
			final AtomicReference<Pair<Word, String>> found = new AtomicReference<>();

			final WidgetState snapshotState = widgetState;
			final Pair<Word, String> words;
			try {
				// The matcher returns false for the word whose key equals the saved key, recording
				// it with the saved definition in found, and true for every other word.
				words = DictroidContentProvider.queryWordListPair(widgetState.uri,
						new Matcher<Word>() {

							@Override
							public boolean matches(Word simpleWord) {
								if (Hanzi.toKey(simpleWord).equals(snapshotState.key)) {
									found.set(Pair.create(simpleWord, snapshotState.definition));
									return false;
								}
								return true;
							}

						}, this);
			} catch (Exception e) {
				publishStatus(e.getMessage(), null);
				return false;
			}
			final Pair<Word, String> pair;
			// A null result falls back to the previously saved word if the matcher met it;
			// otherwise the word is reported as unknown.
			if (words == null) {
				pair = found.get();
				if (pair == null) {
					publishStatus(getString(R.string.unknown), null);
					return false;
				}
			} else {
				pair = words;
			}
			Word word = pair.first;
			widgetState.wordUri = WordUris.forWord(word);
			widgetState.key = Hanzi.toKey(word);
			widgetState.definition = pair.second;

			// Saving here lets a later update that has no dictionary reuse this word.
			WidgetState.save(AppPreferences.getPreferences(getApplicationContext()), 0, widgetState);
		}

		// The key is read as up to three parts, simplified then traditional then pinyin; missing
		// trailing parts become null.
		final String[] chunks = TextHelper.split(widgetState.key);
		if (chunks == null || chunks.length <= 0) {
			publishStatus(getString(R.string.word_list_unavailable), "Could not query word list");
			return false;
		}
		String simp = chunks[0];
		String trad = chunks.length < 2 ? null : chunks[1];
		String pinyin = chunks.length < 3 ? null : chunks[2];
		if (pinyin != null) {
			pinyin = pinyin.trim();
		}
		final String definition = widgetState.definition;
		// Traditional is used only when the settings do not prefer simplified and the key has a
		// traditional part. E.g. parts ["A", "B", "p"] with traditional preferred gives "B"; parts
		// ["A"] always give "A".
		final String primaryHanzi = !settingsSnapshot.prefersSimplified() && trad != null ? trad : simp;
		final String localizedPinyin = settings.formatPinyin(pinyin);
		// Pinyin is appended after a space only when showSecondary is set and the formatted pinyin
		// is non-empty.
		final String chinese = widgetState.showSecondary
				&& !TextHelper.isEmpty((CharSequence) localizedPinyin) ?
				primaryHanzi + " " + localizedPinyin : primaryHanzi;
		final Uri uri;
		// A saved word URI takes priority; otherwise one is built from the three key parts.
		uri = widgetState.wordUri != null ? widgetState.wordUri : language.getWordUriFactory().createWordUri(
				simp, trad, pinyin);
		publishUpdate(primaryHanzi, chinese, definition, UriBuilder.createWordIntent(uri, this));
		return true;
	}

	private void publishUpdate(final String hanzi, final String hanziPlusPinyin,
							   final String definition, final Intent intent) {
		final String body;
		// An empty or null definition is replaced by placeholder text so the body is never blank.
		if (TextHelper.isEmpty((CharSequence) definition)) {
			body = "<no definition available>";
		} else {
			body = definition;
		}
		a(new com.google.android.a.a.a.b()
				.a(true)
				.a(R.drawable.ic_dashclock)
				.a(hanzi)
				.b(hanziPlusPinyin)
				.c(body)
				.a(intent));
	}

	/**
	 * Passes the status string twice and the error description, which may be null, as the third
	 * text; the attached intent launches the app rather than opening a word.
	 */
	private void publishStatus(String status, String errorDescription) {
		a(new com.google.android.a.a.a.b()
				.a(true)
				.a(R.drawable.ic_dashclock)
				.a(status)
				.b(status)
				.c(errorDescription)
				.a(UriBuilder.createLaunchIntent(this)));
	}

}
