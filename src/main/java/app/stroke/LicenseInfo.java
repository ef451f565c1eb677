package app.stroke;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import app.plugin.AddOn;
import app.plugin.Plugin;

import billing.iab.BillingHelperBase;

import com.google.android.material.snackbar.Snackbar;
import com.lannora.dictroid.ui.AnnouncementHelper;
import com.lannora.dictroid.word.zh.stroke.ZhStrokePlugin;
import com.lannora.lib.common.R;

/**
 * The licence of a tier of stroke order animations. Each tier unlocks the strokes of a number of
 * characters; the paid tiers are add-ons bought through billing.
 */
public abstract class LicenseInfo extends AddOn {

	/**
	 * The tiers, each with the number of characters whose strokes it unlocks.
	 */
	public enum Level {
		FREE("/zh/stroke/free", ZhStrokePlugin.FREE, 400),
		BASE("/zh/stroke/base", ZhStrokePlugin.BASE, 3000),
		EXTENDED("/zh/stroke/extended", ZhStrokePlugin.EXTENDED, 9000);

		private final Uri uri;

		private final ZhStrokePlugin plugin;

		private final int level;

		Level(String uri, ZhStrokePlugin plugin, int level) {
			this.uri = Uri.parse(uri);
			this.plugin = plugin;
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		/**
		 * The billing product of the tier, e.g. "zh_stroke_extended".
		 */
		public String getProductId() {
			return Plugin.uriToPath(uri);
		}
	}

	public final Level level;

	protected LicenseInfo(Level level, boolean isPaid) {
		super(level.uri, isPaid);
		this.level = level;
	}

	/**
	 * The licence of the top tier, or null when none is registered.
	 */
	public static LicenseInfo current() {
		for (Object addOn : AddOn.listByType(LicenseInfo.class)) {
			if (((LicenseInfo) addOn).level == Level.EXTENDED)
				return (LicenseInfo) addOn;
		}
		return null;
	}

	/**
	 * Whether this tier may be used here.
	 */
	public abstract boolean isAvailable();

	public abstract String getLevelProductId();

	/**
	 * The character count of the tier as shown on its icon, e.g. "3k".
	 */
	public String getAbbrev() {
		int count = level.getLevel();
		return count >= 1000 ? (count / 1000) + "k" : String.valueOf(count);
	}

	@Override
	public ZhStrokePlugin getPlugin() {
		return level.plugin;
	}

	public void purchase(BillingHelperBase billing, Activity activity) {
		billing.purchase(this, activity);
	}

	/**
	 * Offers this tier for purchase in a snackbar on the given view.
	 */
	public void showPurchaseSnackbar(View parentView, final BillingHelperBase billing,
			String message, final Activity activity) {
		AnnouncementHelper.showSnackbarOnView(parentView, message, Snackbar.LENGTH_LONG,
				R.string.purchase, v -> purchase(billing, activity));
	}
}
