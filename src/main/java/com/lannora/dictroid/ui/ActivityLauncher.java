/*
 * Adapts a SearchActivity to ActivityHost so that clicks on results start activities through it,
 * always with request code 1, which SearchActivity.onActivityResult handles as a return from entry
 * details.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Intent;

import com.lannora.dictroid.util.ActivityHost;
import com.lannora.dictroid.util.AppUtils;

class ActivityLauncher implements
		ActivityHost {
	final SearchActivity activity;

	ActivityLauncher(SearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void launchIntent(Intent intent) {
		// details request code
		AppUtils.startActivityForIntentId(intent, 1, activity);
	}

	@Override
	public Activity getActivity() {
		return activity;
	}
}
