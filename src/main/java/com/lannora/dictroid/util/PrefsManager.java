/*
 * Keeps licensing results and owned product ids in two ContextPrefs stores and guards them with a
 * checksum. The device store is named from the package and the hashed Android ID and takes every
 * write the instance methods make; the optional locked store, named with "locked", is only read.
 * Each write commits its values, then writeChecksum stores a hash of every key not starting with
 * "_" plus the package name, which isValidPrefs recomputes. getInstance builds one shared manager
 * on first use: createInstance drops a locked store that is empty or invalid and rewrites the uid
 * of a device store that fails validation.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Manager for preferences specific to licensing.<br/>
 * WARNING: do NOT commit prefs without also refreshing the checksum
 *
 */
public class PrefsManager {

	private static final String TAG = "g";

	/**
	 * Set once by getInstance and not reset in this class.
	 */
	private static PrefsManager instance;

	/**
	 * lockedPrefs is null when createInstance found it empty or invalid; every reader checks for
	 * that.
	 */
	private final ContextPrefs devicePrefs, lockedPrefs;

	private static final String PREF_UID_TYPE = "uidType";

	private static final String PREF_UID = "uid";

	/**
	 * Stored lower case under the uid type key; isValidPrefs rejects any other value.
	 */
	private enum UidType {
		DEVICE, USER;

		public String toLowerName() {
			// Locale.US keeps the value "device" or "user" under any default locale.
			return name().toLowerCase(Locale.US);
		}
	}

	private static final String PREF_LICENSE_TIME = "lvlTimeMillis";

	private static final String PREF_LICENSE_VALIDITY_TIME = "lvlValidityTimeMillis";

	private static final String PREF_LICENSE_FLAG = "lvl";

	/**
	 * Holds the owned ids as one comma-joined string.
	 */
	private static final String PREF_OWNED_PRODUCTS = "iab";

	private static final String PREF_OWNED_PRODUCTS_TIME = "iabTimeMillis";

	/**
	 * Its leading underscore keeps it out of its own hash in computeChecksum.
	 */
	private static final String PREF_CHECKSUM = "_checksum";

	public enum PrefsOwner {
		OTHER_APP, NO_USER, THIS_USER, OTHER_USER;
	}

	private PrefsManager(ContextPrefs devicePrefs, ContextPrefs lockedPrefs) {
		this.devicePrefs = devicePrefs;
		FileLog.info(TAG, "dynamic prefs: " + devicePrefs);
		this.lockedPrefs = lockedPrefs;
	}

	/**
	 * Copying into a TreeMap puts the keys in sorted order, so the hash does not depend on the
	 * map's iteration order.
	 */
	private static String computeChecksum(ContextPrefs prefs) {
		Map<String, ?> allPrefs = prefs.getAll();
		SortedMap<String, Object> map = new TreeMap<String, Object>(allPrefs);
		// remove self reference and other calculated values
		for(String key : new HashSet<String>(map.keySet())) {
			if (key != null && key.startsWith("_")) {
				map.remove(key);
			}
		}
		// insert package name for preferences based on package name
		map.put("packageName", prefs.getContext().getPackageName());
		return AppUtils.hashSortedMap(map);
	}

	private static PrefsManager createInstance(Context context) {
		String uidHash = AppUtils.getHashedAndroidId(context);

		ContextPrefs lockedPrefs = openPrefs(context, true, uidHash);
		// An empty locked store is treated as absent.
		if (lockedPrefs.isEmpty2()) {
			lockedPrefs = null;
		}

		// ensure not malformed
		if (lockedPrefs != null) {
			if (!isValidPrefs(context, true, lockedPrefs)) {
				ContextPrefs badPrefs = openPrefs(context, true, null);
				isValidPrefs(context, true, badPrefs);
				lockedPrefs = null;
			}
		}

		ContextPrefs dynPrefs = openPrefs(context, false, uidHash);

		// Passing true also requires the stored uid to equal the current hashed Android ID; on
		// failure the uid and checksum are written again.
		if (!isValidPrefs(context, true, dynPrefs)) {
			dynPrefs.contains(PREF_CHECKSUM);
			// clear and record the uid again
			writeUid(context, dynPrefs, true);
		}
		return new PrefsManager(dynPrefs, lockedPrefs);
	}

