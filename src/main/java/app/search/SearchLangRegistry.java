/*
 * Static map from language code to SearchLang, filled by SearchLang constructors and guarded by
 * the class lock. Registering a code a second time logs a warning and the later language replaces
 * the earlier one. Lookups trim the code, strip a trailing "_p" and return null with a warning for
 * blank or unknown codes.
 */
package app.search;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class SearchLangRegistry {
	
	private static final String TAG = "p";
	
	private static final Map registry = new HashMap();
	
	static synchronized SearchLang register(SearchLang searchLang) {
		final String code = searchLang.getCode();
		{
			final SearchLang prevLang =
					(SearchLang) registry.get(code);
			if (prevLang != null) {
				FileLog.warning(TAG,
						"searchLangFactory already has code: " + code);
			}
		}
		registry.put(code, searchLang);
		return searchLang;
	}
	
	public static synchronized SearchLang forCode(String searchLangCode) {
		if (TextHelper.isBlank(searchLangCode)) {
			return null;
		}
		String actualCode = searchLangCode.trim();
		// For example " cmn_p " trims to "cmn_p" and is looked up as "cmn".
		if (actualCode.endsWith("_p")) {
			FileLog.warning(TAG,
					"Fixed old style searchLangCode: " + actualCode);
			actualCode = actualCode.substring(0, actualCode.length() - 2);
		}
		final SearchLang searchLang =
				(SearchLang) registry.get(actualCode);
		if (searchLang == null) {
			FileLog.warning(TAG, "Unknown searchLangCode so ignoring: "
					+ actualCode);
			return null;
		}
		return searchLang;
	}
}
