package english;

import app.entry.SimpleWordEntry;
import app.entry.WordEntry;
import app.lookup.LookupItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility for working with English text.
 *
 */
public abstract class EnglishTextUtil {

	/**
	  Common filler English words, used as stop words.
	  */
	public static final String[] STOP_WORDS =
	{ "sth ", "to ", "not ", "not to ", "be ", "become ", "it ", "is ",
		"its ", "it's ", "is it ", "in ", "on ", "at ", "a ", "an ",
		"sb ", "sbs ", "sb's ",
		"the ", "no " };

	/** Matchers for parenthesised text, diacritics and slash-separated words */
	private static final Matcher PARENTHESES =
		Pattern.compile("\\(([^\\(\\)]+)\\)").matcher("");
	/**
	 * Shared matchers keep state between uses.
	 */
	private static final Matcher DIACRITICS =
		Pattern.compile("[āáàçéěèêíǐïîòū]").matcher("");
	/**
	 * Matches lowercase words joined by at least one slash, e.g. "a/b" or "x-1/y".
	 */
	private static final Matcher SLASH_PATTERN =
		Pattern.compile("[a-z0-9\\-]+(?:\\/[a-z0-9\\-]+)+").matcher("");

	/**
	  Constructs a string array each of whose elements is surrounded by spaces.
	  */
	public static String[] padHeadwords(LookupItem lookupItem,
			String[] toFill) {
		// A caller's array of two or more is filled in place and returned; extra elements are
		// untouched.
		if (toFill == null || toFill.length < 2) {
			toFill = new String[2];
		}
		// Items that are not SimpleWordEntry throw ClassCastException.
		WordEntry entry = (SimpleWordEntry) lookupItem;
		toFill[0] = " " + entry.getHeadword() + " ";
		String suffix = entry.getSuffix();
		if (suffix != null) {
			// A suffix from EnglishExtraLanguage already starts with a space, so " up" becomes "
			// up ".
			suffix = " " + suffix + " ";
		}
		toFill[1] = suffix;
		return toFill;
	}

	/** Returns an array with the English headword and suffix in order.  Same as
	 * {@link #padHeadwords} but preserves original string w/o padding. */
	public static String[] headwordPair(SimpleWordEntry entry) {
		// Unlike padHeadwords, no spaces are added and a null suffix stays null.
		return new String[] { entry.getHeadword(), entry.getSuffix() };
	}
}
