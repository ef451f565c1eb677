/*
 * Receives text shared through ACTION_SEND and, when it contains Chinese characters, forwards it
 * to AppForegroundService with a read-clipboard action; otherwise it shows a no-hanzi toast. The
 * activity shows nothing of its own: the finally block finishes it on every path, including the
 * early return after the service is started.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannora.dictroid.framework.AppForegroundService;
import app.core.ChineseText;
import com.lannora.dictroid.util.AppUtils;
import app.analytics.AnalyticsFacade;
import com.lannora.dictroid.util.Toaster;
import com.lannora.hanping.app.lite.R;

public class AppForegroundServiceDummyActivity extends Activity {

	static final String logTag = AppForegroundServiceDummyActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context appContext = AppUtils.getApplicationContextSafe(this);

		try {
			Intent intent = getIntent();
			String action = intent.getAction();
			if (Intent.ACTION_SEND.equals(action)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String text = null;
					// The text extra is read as a CharSequence first; the string getter is used
					// only when that lookup gives null.
					CharSequence textCS = extras.getCharSequence("android.intent.extra.TEXT");
					if (textCS != null) {
						text = String.valueOf(textCS);
					} else
						text = intent.getStringExtra("android.intent.extra.TEXT");

					if (text != null && ChineseText.containsHanzi((CharSequence) text)) {
						Intent serviceIntent = new Intent(appContext, AppForegroundService.class);
						serviceIntent.setAction("com.brisavik.intent.action.READ_CLIPBOARD");
						serviceIntent.putExtra("com.brisavik.intent.extra.TEXT", text);
						appContext.startService(serviceIntent);
						// Returning here skips the toast, but finish still runs in the finally
						// block.
						return;
					}
				}
			}

			// Reached for non-SEND intents, missing extras, missing text, or text without hanzi.
			Toaster.showToast(appContext, R.string.no_hanzi);

		} finally {
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsFacade.activityStarted((Context) this);
	}

	@Override
	public void onStop() {
		AnalyticsFacade.activityStopped(this);
		super.onStop();
	}
}
