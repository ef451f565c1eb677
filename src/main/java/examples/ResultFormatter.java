package examples;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import app.core.ChinesePrefs;
import app.core.Dictionary;
import app.dict.words.Word;

import com.lannora.dictroid.ui.ColoredClickableSpan;
import com.lannora.dictroid.util.TextHelper;

/**
 * Formats example sentences for a list of results.
 */
public final class ResultFormatter {

	private ResultFormatter() {
	}

	/**
	 * Appends the example sentence as a link, with the matched word in bold, then the separator
	 * and the translation when there is one.
	 */
	public static void appendExample(Word example, String translation, Word matched,
			ColoredClickableSpan link, ChinesePrefs settings, String separator,
			SpannableStringBuilder text) {
		ChinesePrefs.HanziType hanziType = settings.getHanziType();
		String sentence = Dictionary.selectText(example, hanziType);
		if (sentence == null)
			return;
		int start = text.length();
		text.append(sentence);
		text.setSpan(link, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		String word = matched == null ? null : Dictionary.selectText(matched, hanziType);
		int at = TextHelper.isBlank(word) ? -1 : sentence.indexOf(word);
		if (at >= 0) {
			text.setSpan(new StyleSpan(Typeface.BOLD), start + at, start + at + word.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (!TextHelper.isBlank(translation))
			text.append(separator).append(translation);
	}
}
