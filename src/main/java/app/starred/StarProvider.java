/*
 * Builds the content URIs and paths for the dictionary app's provider, and queries, inserts and
 * deletes starred words through a ContentResolver. Each path helper picks a "dictroid" or
 * "hanping" prefix, and legacy versions get the older form or none at all. buildUri joins a path
 * with the authority from authorityFor. The star operations take a URI built this way, plus a
 * Word, and map missing results to null, -1 or false.
 */
package app.starred;

import app.dict.words.Word;
import app.dict.words.WordOps;

import app.phonetic.PhoneticUtils;
import search.TagUtils;

import app.analytics.AnalyticsFacade;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.FileLog;

import java.util.Arrays;

/**
 * Utility methods for the dictionary app's ContentProviders.
 */
public abstract class StarProvider {

	private static final String logTag = "a";

	/**
	 * @return the ContentProvider authority of the given package
	 */
	public static String authorityFor(String packageName) {
		return packageName + ".provider";
	}

	static String tagUserPath(Language lang) {
		return "hanping/" + lang + "/tag/user";
	}

	/**
	 * @param legacy is this for a legacy version of the app?
	 * @return the word path, or null for a legacy version
	 */
	static String wordPath(Language lang, boolean legacy) {
		// Legacy versions have no word path, so callers must handle null and skip word-tag
		// queries.
		if (legacy) {
			return null;
		} else {
			return "hanping/" + lang + "/word";
		}
	}

	static String notesPath(Language lang) {
		return "hanping/" + lang + "/tag/user/_notes";
	}

	static Uri buildUri(String path, String authority) {
		return new Uri.Builder()
				.scheme("content")
				.authority(authority)
				.path(path)
				.build();
	}

	/**
	 * @return an URI path for the search start provider
	 */
	static String searchStartPath(Language lang, boolean legacy) {
		if (legacy)
			return "dictroid/" + lang + "/search_start";
		else
			return "hanping/" + lang + "/search_start";
	}

	/**
	 * @param legacy is this for a legacy version of the app?
	 * @return the path of the starred list
	 */
	static String starredPath(Language lang, boolean legacy) {
		if (legacy) {
			return "dictroid/" + lang + "/list/starred";
		} else {
			return "hanping/" + lang + "/tag/user/_starred";
		}
	}

	public static Boolean queryIsStarred(Word word, Uri wordStarUri,
	                                     Context context) {
		final Uri.Builder builder = wordStarUri.buildUpon();
		String keyString = WordOps.toKeyString(word);
		builder.appendPath(keyString);

		Uri uri = builder.build();
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] {"starred"}, null, null, null);
		// A null cursor means the state is unknown, so the result is null rather than false.
		if (cursor == null)
			return null;
		try {
			if (!cursor.moveToFirst()) {
				FileLog.debug(logTag, "empty cursor");
				return null;
			}

			int starredIndex = cursor.getColumnIndex("starred");
			if (starredIndex < 0)
				return null;

			int value = cursor.getInt(starredIndex);
			// The result has three states: 0 gives false, a positive value gives true, and a
			// negative value gives null.
			if (value == 0) {
				return false;
			} else if (value > 0) {
				return true;
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	static long insertStar(Uri starUri, Word word, String comment,
	                       Context context) {
		// legacy providers are served under the dictroid path
		final boolean isLegacyPath = starUri.getEncodedPath().startsWith("/dictroid/");
		final ContentValues values;
		// The key/value columns follow the path form. Legacy rows come from TagUtils and keep the
		// comment in "value", while newer rows are built by the word's language and keep it in
		// "description".
		if (isLegacyPath) {
			values = TagUtils.buildKeyValues(word.getTraditional(),
					word.getSimplified(),
					PhoneticUtils.toPlainText(word.getPhonetic()));
		} else {
			values = word.getLanguage().toContentValues(word.getTraditional(),
					word.getSimplified(),
					PhoneticUtils.toPlainText(word.getPhonetic()));
		}
		if (isLegacyPath) {
			values.put("value", comment);
		} else {
			values.put("description", comment);
		}
		final ContentResolver resolver = context.getContentResolver();
		final Uri insertResult = resolver.insert(starUri, values);
		// A null insert result means the insert failed and gives -1. Otherwise parseId reads the
		// row id from the last path segment of the returned URI.
		if (insertResult == null)
			return -1;

		return ContentUris.parseId(insertResult);
	}

	static boolean deleteStar(Uri uri, Word word, Context context) {
		// toSearchKeys fills the three keys, which are bound in order to the key1, key2 and key3
		// placeholders.
		String[] keys = new String[3];
		WordOps.toSearchKeys(word, keys);
		try {
			// The result is true only if at least one row was removed, so deleting an unstarred
			// word returns false.
			return context.getContentResolver().delete(uri, "key1=? and key2=? and key3=?", keys) >= 1;
		} catch (IllegalArgumentException e) {
			AnalyticsFacade.logCategoryParamsError(
					AnalyticsFacade.LogCategory.USER, "unstarViaProvider",
					e, Arrays.toString(keys));
			Toaster.showToast(context, "Unable to unstar");
			return false;
		}
	}

	static boolean isLegacyVersion(long versionCode) {
		// For example, 906_00_99_99 is legacy, while 906_01_00_00 and above are not.
		if (versionCode < 906_01_00_00L)
			return true;
		return false;
	}
}
