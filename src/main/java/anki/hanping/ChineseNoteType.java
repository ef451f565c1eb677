/*
 * Base class for Chinese note types: it turns an entry's traditional and simplified headwords plus
 * pronunciation into note field values, and turns stored fields back into a lookup key.
 * buildFieldValues asks the shared dictionary to build a Word from the first three headword
 * strings. It then renders each script in its own pass through appendToneText, which visits the
 * Word with a ToneRenderer that wraps toned pieces in a span named after the language and tone. A
 * missing headword is stored as the other one in brackets, and createCardTypes reads such
 * bracketed values as absent through cleanField, so the two methods mirror each other. Only the
 * two headword fields are reported as writable.
 */
package anki.hanping;

import android.content.Context;

import app.core.ChinesePrefs.HanziType;
import app.core.Dictionary;
import app.dict.words.HeadwordBuilder;
import app.dict.words.Word;
import app.dict.words.WordOps;
import app.notetype.NoteTypeManager;
import app.phonetic.PhoneticVisitor;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.util.Arrays;
import java.util.List;

abstract class ChineseNoteType extends AnkiNoteManager {

	/**
	 * Question templates handed to the superclass; every Chinese subclass gets these same five.
	 */
	private static final CardTemplate[] questionTypes = new CardTemplate[] {
			CardTemplate.HANZI_QUESTION,
			CardTemplate.PRONUNCIATION_QUESTION,
			CardTemplate.CHINESE_MEANING_QUESTION,
			CardTemplate.TONES_QUESTION, CardTemplate.LISTENING_QUESTION };
	
	/**
	 * Built once from the application context in the constructor and used by buildFieldValues to
	 * turn stored headword and pronunciation strings into a Word.
	 */
	private final Dictionary chineseDictionary;
	
	ChineseNoteType(String[] keyFields, String sortField,
			NoteTypeManager mgr, Context appCtxt) {
		super(keyFields, sortField, questionTypes, "zh", mgr, appCtxt);
		this.chineseDictionary = Dictionary.fromContext(appCtxt);
	}

	/**
	 * Headword builder whose append callbacks emit HTML-escaped text. The index passed to each
	 * callback is treated as a tone: a positive index gets span markup, and zero or below is
	 * appended bare.
	 */
	private static class ToneRenderer extends HeadwordBuilder {
		public ToneRenderer(StringBuilder traditional, StringBuilder simplified,
    			PhoneticVisitor phonetic, HanziType type,
				Language options) {
			super(simplified, traditional, phonetic, type, options);
		}

		private static void appendCloseSpan(StringBuilder translatedStr) {
			translatedStr.append("</span>");
		}

		/**
		 * Writes an opening tag made of the language's getLowerName() text followed by _tone and
		 * the number, e.g. _tone3 for tone 3; the class value is written unquoted.
		 */
		private static void appendToneOpen(final int tone, Language options, StringBuilder bldr) {
			bldr.append("<span class=");
			bldr.append(options.getLowerName());
			bldr.append("_tone").append(tone).append('>');
		}

		@Override
		protected void appendString(String word, String pronunciation,
				int index, StringBuilder bldr) {
			// A tone index above zero wraps the escaped word in a tone span; otherwise the escaped
			// word is appended without markup.
			if (index > 0) {
				appendToneOpen(index, options, bldr);
				bldr.append(AnkiNoteManager.escapeSpecialChars(word));
				appendCloseSpan(bldr);
			} else {
				bldr.append(AnkiNoteManager.escapeSpecialChars(word));
			}
		}
		
		@Override
		protected void appendCodePoint(int codePoint, int variant,
				int index, StringBuilder bldr) {
			// Same rule as appendString, but for a single code point escaped through
			// appendEscapedChar.
			if (index > 0) {
				appendToneOpen(index, options, bldr);
				AnkiNoteManager.appendEscapedChar(
						codePoint, bldr);
				appendCloseSpan(bldr);
			} else {
				AnkiNoteManager.appendEscapedChar(
						codePoint, bldr);
			}
		}
		
	}
	
	/**
	 * Render the entry's headwords with tone markup into the given builders.
	 * A builder is left untouched when its character form is not wanted.
	 * 
	 * @param desiredChars the character form being rendered
	 * @param translatedTraditional receives the traditional headword, may be null
	 * @param translatedSimplified receives the simplified headword, may be null
	 */
	private static void appendToneText(Word entry, HanziType desiredChars, 
			StringBuilder translatedTraditional, 
			StringBuilder translatedSimplified) {
		boolean isTraditional = desiredChars.isTraditional();
		final boolean hasTraditional = WordOps.hasTraditional(entry);
		final boolean hasSimplified = WordOps.hasSimplified(entry);
		final boolean formsDiffer = WordOps.hasDistinctForms(entry);
		// A form is rendered when it is the wanted one, when the entry lacks the other form, or
		// for dual-script types when WordOps.hasDistinctForms holds.
		boolean appendTraditional = hasTraditional && (isTraditional || !hasSimplified
				|| 
				desiredChars.isDualScript() && formsDiffer);
		// Example: for a non-traditional type and an entry with both forms, simplified is always
		// rendered, while traditional is rendered only if the type is dual-script and the forms
		// differ.
		boolean appendSimplified = hasSimplified 
				&& (!isTraditional || !hasTraditional 
				|| 
				desiredChars.isDualScript() && formsDiffer);
		// A form that is not wanted reaches the renderer as a null builder, which is how the
		// caller's builder is left untouched.
		if (!appendTraditional) {
			translatedTraditional = null;
		}
		if (!appendSimplified) {
			translatedSimplified = null;
		}
		// No phonetic visitor is supplied; the entry is visited with the renderer, which writes
		// into whichever builders were left non-null.
		ToneRenderer bldr = new ToneRenderer(translatedTraditional, 
				translatedSimplified, null, 
				desiredChars, entry.getLanguage());
		entry.accept(bldr);
	}

