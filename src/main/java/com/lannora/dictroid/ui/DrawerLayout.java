/*
 * Drawer layout that lets multi-touch events reach its own intercept handling even after a child
 * disallowed interception, and that catches index and null errors thrown while dispatching touch
 * events. It records each disallow-intercept request so dispatchTouchEvent can lift the request
 * for one event and then restore it.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.analytics.AnalyticsFacade;

import java.util.LinkedHashMap;
import java.util.Map;

public class DrawerLayout extends androidx.drawerlayout.widget.DrawerLayout {

    /**
     * Mirrors the last value passed to requestDisallowInterceptTouchEvent, including the temporary
     * changes dispatchTouchEvent makes.
     */
    private boolean disallowIntercept = false;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With two or more pointers and interception disallowed, the flag is cleared for this
        // single dispatch and set back afterwards, so the superclass may intercept the gesture;
        // other events pass through unchanged.
        if (event.getPointerCount() > 1 && disallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean handled = dispatchTouchEventSafely(event);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        } else {
            return dispatchTouchEventSafely(event);
        }
    }

    // Reports and swallows index and null errors thrown while dispatching the event.
    private boolean dispatchTouchEventSafely(MotionEvent event) {
        try {
            return super.dispatchTouchEvent(event);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Pointer count, action index and the flag are logged together to show which touch
            // state triggered the error.
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("pointerCount", event.getPointerCount());
            map.put("actionIndex", event.getActionIndex());
            map.put("isDisallowIntercept", disallowIntercept);
            AnalyticsFacade.logErrorDetails(AnalyticsFacade.LogCategory.SYSTEM,
                    "dispatchTouchEventOutOfBoundsError", e, map,
                    getContext());
        } catch (NullPointerException e) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("pointerCount", event.getPointerCount());
            map.put("actionIndex", event.getActionIndex());
            map.put("isDisallowIntercept", disallowIntercept);
            AnalyticsFacade.logErrorDetails(AnalyticsFacade.LogCategory.SYSTEM,
                    "dispatchTouchEventNPE", e, map,
                    getContext());
        }
        // Both caught errors end here, reporting the event as not handled.
        return false;
    }

}
