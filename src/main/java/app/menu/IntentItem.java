/*
 * Builds a menu item that starts a fixed Intent given at construction. A null intent makes the
 * item unclickable.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;

public class IntentItem extends ActivityItem {

    Intent intent;

    public IntentItem(int titleResId, int summaryResId,
            Intent intent, Activity activity) {
        super(titleResId, summaryResId, activity);
        this.intent = intent;
    }

    @Override
    protected Intent createIntent() {
        return intent;
    }
}
