package search;

import com.lannora.dictroid.util.FileLog;

import java.util.Locale;

/**
 * the way a tag can be used in searching corpus of entries
 * 
 * e.g. pulling up entries that have been labelled by the user, or entries that
 * have a specific set of data in the db
 */
public enum TagType {

    USER, CORE;

    private static final String TAG = TagType.class.getSimpleName();

	/**
	 * Accepts the legacy fragments "starred" and "static" for USER and CORE, and otherwise enum
	 * names in any case. Anything else, including null, is logged and gives null.
	 */
	public static TagType parse(String fragment) {
        if ("starred".equalsIgnoreCase(fragment)) {
            return TagType.USER;
        } else if ("static".equalsIgnoreCase(fragment)) {
            return TagType.CORE;
        } else {
            try {
                return TagType.valueOf(fragment.toUpperCase(Locale.US));
            } catch (Exception e) {
                FileLog.error(TAG, "Could not parse uri fragment to type: "
                        + fragment);
                return null;
            }
        }
    }

	/**
	 * Round-trips through parse, for example CORE gives "core", which parses back to CORE.
	 */
	public String toFragment() {
		return name().toLowerCase(Locale.US);
	}

}