	/**
	 * For package P and hash h this gives "P_license_h_preferences".
	 */
	private static String getDevicePrefsName(Context context, String userIdHash) {
		return getLicensePrefix(context) + userIdHash + "_preferences";
	}

	/**
	 * Later calls ignore their context and return the first instance.
	 */
	public static PrefsManager getInstance(Context context) {
		if (instance == null) {
			synchronized (PrefsManager.class) {
				if (instance == null) {
					instance = createInstance(AppUtils
							.getApplicationContextSafe(context));
				}
			}
		}
		return instance;
	}

	/**
	 * Three-state: null when the key is absent, otherwise the stored boolean.
	 */
	private static Boolean readLicenseFlag(ContextPrefs prefs) {
		if (prefs.contains(PREF_LICENSE_FLAG)) {
			return prefs.getBoolean(PREF_LICENSE_FLAG, false);
		}
		return null;
	}

	/**
	 * For package P and hash h this gives "P_license_locked_h_preferences"; a blank hash gives
	 * "P_license_locked_preferences".
	 */
	private static String getUserPrefsName(Context context, String uidHash) {
		String prefsName = getLockedPrefsName(context);
		if (!TextHelper.isBlank(uidHash)) {
			prefsName = prefsName + "_" + uidHash;
		}
		return prefsName + "_preferences";
	}

	private static String getLockedPrefsName(Context context) {
		return getLicensePrefix(context) + "locked";
	}

	/**
	 * Used for both stores; a null store yields null, not an empty list.
	 */
	private static List parseLockedProducts(ContextPrefs prefs) {
		if (prefs == null) {
			return null;
		}
		String value = prefs.getString(PREF_OWNED_PRODUCTS, null);
		return splitProductIds(value);
	}

	/**
	 * Returns null for names lacking the license prefix or the "_preferences" suffix.
	 */
	public static PrefsOwner getPrefsOwner(Context context, String prefsName) {
		if (!prefsName.startsWith(getLicensePrefix(context))
				|| !prefsName.endsWith("_preferences")) {
			return null;
		}
		if (!prefsName.startsWith(getLicensePrefix(context))) {
			return PrefsOwner.OTHER_APP;
		}
		String lockedPrefsName = getLockedPrefsName(context);
		// A name no longer than "P_license_locked_preferences" has no hash segment.
		if (prefsName.length() <= lockedPrefsName.length() + "_preferences".length()) {
			return PrefsOwner.NO_USER;
		}
		// Any other name containing the current hashed Android ID belongs to this user.
		if (prefsName.contains(AppUtils.getHashedAndroidId(context))) {
			return PrefsOwner.THIS_USER;
		}
		return PrefsOwner.OTHER_USER;
	}

	private static String getLicensePrefix(Context context) {
		return context.getPackageName() + "_license_";
	}

	private static ContextPrefs openPrefs(Context context, boolean lockedFlag,
			String userIdHash) {
		String prefsName;
		if (lockedFlag) {
			prefsName = getUserPrefsName(context, userIdHash);
		} else {
			// Device prefs are named by the hash, so a null hash is rejected; locked prefs accept
			// null and use the shared name.
			if (userIdHash == null) {
				throw new IllegalArgumentException(
						"device prefs but id hash null");
			}
			prefsName = getDevicePrefsName(context, userIdHash);
		}
		return ContextPrefs.getInstance(prefsName, context);
	}

	public static ContextPrefs openPrefsFor(Context context, boolean lockedFlag) {
		String uidHash = AppUtils.getHashedAndroidId(context);
		return openPrefs(context, lockedFlag, uidHash);
	}

