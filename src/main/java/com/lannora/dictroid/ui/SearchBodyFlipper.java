/*
 * Switches the displayed child by view id, then sets the hosting AppCompatActivity's action bar
 * elevation to match. The loading, message and message layout children get the elevation from
 * UiViewUtils; every other child gets zero. findActionBar gets the activity from the view's
 * context and returns null with a logged warning when that activity is not an AppCompatActivity or
 * has no support action bar. In either case only the child switch happens.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;

public class SearchBodyFlipper extends ExtendedViewAnimator {

    private static final String logTag = SearchBodyFlipper.class.getSimpleName();

    public SearchBodyFlipper(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private static ActionBar findActionBar(final Context context) {
        final Activity activity = AppUtils.getActivity(context);
        if (!(activity instanceof AppCompatActivity)) {
            FileLog.warning(logTag, "This flipper is not part of an AppCompatActivity: " + (activity == null ? context : activity));
            return null;
        }
        final AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        final ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar == null) {
            FileLog.warning(logTag, "actionBar null");
            return null;
        }
        return actionBar;
    }

    /**
     * Override to sync the action bar shadow with the displayed child.
     */
    @Override
    public void setDisplayedChildById(final int viewId) {
        // The child switches before the action bar lookup, so the view changes even when no action
        // bar is found.
        super.setDisplayedChildById(viewId);

        final ActionBar actionBar = findActionBar(getContext());
        if (actionBar == null) {
            return;
        }
        // only these children show the action bar shadow
        if (viewId != R.id.idLoading
                && viewId != R.id.idMessage
                && viewId != R.id.messageLayout) {
            // Zero elevation takes the shadow away from under the action bar.
            actionBar.setElevation(0.0F);
        } else {
            UiViewUtils.setActionBarElevation(actionBar);
        }
    }

}
