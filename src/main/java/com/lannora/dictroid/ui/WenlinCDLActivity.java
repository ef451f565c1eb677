package com.lannora.dictroid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the Wenlin character description (CDL) of the character in the "hanzi" extra: the page is
 * built in the app from the bundled template, which takes the character as its one format
 * argument, as EStrokeActivity builds its page.
 */
public class WenlinCDLActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final String hanzi = intent == null ? null : intent.getStringExtra("hanzi");
        if (TextHelper.isBlank(hanzi)) {
            Toaster.showResToast(getApplicationContext(), R.string.estroke_hanzi_missing);
            finish();
            return;
        }
        final String template;
        try (final InputStream inputStream = getAssets().open("wenlincdl/index.html")) {
            template = TextHelper.readStream(inputStream);
        } catch (IOException e) {
            Toaster.showResToast(getApplicationContext(), R.string.estroke_resource_load_failing);
            finish();
            return;
        }
        setTitle(hanzi);
        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, String.format(template, hanzi), "text/html", "utf-8", null);
        setContentView(webView);
    }
}
