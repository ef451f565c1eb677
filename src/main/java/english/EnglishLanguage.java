/*
 * Latin-script search language for English, held as a lazily created singleton and built with the
 * shared English stop words.
 */
package english;

import app.search.LatinSearchLang;
import com.lannora.dictroid.util.Language;

public class EnglishLanguage extends LatinSearchLang {

	private static volatile EnglishLanguage instance;

	/**
	 * Use getInstance to access singleton instance.
	 */
	private EnglishLanguage() {
		super("English", "en", EnglishTextUtil.STOP_WORDS, Language.EN);
	}

	public static EnglishLanguage getInstance() {
		// Double-checked locking on the class; the volatile field publishes only the finished
		// instance.
		if (instance == null) {
			synchronized (EnglishLanguage.class) {
				if (instance == null) {
					instance = new EnglishLanguage();
				}
			}
		}
		return instance;
	}

}
