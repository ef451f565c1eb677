package app.search;

import com.lannora.dictroid.util.SqlUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * '*' stands for any run of characters and '#' for one character, as toLikePattern maps them to %
 * and _.
 */
public enum WildcardMode {

	/** Leave the query the way it was entered. */
	NONE {
		@Override
		String transform(String clean, boolean isLast, String splitPattern) {
			return clean;
		}
	},
	
	/** Add asterisk to the end of the query for a prefix search. */
	PREFIX {
		@Override
		String transform(String clean, boolean isLast, String splitPattern) {
			if (isLast) {
				// Example: "cat" becomes "cat#*" when isLast is true and "cat*" when it is false.
				// No second star is added.
				clean += "#";
			}
			if (!endsWithStar(clean)) {
				clean += "*";
			}
			return clean;
		}
	},
	
	/** Add asterisk to the beginning of the query for a suffix search. */
	SUFFIX {
		@Override
		String transform(String clean, boolean isLast, String splitPattern) {
			if (isLast) {
				// Example: "cat" becomes "*#cat" when isLast is true.
				clean = "#" + clean;
			}
			return "*" + clean;
		}
	},
	
	/** Prepend and append asterisk query for an infix search. */
	INFIX {
		@Override
		String transform(String clean, boolean isLast, String splitPattern) {
			if (isLast) {
				// Example: "cat" becomes "*#cat#*" when isLast is true.
				clean = "#" + clean + "#";
			}
			return "*" + clean + "*";
		}
	},
	
	/**
	 * Break the query into words and prepend and append asterisk to each word.
	 */
	SPREAD {
		@Override
		String transform(String clean, boolean isLast, String splitPattern) {
			boolean startsWithSpace = clean.startsWith(" ");
			boolean endsWithSpace = clean.endsWith(" ");
			// Example: with the Latin split pattern, "big cat" gives "*big*cat*". A leading space
			// stays after the first star, giving "* big*cat*".
			final String[] parts = clean.split(splitPattern);
			// Happens when the whole text is separators, e.g. ",,," gives "*,,,*".
			if (parts.length == 0) {
				return "*" + clean + "*";
			}
			final StringBuilder sbuf = new StringBuilder();
			for (String part : parts) {
				if ("".equals(part.trim())) {
					continue;
				}
				if (sbuf.length() == 0) {
					sbuf.append('*');
					if (startsWithSpace) {
						sbuf.append(' ');
					}
				} else {
					sbuf.append('*');
				}
				sbuf.append(part);
			}
			if (sbuf.length() == 0) {
				return "*" + clean + "*";
			}
			if (endsWithSpace) {
				sbuf.append(' ');
			}
			sbuf.append('*');
			clean = sbuf.toString();
			return clean;
		}
	};
	
	public static final Pattern wildcardPattern = Pattern
			.compile("[\\#\\*]");
	
	/**
	 * Group 1 holds any '#' characters before the first star, and group 2 holds the rest of the
	 * run.
	 */
	private static final Pattern collapsePattern = Pattern
			.compile("([\\#]*[\\*])([\\#\\*]+)");
	
	/**
	 * Only '*' is dropped, so '#' still counts: "cat#*" gives 4.
	 */
	public static int countChars(String clean) {
		clean = clean.replaceAll("[\\*]", "");
		return clean.length();
	}

	public static boolean isWildcardChar(char c) {
		return c == '*' || c == '#';
	}
	
	/**
	 * Collapses each run of wildcard characters that contains a star: the
	 * stars of the run are merged into a single star that follows the run's
	 * # characters.
	 * 
	 * @param queryStr is the query string.
	 */
	public static String collapseWildcards(String queryStr) {
		if (queryStr == null) {
			return null;
		}
		// A collapsible run needs at least two characters.
		if (queryStr.length() < 2) {
			return queryStr;
		}
		final StringBuffer sbuf = new StringBuffer();
		final Matcher matcher = collapsePattern.matcher(queryStr);
		while (matcher.find()) {
			final String cur = matcher.group(2).replaceAll(
					"[\\*]", "");
			// Example: "cat*#*" becomes "cat#*", and "#**#" becomes "##*". The replacement holds
			// only '#' and '*', so appendReplacement needs no escaping.
			String repl =
					"".equals(cur) ? matcher.group(1) : cur
							+ matcher.group(1);
			matcher.appendReplacement(sbuf, repl);
		}
		matcher.appendTail(sbuf);
		return sbuf.toString();
	}
	
	public static String removeStars(String clean) {
		return clean.replaceAll("[\\*]", "");
	}

	public static String removeWildcards(String clean) {
		return clean.replaceAll("[\\#\\*]", "");
	}
	
	public static String replaceWildcards(String clean, String replacement) {
		return clean.replaceAll("[\\#\\*]", replacement);
	}
	
	public static boolean startsWithWildcard(String clean) {
		if (clean.length() == 0) {
			return false;
		}
		return isWildcardChar(clean.charAt(0));
	}

	public static boolean isWildcardOnly(String str) {
		// True for blank text as well.
		return str.trim().replaceAll("[\\#\\*]", "")
				.length() == 0;
	}

	public static boolean hasWildcard(String str) {
		return wildcardPattern.matcher(str).find();
	}

	/**
	 * Replaces # wildcards with ? and escapes the result with
	 * SqlUtil.escapeSql. * wildcards are left unchanged.
	 */
	public static String toSingleCharPattern(String queryStr) {
		queryStr = queryStr.replaceAll("[\\#]", "?");
		queryStr = SqlUtil.escapeSql(queryStr);
		return queryStr;
	}

	/**
	 * Replaces * wildcards with % and # wildcards with _ and escapes the
	 * result with SqlUtil.escapeSql.
	 */
	public static String toLikePattern(String queryStr) {
		// Example: "ca#*" becomes "ca_%". Wildcards are converted before escapeSql runs.
		queryStr = queryStr.replaceAll("[\\*]", "%");
		queryStr = queryStr.replaceAll("[\\#]", "_");
		queryStr = SqlUtil.escapeSql(queryStr);
		return queryStr;
	}

	public static boolean endsWithStar(String clean) {
		if (clean.length() == 0) {
			return false;
		}
		return clean.charAt(clean.length() - 1) == '*';
	}
	
	public static boolean endsWithWildcard(String clean) {
		if (clean.length() == 0) {
			return false;
		}
		return isWildcardChar(clean.charAt(clean.length() - 1));
	}

	abstract String transform(String clean, boolean isLast, String splitPattern);

	public String applyTo(String clean, boolean isLast,
			String splitPattern) {
		if (clean == null) {
			throw new NullPointerException("text is null");
		}
		// Blank text is returned unchanged, so an all-space query never gains wildcards.
		if ("".equals(clean.trim())) {
			return clean;
		}
		clean = transform(clean, isLast, splitPattern);
		return clean;
	}
}
