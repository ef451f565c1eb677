/*
 * Opens the intent's data URL in a WebView with JavaScript on; it uses a GET, or a POST when the
 * postDataBytes extra is present. The activity finishes with a toast when there is no network or
 * the URL is blank. The two web clients share the loading flag and the horizontal progress bar: a
 * page start shows the bar and sets the flag, a page finish hides it and clears the flag, and
 * progress updates move the bar only while the flag is set. The options menu has an external links
 * item when ExternalLinksDialogActivity supplies an intent, plus an item that opens the URI in
 * another app.
 */
package com.lannora.dictroid.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity that wraps a web view.
 * <p/>
 * Supports passing intent data and byte array data (as a post), and shows a progress bar while loading.
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String logTag = WebViewActivity.class.getSimpleName();
    /**
     * Kept in a field so onDestroy can clear its cache and destroy it; stays null when onCreate
     * exits early.
     */
    private WebView webView;

    // whether a page is currently loading
    private final AtomicBoolean loading = new AtomicBoolean(true);

    /**
     * The intent to launch for external links, if any. Might be null.
     */
    @Nullable
    private Intent externalLinksIntent = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The network check runs first, so nothing is inflated when the device is offline.
        if (!AppUtils.isInternetAvailable(this)) {
            Toaster.showResToast(this.getApplicationContext(), 2131952240, Toast.LENGTH_LONG);
            finish();
            return;
        }

        final Intent providedIntent = getIntent();
        final String urlString = providedIntent == null ? null : providedIntent.getDataString();
        if (TextHelper.isBlank(urlString)) {
            Toaster.showResToast(this.getApplicationContext(), 2131952256, Toast.LENGTH_LONG);
            finish();
            return;
        }

        // May be null; onCreateOptionsMenu checks it to decide whether to add the external links
        // item.
        externalLinksIntent = ExternalLinksDialogActivity.wordIntentFrom(providedIntent, this);

        setContentView(2131558593);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.idToolbar);

        // The title extra replaces the toolbar title only when it is not blank.
        final String extraTitle = providedIntent.getStringExtra("title");
        if (!TextHelper.isBlank(extraTitle)) {
            toolbar.setTitle(extraTitle);
        }

        UiViewUtils.setStandardElevation(toolbar);

        setSupportActionBar(toolbar);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.idProgressHorizontal);

        // PUT FORMFIELDS AS BYTES
        final byte[] postDataBytes = providedIntent.getByteArrayExtra("postDataBytes");

        webView = (WebView) findViewById(R.id.idWebView);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Without postDataBytes the URL is fetched with a GET; otherwise the bytes are sent as the
        // body of a POST.
        if (postDataBytes == null) {
            webView.loadUrl(urlString);
        } else {
            webView.postUrl(urlString, postDataBytes);
        }

        try {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    // Each page start and finish calls invalidateOptionsMenu so the menu is built
                    // again.
                    progressBar.setVisibility(View.GONE);
                    loading.set(false);
                    invalidateOptionsMenu();
                }

                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                    progressBar.setVisibility(View.VISIBLE);
                    loading.set(true);
                    invalidateOptionsMenu();
                }

            });
        } catch (Exception e) {
            // If the client can't be set, no page events will arrive to hide the bar, so it is
            // hidden and the flag cleared here.
            FileLog.errorWithException(logTag, "failed to set webViewClient", e);
            progressBar.setVisibility(View.GONE);
            loading.set(false);
        }

        try {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(final WebView view, final int progress) {
                    // Example: while loading, progress 40 with the bar hidden shows the bar and
                    // sets it to 40; progress 100 with the bar visible sets 100 and hides it. When
                    // not loading, any progress update hides the bar.
                    if (!loading.get()) {
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                    if (progress < 0 || (progress >= 100 && progressBar.getVisibility() == View.VISIBLE)) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            FileLog.errorWithException(logTag, "failed to set webChromeClient", e);
            progressBar.setVisibility(View.GONE);
            loading.set(false);
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item 1 exists only when externalLinksIntent is non-null, which is why case 1 can start
        // that intent directly.
        if (externalLinksIntent != null) {
            // offer external link warning option
            menu.add(Menu.NONE, 1, Menu.NONE, 2131952286)
                    .setIcon(2131230922)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // open in external app
        menu.add(Menu.NONE, 2, Menu.NONE, 2131952284).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Passing true also deletes the cache files on disk, not just the in-memory cache.
            webView.clearCache(true);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The superclass result is ignored: ids 1 and 2 are handled here and any other id returns
        // false.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case 1:
                //noinspection ConstantConditions
                return AppUtils.startActivitySafely(externalLinksIntent, this);
            case 2:
                // Opens the URI the activity was started with, not whatever page the WebView has
                // moved to since.
                return AppUtils.openUri(getIntent().getData(), this);
            default:
                return false;
        }
    }
}
