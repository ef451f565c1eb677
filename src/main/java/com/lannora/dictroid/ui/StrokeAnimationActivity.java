/*
 * Shows an animation of how characters are written, in a WebView filled from a raw HTML template,
 * and needs a network connection. onCreate checks connectivity and the hanzi extra, turns the
 * characters into a string of hex code points, and fills the template each time the view's size
 * changes. Each time a page finishes loading, JavaScript animate is called with the same codes.
 * The pageLoading flag and otherLinksIntent decide which menu items exist, and the menu is rebuilt
 * whenever loading state changes, offering replay, print and other links.
 */
package com.lannora.dictroid.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.hanping.app.lite.R;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class StrokeAnimationActivity extends AppCompatActivity {

	private static final String logTag = StrokeAnimationActivity.class.getSimpleName();

	private WebView webView;

	/**
	 * Code points of the requested characters as concatenated 0x-prefixed hex, shared by the
	 * template and every animate call.
	 */
	private String hexCodes;
	private Intent otherLinksIntent = null;
	/**
	 * True until a page finishes loading; while true, refresh and print are left out of the menu.
	 */
	private final AtomicBoolean pageLoading = new AtomicBoolean(true);

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a connection the activity closes at once.
		if (!AppUtils.isOnline(this)) {
			Toast.makeText(getApplicationContext(), R.string.need_internet_connection, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Intent intent = getIntent();
		// A missing intent or an empty hanzi extra ends the activity with a no-information toast.
		String hanzi = intent == null ? null : intent.getStringExtra("hanzi");
		if (TextHelper.isEmpty((CharSequence) hanzi)) {
			Toast.makeText(getApplicationContext(), R.string.no_information, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		Toast.makeText(getApplicationContext(), R.string.please_wait, Toast.LENGTH_LONG).show();

		setTitle(getString(R.string.estroke_X, hanzi));
		hexCodes = toHexCodes(hanzi);
		final String variantName;
		// A true "simplified" extra selects the "Simplified" variant name. False or missing
		// selects "Traditional".
		if (intent.getBooleanExtra("simplified", false)) {
			variantName = "Simplified";
		} else {
			variantName = "Traditional";
		}

		// Building the drawing area
		final String template = AppUtils.readRawResource(this, R.raw.eon);
		// The HTML is rebuilt and reloaded on every size change, so nothing loads until the first
		// layout and each reload restarts the animation through onPageFinished.
		webView = new WebView(this) {
			@Override
			protected void onSizeChanged(int w, int h, int ow, int oh) {
				super.onSizeChanged(w, h, ow, oh);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// Pixels are converted to dp by dividing by the display density.
				final int widthDP = (int) (w / metrics.density);
				final int heightDP = (int) (h / metrics.density);
				// The side is the smaller of width minus 32 dp minus 240 px in dp, and height
				// minus 64 dp. E.g. a 1080x1920 px view at density 3 is 360x640 dp; width gives
				// 360-32-80 = 248, height gives 640-64 = 576, so the side is 248.
				final int side = Math.min(widthDP - 32 - (int) (240.0F / metrics.density), heightDP - 32 - 32);
				AppLog.debug(logTag, "squareDp: " + side);

				// Template placeholders are filled in order: width dp, height dp, square side, hex
				// codes, variant name.
				final String html = String.format(template,
						String.valueOf(widthDP),
						String.valueOf(heightDP),
						String.valueOf(side), // squareDp,
						hexCodes,
						variantName);

				webView.loadData(html, "text/html", null);
			}
		};

		webView.getSettings().setJavaScriptEnabled(true);
		// Marking the page as loading and rebuilding the menu hides refresh and print until
		// onPageFinished clears the flag.
		pageLoading.set(true);
		supportInvalidateOptionsMenu();
		try {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {

					pageLoading.set(false);
					supportInvalidateOptionsMenu();

					// Starts the animation only once loading has finished.
					webView.loadUrl("javascript:animate('" + hexCodes + "')");
				}
			});
		} catch (Exception e) {
			AppLog.warn(logTag, "failed to set webViewClient", e);
			pageLoading.set(false);
			supportInvalidateOptionsMenu();

			// fall back to starting the animation directly
			webView.loadUrl("javascript:animate('" + hexCodes + "')");
		}

		CoordinatorLayout cl = new CoordinatorLayout(this);
		cl.setId(R.id.coordinatorLayout);
		cl.addView(webView, new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(cl, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		UiViewUtils.setActionBarElevation(getSupportActionBar());

		Snackbar.make(cl, R.string.please_wait, 0).show();
	}

	/**
	 * Each code point becomes "0x" plus lowercase hex with no separator or padding; e.g. code
	 * points 0x4e2d and 0x6587 give "0x4e2d0x6587".
	 */
	private static String toHexCodes(String hanzi) {
		Iterator<Integer> it = TextHelper.codePoints((CharSequence) hanzi);
		StringBuilder buff = new StringBuilder();
		while (it.hasNext()) {
			int code = it.next();
			String hexCode = Integer.toHexString(code);
			buff.append("0x").append(hexCode);
		}
		return buff.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Refresh and print appear only after loading; print also needs KitKat, matching the check
		// in printPage's caller.
		if (!pageLoading.get()) {
			MenuItem item = menu.add(Menu.NONE, 2, Menu.NONE, com.lannora.lib.common.R.string.refresh);
			item.setIcon(com.lannora.lib.common.R.drawable.ic_refresh_white_24dp);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.print)).
						setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		if (otherLinksIntent != null) {
			MenuItem item = menu.add(Menu.NONE, 3, Menu.NONE, R.string.other_links);
			item.setIcon(R.drawable.ic_open_in_browser_white_24dp);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Ids 2 (replay), 3 (other links) and 4 (print) match those added in onCreateOptionsMenu.
		switch (item.getItemId()) {
			case 2: {
				// Replays the animation in the page already loaded, without reloading it.
				webView.loadUrl("javascript:animate('" + hexCodes + "')");
			}
			break;
			case 3: {
				if (otherLinksIntent == null) {
					return false;
				}
				startActivity(otherLinksIntent);
				break;
			}
			case 4: {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					try {
						printPage("Stroke Animation");
					} catch (Exception e) {
						AppLog.warn(logTag, "print error", e);
						// Print failures are logged and shown as a message; the activity stays
						// open.
						Toaster.showMessage(this, R.string.error_X, e.getMessage());
					}
				}
				break;
			}
			default:
				return false;
		}
		return true;
	}

	@SuppressLint("NewApi")
	@TargetApi(19)
	private void printPage(String jobName) {
		PrintManager printManager = (PrintManager) getSystemService(
				Context.PRINT_SERVICE);

		// Before Lollipop the adapter is created without a job name; from Lollipop on, jobName is
		// passed.
		PrintDocumentAdapter printAdapter =
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? webView.createPrintDocumentAdapter() :
						webView.createPrintDocumentAdapter(jobName);
		// The print job is named after the app; the null attributes leave the print settings at
		// their defaults.
		printManager.print(AppEdition.getAppName(this),
				printAdapter, null);
	}
}