	/**
	 * Turns a stored headword field back into text; a bracketed value is the placeholder
	 * buildFieldValues writes for a missing script, so it gives null rather than the other
	 * script's text.
	 */
	private static String cleanField(String field) {
		if (isBracketed(field)) {
			return null;
		}
		return decodeFieldText(field);
	}

	/**
	 * check if a field is of the form "[foo]".
	 * 
	 * @param value
	 * @return true if and only if the value starts with '[' and ends with ']'
	 */
	private static boolean isBracketed(String value) {
		// Example: "[ab]" gives true; "[" gives false because at least two characters are
		// required; null gives false.
		return value != null && value.length() >= 2
				&& value.charAt(0) == '[' && value.charAt(value.length() - 1) == ']';
	}

	@Override
	protected boolean isWritableField(String fieldName) {
		return "Traditional".equals(fieldName)
				|| "Simplified".equals(fieldName);
	}

    @Override
    protected String [] buildFieldValues(List headwords,
            CharSequence wordText, String meaningText, long timestamp) {
		// headwords is read by position: 0 traditional, 1 simplified, 2 pronunciation, the same
		// order createCardTypes returns. The casts expect String elements.
		final String traditionalExisting = (String) headwords.get(0);
		final String simplifiedExisting = (String) headwords.get(1);
		// With both headwords blank there is nothing to build a note from, so null is returned
		// before the dictionary is consulted.
		if (TextHelper.isBlank(traditionalExisting) && TextHelper.isBlank(simplifiedExisting)) {
			return null;
		}
		final String pronunciationAll = (String) headwords.get(2);
		final Word entry = this.chineseDictionary.buildEntry(traditionalExisting, simplifiedExisting, pronunciationAll);
		// The dictionary can fail to build an entry from these strings; null then propagates as
		// "no field values".
		if (entry == null) {
			return null;
		}
		StringBuilder translatedTraditional = new StringBuilder();
		// Each script gets its own pass with the other builder null, so the TRAD pass fills only
		// translatedTraditional and the SIMP pass fills only translatedSimplified.
		appendToneText(entry, HanziType.TRAD, translatedTraditional, null);
		final boolean hasTraditional = !TextHelper.isBlank(translatedTraditional);
		String traditionalHeadword = !hasTraditional ? "" : translatedTraditional.toString();
		String simplifiedHeadword = "";
		StringBuilder translatedSimplified = new StringBuilder();
		appendToneText(entry, HanziType.SIMP, null, translatedSimplified);
		if (!TextHelper.isBlank(translatedSimplified)) {
			simplifiedHeadword = translatedSimplified.toString();
		}
		// a missing headword is filled with the other one in brackets
		if (TextHelper.isBlank(traditionalHeadword)) {
			if (TextHelper.isBlank(simplifiedHeadword)) {
				return null;
			} else {
				// Example: an entry with only simplified text X gives the fields "[X]" and "X";
				// cleanField later reads "[X]" back as null.
				traditionalHeadword = "[" + simplifiedHeadword + "]";
			}
		} else if (TextHelper.isBlank(simplifiedHeadword)) {
			simplifiedHeadword = "[" + traditionalHeadword + "]";
		}
		// Six values, in the slot order of the field names JyutpingNoteType declares: two
		// headwords, the escaped pronunciation, the two text fields as HTML, then the timestamp as
		// id text.
		return new String[] {
				traditionalHeadword,
				simplifiedHeadword,
				escapeSpecialChars(pronunciationAll),
				toHtmlField(wordText),
				toHtmlField(meaningText),
				idToString(timestamp) };
	}

    @Override
    protected List createCardTypes(String [] fieldValues) {
        // Bracketed placeholders become null here, so a note whose simplified field is "[X]" gets
        // a key with null in the simplified slot.
        String traditionalHeadword = cleanField(fieldValues[0]);
        boolean isTraditionalEmpty = TextHelper.isBlank(traditionalHeadword);
        String simplifiedHeadword = cleanField(fieldValues[1]);
        boolean isSimplifiedEmpty = TextHelper.isBlank(simplifiedHeadword);
        // if both headwords are empty, there is no key
        if (isTraditionalEmpty && isSimplifiedEmpty) {
            return null;
        }
        // The pronunciation is decoded but not checked; only the headwords decide whether a key
        // exists.
        String pronunciation = decodeFieldText(fieldValues[2]);
        String [] headwords = new String [] { traditionalHeadword,
                simplifiedHeadword, pronunciation };
        // The key keeps the three-slot order that buildFieldValues reads from its headwords list.
        return Arrays.asList(headwords);
    }
}
