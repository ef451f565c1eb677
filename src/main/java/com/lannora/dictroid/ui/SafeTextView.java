/*
 * Wraps several AppCompatTextView callbacks in try/catch so that exceptions from focus changes,
 * context menu actions, touches and long clicks are reported to analytics instead of propagating.
 * reportError sends the current text and the context's class name, and for index-out-of-bounds
 * errors also shows a long toast about text selection. Each override picks its own fallback
 * result: touches and long clicks count as handled, while a context menu item counts as not
 * handled.
 */
package com.lannora.dictroid.ui;

import app.analytics.AnalyticsFacade;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.lannora.dictroid.util.Toaster;

/**
 * A text view meant to avoid fatal exceptions.
 *
 */
public class SafeTextView extends AppCompatTextView {

    public SafeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The area is given a "SafeTextView." prefix, for example "SafeTextView.onTouchEvent". The
     * toast also fires for StringIndexOutOfBoundsException, since it is a subclass.
     */
    private void reportError(String area, Exception e) {
        AnalyticsFacade.errorBuilder("SafeTextView." + area, e).details()
                .put("text", String.valueOf(getText()))
                .put("activityClass", getContext().getClass().getSimpleName())
                .send();
        if (e instanceof IndexOutOfBoundsException) {
            Toaster.showToastWithDuration(getContext(), "Problem regarding text selection", Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        try {
            // Only IndexOutOfBoundsException is caught here, so other exceptions from a focus
            // change still propagate.
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        } catch (IndexOutOfBoundsException e) {
            reportError("onFocusChanged", e);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        try {
            return super.onTextContextMenuItem(id);
        } catch (StringIndexOutOfBoundsException e) {
            // Reports directly instead of through reportError, so no toast is shown and the tag
            // has no class prefix; returning false tells the caller the item was not handled.
            AnalyticsFacade.errorBuilder("onTextContextMenuItem", e).details()
                    .put("text", String.valueOf(getText()))
                    .put("contextClass", getContext().getClass().getSimpleName())
                    .send();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            reportError("onTouchEvent", e);
            // Returning true marks the event as consumed after a failure, so it is not passed on.
            return true;
        }
    }

    @Override
    public boolean performLongClick() {
        try {
            return super.performLongClick();
        } catch (Exception e) {
            reportError("performLongClick", e);
            return true;
        }
    }
    
}
