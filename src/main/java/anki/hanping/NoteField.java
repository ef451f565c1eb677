/*
 * Maps note field names to the kinds of content an export can update. fromName returns the first
 * constant, in declaration order, whose matchesName accepts the name, or null when none does. TAGS
 * never matches a name, so it is reached only by direct reference.
 */
package anki.hanping;

import java.util.Locale;

enum NoteField {
	HANZI() {
		boolean matchesName(String fieldName) {
			return "Traditional".equals(fieldName) || "Simplified".equals(fieldName); 
		}
	},
	PRONUNCIATION() {
		boolean matchesName(String fieldName) {
			return "Pinyin".equals(fieldName)
					|| "Jyutping".equals(fieldName);
		}
	},
	ENGLISH() {
		boolean matchesName(String fieldName) {
			return "English".equals(fieldName) || "Prefix".equals(fieldName); 
		}
	},
	MEANING() {
		boolean matchesName(String fieldName) {
			return "Meaning".equals(fieldName);
		}
	},
	NOTES() {
		boolean matchesName(String fieldName) {
			return "Notes".equals(fieldName);
		}
	},
	TIMESTAMP() {
		boolean matchesName(String fieldName) {
			return "Timestamp".equals(fieldName);
		}
	},
	/** this isn't really a field but represents the contents of a word's tags */
	TAGS() {
		boolean matchesName(String fieldName) {
			return false;
		}
	};

	static NoteField fromName(String resultName) {
		for (NoteField noteField : values()) {
			if (noteField.matchesName(resultName)) {
				return noteField;
			}
		}
		return null;
	}

	/**
	 * @return same as name() but more pretty
	 */
	String displayName() {
		// Example: TIMESTAMP becomes "timestamp", then "Timestamp"; underscores would become
		// spaces, and Locale.US keeps the lowercasing independent of the device locale.
		String toString = name().toLowerCase(Locale.US).replaceAll("_", " ");
		return Character.toUpperCase(toString.charAt(0)) + toString.substring(1);
	}

	abstract boolean matchesName(String resultName);
}
