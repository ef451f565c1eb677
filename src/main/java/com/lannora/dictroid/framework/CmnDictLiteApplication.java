/*
 * Application subclass for the Mandarin-only edition: it builds the dictionary, hands out a
 * Mandarin language dictionary as the language support, and creates a free and an extended stroke
 * data source as static constants. Only Language.CMN gets a language object; createLanguageFor and
 * createLanguageSupport both give null for any other language.
 */
package com.lannora.dictroid.framework;

import android.app.Activity;

import com.lannora.dictroid.dict.Dictionary;
import com.lannora.dictroid.lang.LanguageSupport;
import com.lannora.dictroid.lang.cmn.CmnLanguageDictionary;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.word.zh.stroke.StrokeDataSource;

public class CmnDictLiteApplication extends DictroidApplicationBase {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Static initialisers run when the class loads, so both sources exist before any instance's
	 * onCreate is called.
	 */
	public static final StrokeDataSource freeStrokeSource = createStrokeDataSource(StrokeDataSource.StrokeDataSourceType.FREE);
	public static final StrokeDataSource extendedStrokeSource = createStrokeDataSource(StrokeDataSource.StrokeDataSourceType.EXTENDED);

	@Override
	public Dictionary createDictionary(AppContext dictionaryContext) {
		return new DictionaryImpl(dictionaryContext);
	}

	public CmnLanguageDictionary createLanguageFor(Language lang, AppContext dictionaryContext) {
		switch (lang) {
			case CMN:
				return new CmnLanguageDictionary(dictionaryContext);
			default:
				// Callers of createLanguageSupport receive this null for every language other than
				// CMN.
				return null;
		}
	}

	@Override
	public boolean handleActivityResult(final int requestCode, int resultCode, Activity activity) {
		// Reports every activity result as handled, whatever the request or result code.
		return true;
	}

	@Override
	public LanguageSupport createLanguageSupport(Language language, AppContext dictionaryContext) {
		return createLanguageFor(language, dictionaryContext);
	}

	@Override
	public AppEdition getProduct() {
		return AppEdition.HANPING_CHINESE_DICT_PRO;
	}

}
