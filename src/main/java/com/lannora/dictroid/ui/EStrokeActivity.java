/*
 * Shows a stroke animation for the characters in the "hanzi" extra by filling the bundled
 * estroke/index.html template and loading it into a WebView. onCreate checks the network, then the
 * extra, then the asset, and each failure shows a toast and finishes the activity. The page is
 * built only in onSizeChanged, once the view has a size. When the page finishes, the loading flag
 * clears, the menu is rebuilt to add the replay action, and the page's JavaScript animate function
 * runs with the hex code string; replay runs the same call again.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.R;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Displays an animation of how to draw a character.
 */
public class EStrokeActivity extends AppCompatActivity {

    private static final String TAG = EStrokeActivity.class.getSimpleName();

    /**
     * @return the logging tag
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Created in onCreate; stays null if onCreate returned early.
     */
    private WebView webView;

    /**
     * Used both as a template argument and as the argument to animate.
     */
    private String hexCodes;

    /**
     * When null, the external-links item is not added and a selection with id 3 returns false.
     */
    private Intent externalIntent = null;

    /**
     * Starts true so the replay item stays hidden until onPageFinished clears it.
     */
    private final AtomicBoolean loading = new AtomicBoolean(true);

    /**
     * Concatenates the code points of the string as "0x"-prefixed hex values.
     */
    private static String toHexCodes(final String s) {
        // Each code point becomes "0x" plus lowercase hex with no separator. For example, "中"
        // gives "0x4e2d", and two characters give "0x4e2d0x6587".
        Iterator<Integer> iterator = TextHelper.codePointIterator(s);
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
            Integer curPoint = iterator.next();
            String hex = Integer.toHexString(curPoint);
            builder.append("0x").append(hex);
        }
        return builder.toString();
    }

    /**
     * @see androidx.appcompat.app.AppCompatActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each failed check returns after finish, so the rest of onCreate never runs.
        if (!AppUtils.isInternetAvailable(this)) {
            Toaster.showResToast(getApplicationContext(), R.string.requires_internet_connection, 1);
            finish();
            return;
        }
        final Intent intent = getIntent();
        final String hanzi = intent == null ? null : intent.getStringExtra("hanzi");
        if (TextHelper.isBlank(hanzi)) {
            Toaster.showResToast(getApplicationContext(), R.string.estroke_hanzi_missing, 1);
            finish();
            return;
        }
        final String template;
        // try-with-resources closes the asset stream whether or not the read succeeds.
        try (final InputStream inputStream = getAssets().open("estroke/index.html")) {
            template = TextHelper.readStream(inputStream);
        } catch (IOException e) {
            Toaster.showResToast(getApplicationContext(), R.string.estroke_resource_load_failing, 1);
            finish();
            return;
        }
        externalIntent = ExternalLinksDialogActivity.wordIntentFrom(intent,
                EStrokeActivity.this);
        setTitle(getString(R.string.estroke_title, hanzi));
        hexCodes = toHexCodes(hanzi);
        // A missing "simplified" extra defaults to false, which selects "Traditional".
        final String simplifiedOrTraditional = intent.getBooleanExtra(
                "simplified", /*defaultValue=*/false) ? "Simplified"
                        : "Traditional";
        // The page is rebuilt on every size change, so a new size such as after rotation reloads
        // it with new dimensions.
        webView = new WebView(this) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                final float density = metrics.density;
                // For example, w=1080, h=1920 and density 2 give widthDp 540, heightDp 960 and
                // dimen240 120, so widthDimen = min(540-32-120, 960-64) = 388.
                final int widthDp = (int) (w / density);
                final int heightDp = (int) (h / density);
                final int dimen240 = (int) (240f / density);
                final int widthDimen = Math.min(widthDp - 32 - dimen240,
                        heightDp - 64);
                FileLog.debug(EStrokeActivity.getTag(), "squareDp: " + widthDimen);
                // The argument order must match the template's placeholders: width, height, square
                // size, hex codes, then the character set.
                final String content = String.format(template, widthDp, heightDp, widthDimen,
                        hexCodes, simplifiedOrTraditional);
                // The HTML is Base64-encoded without padding and loaded with the "base64"
                // encoding. getBytes uses the platform default charset.
                final String query = Base64.encodeToString(content.getBytes(),
                        Base64.NO_PADDING);
                webView.loadData(query, "text/html", "base64");
            }
        };
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        loading.set(true);
        // Rebuilds the menu so the replay item is hidden while loading.
        supportInvalidateOptionsMenu();
        try {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Clearing the flag before rebuilding the menu is what lets
                    // onCreateOptionsMenu add replay.
                    loading.set(false);
                    supportInvalidateOptionsMenu();
                    webView.loadUrl("javascript:animate('" + hexCodes + "')");
                }
            });
        } catch (final Exception e) {
            // If the client cannot be set, the activity acts as if the page had loaded and calls
            // animate at once.
            FileLog.errorWithException(TAG, "failed to set webViewClient", e);
            loading.set(false);
            supportInvalidateOptionsMenu();
            webView.loadUrl("javascript:animate('" + hexCodes + "')");
        }
        // A CoordinatorLayout is the root so the Snackbar hint below has one to attach to.
        final CoordinatorLayout coordinatorLayout = new CoordinatorLayout(this);
        coordinatorLayout.setId(R.id.coordinator_layout);
        coordinatorLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(coordinatorLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Snackbar.make(coordinatorLayout, R.string.estroke_hint, Snackbar.LENGTH_LONG).show();
    }

    /**
     * @see androidx.appcompat.app.AppCompatActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (!loading.get()) {
            // Ids 2 and 3 are matched by literal cases in onOptionsItemSelected, so any change
            // must be made in both places.
            int replaySpeedId = 2;
            MenuItem replayItem = menu.add(0, replaySpeedId, 0, R.string.action_replay);
            replayItem.setIcon(R.drawable.ic_replay_white_48dp);
            replayItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        if (externalIntent != null) {
            int externalLinksItemId = 3;
            MenuItem externalLinksItem = menu.add(0, externalLinksItemId, 0, R.string.external_links);
            externalLinksItem.setIcon(R.drawable.ic_explore_white_48dp);
            externalLinksItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /**
     * @see androidx.appcompat.app.AppCompatActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; only ids 2 and 3 are handled here.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        switch (id) {
            case 2: {
                webView.loadUrl("javascript:animate('" + hexCodes + "')");
                return true;
            }
            case 3: {
                if (externalIntent == null) {
                    return false;
                }
                AppUtils.startActivitySafely(externalIntent, this);
                return true;
            }
            default: {
                return false;
            }
        }
    }

}
