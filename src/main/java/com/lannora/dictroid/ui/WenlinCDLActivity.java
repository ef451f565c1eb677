package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

/**
 * Opens the Wenlin character description (CDL) page of the character in the "hanzi" extra in the
 * in-app web view, titled with the character.
 */
public class WenlinCDLActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final String hanzi = intent == null ? null : intent.getStringExtra("hanzi");
        if (TextHelper.isBlank(hanzi)) {
            Toaster.showResToast(getApplicationContext(), R.string.estroke_hanzi_missing, 1);
        } else {
            final Intent webIntent = new Intent(this, WebViewActivity.class);
            webIntent.setData(Uri.parse("https://wenlin.co/wow/Zi:" + Uri.encode(hanzi)));
            webIntent.putExtra("title", hanzi);
            AppUtils.startActivitySafely(webIntent, this);
        }
        finish();
    }
}
