/*
 * Opens the tag manager dialog for one word taken from the launching intent's data URI, optionally
 * tied to a meaning passed in description extras. onCreate validates the intent and hands off to
 * showTagDialog. The dialog's host callbacks map its actions onto the vocabulary loader's
 * TagManager. Dismissing the dialog finishes the activity, and onPause cancels any open dialog.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.R;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import app.dict.entry.Meaning;
import app.lookup.LookupItem;
import app.dict.words.Word;
import app.tags.BaseTag;
import app.tags.TagManager;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class CustomTagSelectorActivity extends Activity {

	private static final String TAG = CustomTagSelectorActivity.class
			.getSimpleName();

	/**
	 * Null before the dialog is created and after onPause clears it.
	 */
	private TagDialogHelper.Cancellable tagDialog = null;

	private void showTagDialog(final Word word, Meaning meaning,
			boolean tagEditingEnabled) {
		final TagManager tagManager = AppBase.getInstance().getVocabLoader();

		tagDialog = TagDialogHelper.showTagManager(
				new TagDialogHelper.TagDialogHost() {

					@Override
					public void deleteTag(String tagName) {
						tagManager.deleteTagAll(tagName);
					}

					@Override
					public String addTag(String tagName) {
						if (null == tagName) {
							throw new NullPointerException("tagName null");
						}
						// Only looks up an existing tag for the word's language and never creates
						// one. Returns its code, or null when the tag or the word is missing.
						BaseTag existing = null == word ? null : tagManager
								.getTagForLang(tagName, word.getLanguage());
						return null == existing ? null : existing.getCode();
					}

					@Override
					public void setSelectedTags(final Set<String> tags) {
						try {
							tagManager.updateWordTags(word, meaning, tags);
						} catch (Exception e) {
							Toaster.showResToast(CustomTagSelectorActivity.this,
									R.string.user_tag_db_update_error);
							AnalyticsFacade.logLegacyException(
									"updateCustomTaggings", e);
						}
					}

					@Override
					public boolean canEdit() {
						return tagEditingEnabled;
					}

					@Override
					public Map getCustomTagMap() {
						try {
							return TagDialogHelper.getTagStates(word,
									tagManager);
						} catch (Exception e) {
							AnalyticsFacade.logLegacyException(
									"userTagDbGetUserTagListsError", e);
							// An empty map lets the dialog show with no tag states instead of
							// failing.
							return Collections.emptyMap();
						}
					}

					@Override
					public void renameTag(String oldTag, String newTag) {
						tagManager.renameTagAll(oldTag, newTag);
					}

					@Override
					public void onDismiss() {
						AppLog.debug(TAG, "onDismiss");
						finish();
					}

				}, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		if (null == intent) {
			finish();
			return;
		}

		Uri uri = intent.getData();

		final LookupItem lookup = DictionaryUris.extractWord(uri);
		// The instanceof test also rejects a null lookup, so only Word lookups reach the dialog.
		if (!(lookup instanceof Word)) {
			Toaster.showToast(AppUtils.getApplicationContextSafe(this),
					"unable to extract simple zh word from: " + uri);
			finish();
			return;
		}
		final Word word = (Word) lookup;

		final String desc = intent
				.getStringExtra("com.brisavik.intent.extra.DESCRIPTION");
		final String descLang = intent
				.getStringExtra("com.brisavik.intent.extra.MEANING_SOURCE");

		// A meaning is attached only for a non-blank description; its source language may still be
		// null.
		Meaning meaning = TextHelper.isBlank(desc) ? null : new Meaning(desc,
				descLang);

		// Editing defaults to on when the extra is absent.
		boolean tagEditingEnabled = intent.getBooleanExtra(
				"com.brisavik.intent.extra.TAG_EDITING_ENABLED", true);

		showTagDialog(word, meaning, tagEditingEnabled);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Clearing the reference keeps a later onPause from cancelling the same dialog again.
		if (null != tagDialog) {
			tagDialog.cancel();
			tagDialog = null;
		}
	}

}
