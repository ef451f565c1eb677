/*
 * Invisible relay activity: it rebroadcasts its launching intent's action, extras when present,
 * and data to CustomReceiver, then closes.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannora.dictroid.framework.CustomReceiver;
import com.lannora.dictroid.util.AppUtils;

public class CustomDummyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context appContext = AppUtils.getApplicationContextSafe(this);
        try {
            final Intent myIntent = getIntent();

            final Intent customIntent = new Intent(appContext,
                    CustomReceiver.class);

            customIntent.setAction(myIntent.getAction());

            final Bundle extras = myIntent.getExtras();
            if (null != extras)
                customIntent.putExtras(extras);

            customIntent.setData(myIntent.getData());
            appContext.sendBroadcast(customIntent);
        } finally {
            // finish is in finally, so the activity closes even if building or sending the
            // broadcast throws.
            finish();
        }
    }
}