	/**
	 * Null input gives null, blank input an empty list, and blank entries left by the comma split
	 * are dropped.
	 */
	static List splitProductIds(String productIdList) {
		if (productIdList == null) {
			return null;
		}
		if (TextHelper.isBlank(productIdList)) {
			List result = Collections.emptyList();
			return result;
		}
		String[] productIds = TextHelper.splitAndClean(productIdList, "\\,");
		if (productIds == null) {
			return null;
		}
		if (productIds.length == 0) { return Collections.emptyList(); }
		List parsedProducts = new ArrayList();
		for (String id : productIds) {
			if (TextHelper.isBlank(id)) {
				continue;
			}
			parsedProducts.add(id);
		}
		return parsedProducts;
	}

	/**
	 * With deleteFlag the pending clear takes effect at the next commit, so only the uid and uid
	 * type remain before the checksum is written.
	 */
	public static void writeUid(Context context, ContextPrefs prefs,
			boolean deleteFlag) {
		SharedPreferences.Editor editor = prefs.edit();
		// assume prefs invalid, so clear them and rebuild
		if (deleteFlag) {
			editor.commit();
			editor.clear();
		}
		editor.putString(PREF_UID, AppUtils.getHashedAndroidId(context))
				.putString(PREF_UID_TYPE, UidType.DEVICE.toLowerName()).commit();
		writeChecksum(prefs);
	}

	/**
	 * A null list is stored as an empty string, so reads give an empty list rather than null.
	 */
	private static void writeOwnedProducts(List ownedProductIds, long ownedProductsTimeMillis,
			ContextPrefs prefs) {
		FileLog.info(TAG, "setting owned product ids: " + ownedProductIds);
		SharedPreferences.Editor editor = prefs.edit();
		if (ownedProductIds == null) {
			ownedProductIds = Collections.emptyList();
		}
		if (ownedProductIds.isEmpty()) {
			editor.putString(PREF_OWNED_PRODUCTS, "");
		} else {
			StringBuilder builder = new StringBuilder();
			for (String id : (List<String>) ownedProductIds) {
				// The comma goes in before the blank check, so ["a", "", "b"] is stored as "a,,b",
				// and splitProductIds skips the empty slot.
				if (builder.length() > 0) {
					builder.append(',');
				}
				if (TextHelper.isBlank(id)) {
					continue;
				}
				builder.append(id);
			}
			editor.putString(PREF_OWNED_PRODUCTS, builder.toString());
		}
		editor.putLong(PREF_OWNED_PRODUCTS_TIME, ownedProductsTimeMillis);
		editor.commit();
		// The checksum is computed from committed values, so it must follow the commit.
		writeChecksum(prefs);
	}

	/**
	 * Call after every data commit; values written without it fail validation on the next start.
	 */
	private static void writeChecksum(ContextPrefs prefs) {
		prefs.edit()
				.putString(
					PrefsManager.PREF_CHECKSUM, computeChecksum(prefs)).commit();
	}

