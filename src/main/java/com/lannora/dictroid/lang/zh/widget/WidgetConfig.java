/*
 * Keeps one app widget's display settings and reads and writes them in shared preferences. Keys
 * are built by prefKey: one set per widget id, plus a set for new widgets stored under
 * INVALID_APPWIDGET_ID. The put helpers write both the widget's key and the new-widget key, and
 * getBooleanPref falls back from one to the other. load first resolves the widget's tag query,
 * migrating older stored forms, and returns null if there is none. getRandomPosition keeps a
 * shuffled order of word positions and persists a new one when none is stored or its length no
 * longer fits the word count.
 */
package com.lannora.dictroid.lang.zh.widget;

import search.Tag;
import search.TagType;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the settings of an app widget and static functions that handle
 * their shared prefs
 *
 */
public class WidgetConfig {

	private static final String logTag = "e";

	/**
	 * These field defaults match the defaults loadSettings passes when a key is absent.
	 */
	boolean applyColoring = true;
	boolean autoAdvance = false;
	boolean nightMode = false;
	boolean forceHighRes = true;
	boolean compatibilityMode = false;
	boolean randomizeWordOrder = true;
	/**
	 * Fixed-width lowercase hex numbers joined together, one per word position, forming a shuffled
	 * permutation of 0..count-1 as generated here; getRandomPosition infers the width of 1, 2 or 4
	 * digits from the string length.
	 */
	String randomizedPositions = null;
	boolean showAppIcon = true;
	boolean showToolbar = true;
	boolean showPhonetic = true;
	/**
	 * Set from the resolved Tag's toUri(), so it holds the migrated form rather than necessarily
	 * the raw stored string.
	 */
	Uri tagQueryUri;
	Uri lastShownIntentUri;
	/**
	 * Stored URI-encoded; loadSettings decodes it with Uri.decode.
	 */
	String lastShownKeysStr;

