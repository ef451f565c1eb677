/*
 * Builds the add-on page's row loader: fillLists walks every registered AddOn, keeps the paid ones
 * available in the application context, and gives each a row with the add-on layout, its title and
 * one-line texts, and its installed state. Each row goes to the installed or the not-installed
 * list, which BaseItemLoader then joins. isInstallable is read while the rows are built, so it
 * decides whether rows get a click action.
 */
package com.lannora.dictroid.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import app.plugin.AddOn;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.StorageManager;

import java.util.Collection;
import java.util.List;

/**
 * A page listing the paid add-ons available here, installed ones first. While the page says the
 * add-ons can be installed, a click on a row starts its purchase.
 */
public abstract class BaseAddOnFragment extends BaseListFragment {

	/**
	 * Checked once per row each time the rows are loaded, so a change shows only after the next
	 * refresh.
	 */
	public abstract boolean isInstallable();

	@Override
	protected BaseItemLoader createSettings(FragmentActivity activity) {
		return new BaseItemLoader(activity) {
			@Override
			@SuppressWarnings("unchecked")
			protected void fillLists(List installed, List notInstalled) {
				// Fetched once per load and used for the installed check of every add-on.
				final StorageManager storageManager = StorageManager.getInstance(listContext);
				for (AddOn addOn : (Collection<AddOn>) AddOn.listByType(AddOn.class)) {
					if (!addOn.isPaidAddOn() || !addOn.isAvailable(listContext)) {
						continue;
					}
					final ListItem item = new ListItem(addOn.getProductId()) {
						@Override
						View createView(ViewGroup parent, FragmentActivity activity) {
							return activity.getLayoutInflater().inflate(R.layout.addon_list_item,
									parent, false);
						}
					};
					item.title = activity.getString(addOn.getTitleMsgId(activity));
					item.subtitle = activity.getString(addOn.getOneLinerMsgId(activity));
					item.installed = addOn.isPluginInstalled(storageManager);
					if (isInstallable()) {
						// The lambda captures this iteration's add-on; without this branch
						// clickListener stays null.
						item.clickListener = v -> addOn.purchase(AppContext.getDictManager(), activity);
					}
					(item.installed ? installed : notInstalled).add(item);
				}
			}
		};
	}
}