	/**
	 * @return true if uid known and well formed (checksum, etc), false
	 *         otherwise
	 */
	private static boolean isValidPrefs(Context context, boolean userIdHash,
			ContextPrefs prefs) {
		// Any exception while reading counts as invalid, so a malformed store is never accepted.
		try {
			String prefsName = prefs.getName();
			// check name prefix
			String expectedPrefix = prefs.getContext().getPackageName()
					+ "_";
			// The name must begin with the package name and "_".
			if (!prefsName.startsWith(expectedPrefix)) {
				return false;
			}

			String uid = prefs.getString(PREF_UID, null);
			if (TextHelper.isBlank(uid)) {
				return false;
			}

			String uidType = prefs.getString(PREF_UID_TYPE, null);
			if (TextHelper.isBlank(uidType)) {
				return false;
			}

			// Names outside the locked prefix are device stores; they need the device type and
			// must end with their own uid, which ties the file to that id.
			if (!prefsName.startsWith(getLockedPrefsName(context))) {
				if (!UidType.DEVICE.toLowerName().equals(uidType)) {
					return false;
				}
				if (!prefsName.endsWith(uid + "_preferences")) {
					return false;
				}
			}

			// When userIdHash is true, a device uid must match the current hashed Android ID and a
			// user uid the AppPreferences user hash.
			if (UidType.DEVICE.toLowerName().equals(uidType)) {
				if (userIdHash) {
					if (!uid.equals(AppUtils.getHashedAndroidId(context))) {
						return false;
					}
				}
			} else if (UidType.USER.toLowerName().equals(uidType)) {

				if (userIdHash) {
					if (!uid.equals(AppPreferences.getInstance(context)
							.getUserIdHash())) {
						return false;
					}
				}
			} else {
				return false;
			}

			String checksum = prefs.getString(PrefsManager.PREF_CHECKSUM, null);
			if (TextHelper.isBlank(checksum)) {
				return false;
			}
			// The checksum must match a fresh hash of the current contents.
			if (!checksum.equals(computeChecksum(prefs))) {
				return false;
			}

			// check license flag has associated time
			if (null != prefs.getString(PREF_LICENSE_FLAG, null)
					&& prefs.getLong(PREF_LICENSE_TIME, -1) < 0) {
				return false;
			}

			if (null != prefs.getString(PREF_OWNED_PRODUCTS, null)
					&& prefs.getLong(PREF_OWNED_PRODUCTS_TIME, -1) < 0) {
				return false;
			}
		} catch (Throwable t) {
			// treat any error as invalid
			return false;
		}
		// return not-corrupt
		return true;
	}

	/**
	 * A true flag in the locked store wins; a false or missing one there falls back to the device
	 * store, which may give null.
	 */
	public Boolean getLicenseFlag() {
		Boolean flag;
		if (lockedPrefs != null) {
			flag = readLicenseFlag(lockedPrefs);
			if (Boolean.TRUE.equals(flag)) {
				return flag;
			}
		}
		return readLicenseFlag(devicePrefs);
	}

	/**
	 * -1 when no validity time was stored.
	 */
	public long getLicenseValidityTime() {
		return devicePrefs.getLong(PrefsManager.PREF_LICENSE_VALIDITY_TIME, -1);
	}

	/**
	 * If either list is null or empty the other is returned as is, possibly null; otherwise the
	 * locked ids come first, followed by the device ids not already present.
	 */
	public List getOwnedProducts() {
		// check locked and device prefs
		List lockedProducts = parseLockedProducts(lockedPrefs);
		FileLog.info(TAG, "locked prefs: " + lockedProducts);
		List deviceProducts = parseLockedProducts(devicePrefs);
		FileLog.info(TAG, "device prefs: " + deviceProducts);

		// if there is only one, return it
		if (lockedProducts == null || lockedProducts.isEmpty()) {
			return deviceProducts;
		}
		if (deviceProducts == null || deviceProducts.isEmpty()) {
			return lockedProducts;
		}
		// there are two, merge
		List products = new ArrayList(lockedProducts);
		for (String product : (List<String>) deviceProducts) {
			if (!products.contains(product)) {
				products.add(product);
			}
		}
		return products;
	}

	/**
	 * Writes the flag, the current time and the validity time in one commit, then refreshes the
	 * checksum.
	 */
	public void storeLicense(boolean flag, long licenseValidityTimeMillis) {
		devicePrefs.edit()
			.putBoolean(PREF_LICENSE_FLAG, flag)
			.putLong(PREF_LICENSE_TIME, System.currentTimeMillis())
			.putLong(PrefsManager.PREF_LICENSE_VALIDITY_TIME, licenseValidityTimeMillis)
			.commit();
		writeChecksum(devicePrefs);
	}

	/**
	 * @param productIds
	 *            the owned product ids
	 */
	public void storeProducts(List productIds) {
		// Stamps the list with the current time.
		writeOwnedProducts(productIds, System.currentTimeMillis(), devicePrefs);
	}

	/**
	 * @param timeMillis
	 *            the owned products timestamp
	 */
	public void storeProductsTime(long timeMillis) {
		// Changes only the timestamp, then refreshes the checksum.
		devicePrefs.edit().putLong(PREF_OWNED_PRODUCTS_TIME, timeMillis)
				.commit();
		writeChecksum(devicePrefs);
	}

}