	/**
	 * Writes the value under the widget's key and, for a real widget, also under the new-widget
	 * key, so the last value chosen becomes the default for widgets created later.
	 */
	private static void putStringPref(String key, String value,
			int appWidgetId, UserPreferences prefs) {
		Editor editor = prefs.getEditor();
		String widgetKey = prefKey(key, appWidgetId);
		editor.putString(widgetKey, value);
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			editor.putString(prefKey(key, AppWidgetManager.INVALID_APPWIDGET_ID),
					value);
		}
		editor.apply();
	}

	/**
	 * A null uri is stored as a null string.
	 */
	static void putTagQueryUri(Uri uri, int appWidgetId, UserPreferences prefs) {
		String queryStr = (uri == null) ? null : uri.toString();
		putStringPref("tagQueryUri", queryStr, appWidgetId, prefs);
	}

	/**
	 * Removes every per-widget key, including the legacy wordListUri one; the new-widget defaults
	 * stay unless appWidgetId is itself INVALID_APPWIDGET_ID, in which case those are the keys
	 * removed.
	 */
	static void clearPrefs(UserPreferences prefs, int appWidgetId) {
		Editor editor = prefs.getEditor();
		editor.remove(applyColoringKey(appWidgetId));
		editor.remove(autoAdvanceKey(appWidgetId));

		editor.remove(createTimeMillisKey(appWidgetId));

		editor.remove(lastActionManualIdKey(appWidgetId));
		editor.remove(lastShownDictEntryUriKey(appWidgetId));
		editor.remove(lastShownKeysStrKey(appWidgetId));
		editor.remove(nightModeKey(appWidgetId));
		editor.remove(forceHighResKey(appWidgetId));
		editor.remove(compatibilityModeKey(appWidgetId));
		editor.remove(randomizeWordOrderKey(appWidgetId));
		editor.remove(randomizedPositionsKey(appWidgetId));
		editor.remove(showAppIconKey(appWidgetId));
		editor.remove(showToolbarKey(appWidgetId));
		editor.remove(showPhoneticKey(appWidgetId));
		editor.remove(tagQueryUriKey(appWidgetId));

		{
			// {{ backwards compatibility
			editor.remove(wordListUriKey(appWidgetId));
			// }}
		}

		editor.apply();
	}

	static String applyColoringKey(int appWidgetId) {
		return prefKey("applyColoring", appWidgetId);
	}

	static String autoAdvanceKey(int appWidgetId) {
		return prefKey("autoAdvance", appWidgetId);
	}

	/**
	 * Looks up the widget's own key, then the new-widget key, then returns defaultValue; the false
	 * passed to getBoolean is never used because contains was checked first. Example: with only
	 * showToolbarForNewAppWidgets set to false, widget 7 gets false.
	 */
	static boolean getBooleanPref(String key, boolean defaultValue,
			int appWidgetId, UserPreferences prefs) {
		String widgetKey = prefKey(key, appWidgetId);
		if (prefs.contains(widgetKey)) {
			return prefs.getBoolean(widgetKey, false);
		}

		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			String defaultWidgetKey = prefKey(key,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (prefs.contains(defaultWidgetKey)) {
				return prefs.getBoolean(defaultWidgetKey, false);
			}
		}

		return defaultValue;
	}

	static String compatibilityModeKey(int appWidgetId) {
		return prefKey("compatibilityMode", appWidgetId);
	}

	static String createTimeMillisKey(int appWidgetId) {
		return prefKey("createTimeMillis", appWidgetId);
	}

	static String forceHighResKey(int appWidgetId) {
		return prefKey("forceHighRes", appWidgetId);
	}

	static String lastActionManualIdKey(int appWidgetId) {
		return prefKey("lastActionManualId", appWidgetId);
	}

	static String lastShownDictEntryUriKey(int appWidgetId) {
		return prefKey("lastShownDictEntryUri", appWidgetId);
	}

	static String lastShownKeysStrKey(int appWidgetId) {
		return prefKey("lastShownKeysStr", appWidgetId);
	}

	/** backwards compatibility */
	static String wordListUriKey(int appWidgetId) {
		return prefKey("wordListUri", appWidgetId);
	}

	static String nightModeKey(int appWidgetId) {
		return prefKey("nightMode", appWidgetId);
	}

	/**
	 * Example: ("nightMode", 42) gives "nightModeForAppWidgetId42", and ("nightMode",
	 * INVALID_APPWIDGET_ID) gives "nightModeForNewAppWidgets".
	 */
	static String prefKey(String propName, int appWidgetId) {
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			return propName + "ForNewAppWidgets";
		else
			return propName + "ForAppWidgetId" + appWidgetId;
	}

	static String randomizeWordOrderKey(int appWidgetId) {
		return prefKey("randomizeWordOrder", appWidgetId);
	}

	static String randomizedPositionsKey(int appWidgetId) {
		return prefKey("randomizedPositions", appWidgetId);
	}

	static String showAppIconKey(int appWidgetId) {
		return prefKey("showAppIcon", appWidgetId);
	}

	static String showPhoneticKey(int appWidgetId) {
		return prefKey("showPhonetic", appWidgetId);
	}

	static String showToolbarKey(int appWidgetId) {
		return prefKey("showToolbar", appWidgetId);
	}

	public static WidgetConfig load(int appWidgetId, UserPreferences prefs) {
		return loadSettings(appWidgetId, prefs);
	}

	/**
	 * Returns null when no tag query resolves, so a widget with no stored query gets no config.
	 * Unlike getBooleanPref, each setting here is read from the widget's own key only, with a
	 * fixed default.
	 */
	private static WidgetConfig loadSettings(int appWidgetId,
			UserPreferences prefs) {
		Tag tagQuery = loadTagQuery(appWidgetId, prefs);
		if (tagQuery == null) {
			return null;
		}

		WidgetConfig settings = new WidgetConfig();
		settings.tagQueryUri = tagQuery.toUri();
		settings.applyColoring = prefs
				.getBoolean(applyColoringKey(appWidgetId), true);
		settings.showPhonetic = prefs
				.getBoolean(showPhoneticKey(appWidgetId), true);
		settings.showAppIcon = prefs.getBoolean(showAppIconKey(appWidgetId),
				true);
		settings.showToolbar = prefs
				.getBoolean(showToolbarKey(appWidgetId), true);
		settings.nightMode = prefs.getBoolean(nightModeKey(appWidgetId), false);
		settings.forceHighRes = prefs.getBoolean(forceHighResKey(appWidgetId),
				true);
		settings.compatibilityMode = prefs.getBoolean(
				compatibilityModeKey(appWidgetId), false);
		settings.autoAdvance = prefs.getBoolean(autoAdvanceKey(appWidgetId),
				false);
		settings.randomizeWordOrder = prefs.getBoolean(
				randomizeWordOrderKey(appWidgetId), true);
		settings.randomizedPositions = prefs.getString(
				randomizedPositionsKey(appWidgetId), null);

		{
			String lastShownIntentUriStr = prefs.getString(
					lastShownDictEntryUriKey(appWidgetId), null);
			if (lastShownIntentUriStr == null) {
				settings.lastShownIntentUri = null;
			} else {
				settings.lastShownIntentUri = Uri
						.parse(lastShownIntentUriStr);
			}
		}

		settings.lastShownKeysStr = Uri
				.decode(prefs.getString(lastShownKeysStrKey(appWidgetId), null));
		return settings;
	}

	/**
	 * Resolves the tag in three steps: the current tagQueryUri pref, else the legacy wordListUri
	 * pref via parseLegacyUri, then a rewrite of legacy tag codes in hanping core URIs. Whenever
	 * the tag's URI string differs from what was stored, it is written back, so the next load
	 * takes the first step directly.
	 */
	public static Tag loadTagQuery(int appWidgetId, UserPreferences prefs) {
		String tagQueryUriStr = prefs
				.getString(tagQueryUriKey(appWidgetId), null);
		Tag tag;
		if (!TextHelper.isBlank(tagQueryUriStr)) {
			tag = DictionaryUris.parseTagUri(Uri.parse(tagQueryUriStr));
		} else {
			tag = null;
		}

		{
			// {{ backwards compatibility
			if (tag == null) {
				String wordListUriStr = prefs
						.getString(wordListUriKey(appWidgetId), null);
				if (!TextHelper.isBlank(wordListUriStr)) {
					tag = DictionaryUris.parseLegacyUri(Uri
							.parse(wordListUriStr));
				}
			}
			// }}
		}

		if (tag != null) {
			Uri tagUri = tag.toUri();
			{
				// backwards compatibility check for invalid tagCode
				if ("hanping".equals(tagUri.getScheme())
						&& tagUri.toString().contains("/core/")) {
					Language tagLanguage = Language.fromUri(tagUri);
					String tagCode = tagUri.getLastPathSegment();
					// Codes that already contain "::" are in the current form and are left alone.
					if (!tagCode.contains("::")) {
						// Examples traced through the branches: CMN "hsk3" becomes "hsk::3",
						// "hsk4characters" becomes "hskchars::4", YUE "topspoken" becomes
						// "cantodict::topspoken", and "tonepairs2" becomes "tonepairs::2".
						String legacyTagCode = null;
						// possibly legacy TagCode
						if (tagLanguage == Language.CMN
								&& tagCode.startsWith("hsk")) {
							// An hsk code needs a digit at index 3 to be rewritten, so "hsk" or
							// "hskx" stays unchanged.
							if (tagCode.length() >= 4) {
								char levelChar = tagCode.charAt(3);
								if (Character.isDigit(levelChar)) {
									legacyTagCode = (tagCode
											.endsWith("characters") ? "hskchars"
											: "hsk" + tagCode.substring(4))
											+ "::" + levelChar;
								}
							}
						} else if (tagLanguage == Language.YUE
								&& (tagCode.equals("topspoken") || tagCode
										.equals("topwritten"))) {
							legacyTagCode = "cantodict::" + tagCode;
						} else if (tagCode.startsWith("tonepairs")) {
							legacyTagCode = tagCode.replace("tonepairs",
									"tonepairs::");
						}

						if (legacyTagCode != null
								&& !legacyTagCode.equals(tagCode)) {
							// legacy tagCode found! fix it in the preferences
							AppLog.i(logTag,
									"Updating legacy tagCode: " + tagCode
											+ " to: " + legacyTagCode);

							// replace last codepath segment with the new tag
							// code
							tagQueryUriStr = tagUri.toString().replace(
									"/" + tagCode, "/" + legacyTagCode);

							// update tag
							tagUri = Uri.parse(tagQueryUriStr);

							// Writes the rewritten URI to both the widget and new-widget keys;
							// tagQueryUriStr now matches tagUri, so the check below does not write
							// it again.
							putTagQueryUri(tagUri, appWidgetId, prefs);

							// update local tag
							tag = DictionaryUris.parseTagUri(tagUri);
						}
					}
				}
			}

			// if re-written, update shared preferences with the updated URI
			String updatedTagQueryUriStr = tagUri.toString();
			// tagQueryUriStr is null when the tag came from wordListUri, so this also stores the
			// migrated URI under the tagQueryUri key.
			if (!updatedTagQueryUriStr.equals(tagQueryUriStr)) {
				AppLog.i(logTag, "updating tag query uri pref from: "
						+ tagQueryUriStr + " to: " + updatedTagQueryUriStr);
				prefs.getEditor().putString(tagQueryUriKey(appWidgetId),
						updatedTagQueryUriStr).apply();
			}
		}
		return tag;
	}

	static String tagQueryUriKey(int appWidgetId) {
		return WidgetConfig.prefKey("tagQueryUri", appWidgetId);
	}

	/**
	 * Checks only the widget's own key, without the new-widget fallback that getBooleanPref uses.
	 */
	static boolean hasPref(String prefName, int appWidgetId,
			UserPreferences prefs) {
		String widgetKey = prefKey(prefName, appWidgetId);
		return prefs.contains(widgetKey);
	}

	/**
	 * Same dual write as putStringPref: the value also becomes the default for new widgets.
	 */
	static void putBooleanPref(String key, boolean value, int appWidgetId,
			UserPreferences prefs) {
		Editor editor = prefs.getEditor();
		editor.putBoolean(prefKey(key, appWidgetId), value);
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			editor.putBoolean(prefKey(key, AppWidgetManager.INVALID_APPWIDGET_ID), value);
		}
		editor.apply();
	}

	/**
	 * 
	 * @param position
	 *            the position in the actual count
	 * @return the randomized position
	 */
	public int getRandomPosition(int position, int count, int appWidgetId,
			UserPreferences prefs) {
		if (position < 0 || position >= count)
			throw new IllegalArgumentException("invalid position: " + position
					+ " for count: " + count);

		if (count < 0) {
			throw new IllegalArgumentException("invalid count: " + count);
		}

		// up to 16 items, 1 hex digit
		// up to 256 items, 2 hex digits
		// more than 256 items, 4 hex digits
		int strLength = -1;
		// The stored string is reused only if splitting its length into 1, 2 or 4 digit entries,
		// by the thresholds used to build it, gives exactly count entries. Example: count 20 is
		// stored as 40 characters; 40 is above 16 and at most 512, so the divisor is 2 and 40/2 =
		// 20 matches. If the word count grows to 21, a new order is generated.
		if (randomizedPositions != null) {
			// check for valid randomizedPositions
			// if wordCount has changed...
			int potentialStrLength = randomizedPositions.length();
			int divisor = (potentialStrLength <= 16) ? 1
					: (potentialStrLength <= 512) ? 2 : 4;
			// if not divisible by 1, 2, or 4, then invalid
			if (potentialStrLength % divisor > 0)
				potentialStrLength = -1;
			int potentialCount = potentialStrLength / divisor;
			if (potentialCount == count) {
				strLength = divisor;
			}
		}

		// Shuffles 0..count-1 and encodes each entry as zero-padded hex: 1 digit up to 16 items, 2
		// up to 256, else 4. Example: count 3 shuffled to [2,0,1] gives "201"; for count 20, entry
		// 5 becomes "05".
		if (strLength < 0) {
			AppLog.i(logTag, "generating random positions for count: " + count);
			List<Integer> tempList = new ArrayList<Integer>(count);
			for (int i = 0; i < count; ++i) {
				tempList.add(i);
			}

			Collections.shuffle(tempList);
			strLength = (count <= 16) ? 1 : (count <= 256) ? 2 : 4;
			StringBuilder randomizedPositionsSb = new StringBuilder();
			for (Integer pos : tempList) {
				String posStr = Integer.toHexString(pos);
				for (int j = posStr.length(); j < strLength; ++j) {
					randomizedPositionsSb.append(0);
				}
				randomizedPositionsSb.append(posStr);
			}
			// Throws if any entry needed more hex digits than strLength, which would break the
			// fixed-width slicing below.
			if (randomizedPositionsSb.length() != count * strLength) {
				throw new IllegalStateException("Incorrect randomized str: "
						+ randomizedPositionsSb + " for count: " + count);
			}

			randomizedPositions = randomizedPositionsSb.toString();

			// randomizedPositions have been changed and must be persisted
			Editor editor = prefs.getEditor();
			// Persisted only under the widget's own key, not as a new-widget default, so this
			// widget keeps its order across reloads.
			editor.putString(randomizedPositionsKey(appWidgetId),
					randomizedPositions);

			editor.apply();

			AppLog.i(logTag, "...finished generating random positions for count: "
							+ count);
		}

		// Slices out the entry for position and parses it as hex. Example: "201" with width 1 maps
		// position 0 to 2; with width 2, position 3 reads characters 6 to 8.
		String randomizedPosStr = randomizedPositions.substring(strLength
				* position, strLength * (position + 1));
		int ret = Integer.parseInt(randomizedPosStr, 16);
		if (ret < 0 || ret >= count)
			throw new IllegalStateException("illegal random position: " + ret
					+ " for count: " + count);
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "tagQueryUri=" + tagQueryUri + ", applyColoring="
				+ applyColoring + ", showPhonetic=" + showPhonetic + ", showAppIcon="
				+ showAppIcon + ", nightMode=" + nightMode + ", forceHighRes=" + forceHighRes
				+ ", compatibilityMode=" + compatibilityMode + ", autoAdvance="
				+ autoAdvance + ", randomizeWordOrder=" + randomizeWordOrder
				+ ", lastShownKeysStr=" + lastShownKeysStr
				+ ", lastShownIntentUri=" + lastShownIntentUri;
	}

	/**
	 * Reads the third path segment of tagQueryUri as the TagType; returns null when there is no
	 * URI or it has fewer than three segments.
	 */
	public TagType getTagCode() {
		if (tagQueryUri == null) {
			return null;
		}
		List<String> pathSegments = tagQueryUri.getPathSegments();
		if (pathSegments == null || pathSegments.size() < 3) {
			return null;
		}
		return TagType.parse(pathSegments.get(2));
	}

}
