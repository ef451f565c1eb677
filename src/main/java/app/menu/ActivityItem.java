/*
 * Defines menu items whose click starts an activity from an Intent that subclasses build. The item
 * counts as clickable only while createIntent returns non-null.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lannora.dictroid.util.AppUtils;

public abstract class ActivityItem extends TitledItem {

    public ActivityItem(int titleResId, int summaryResId, Activity activity) {
        super(titleResId, summaryResId, activity);
    }

    @Override
    public boolean isClickable() {
        // createIntent is called here and again in onClick, so a subclass must give the same null
        // or non-null answer both times.
        return createIntent() != null;
    }

    @Override
    public void onClick(View v) {
        Intent intent = createIntent();
        if (intent == null) return;
        AppUtils.startActivitySafely(intent, context);
    }

    protected abstract Intent createIntent();
}
