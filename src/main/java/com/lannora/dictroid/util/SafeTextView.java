/*
 * Wraps TextView measuring and drawing so that an exception thrown by the superclass is caught,
 * the text is replaced by its plain String form, and the step is tried again. Measure failures on
 * text that is already a String or empty are only reported, with no retry. Each instance reports
 * at most one recovery of each kind, and a stored preference flag, "arslb" for measure and "ardlb"
 * for draw, stops the report once it has been committed.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@link TextView} that recovers from failures while measuring or drawing by
 * re-setting its text as a plain String and retrying. The first recovery of
 * each kind is reported once and remembered in the preferences.
 */
public class SafeTextView extends TextView {

    public SafeTextView(final Context context) {
        super(context);
    }

    public SafeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cleared on this instance's first measure recovery, so later recoveries skip the preference
     * lookup and the report.
     */
    private boolean measureReportPending = true;

    /**
     * Same role as measureReportPending, for draw recoveries.
     */
    private boolean drawReportPending = true;

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (final IndexOutOfBoundsException e) {
            final CharSequence text = getText();
            // Text that is a String or empty cannot be simplified further, so the error is only
            // reported and no retry is made.
            if (TextHelper.isEmpty(text) || text instanceof String)
                ErrorReporter.report("onMeasureExceptionForUnexpectedText", e, Collections
                        .singletonMap("text", String.valueOf(text)), getContext());
            else {
                final String asString = text.toString();
                // Drops any spans or other CharSequence structure, so the retry measures plain
                // characters.
                setText(asString);
                if (measureReportPending) {
                    measureReportPending = false;
                    final Context context = getContext();
                    final AppPreferences prefStore = AppPreferences.getInstance(context);
                    final String arslbPrefKey = "arslb";
                    // The persisted flag limits this report to one across instances and restarts;
                    // commit runs only after the report call has returned.
                    boolean alreadyExecuted = prefStore.getBoolean(arslbPrefKey, false);
                    if (!alreadyExecuted) {
                        final Map<String, String> attachments = new TreeMap<String, String>();
                        attachments.put("text", String.valueOf(asString));
                        attachments.put("contextCls", context.getClass().toString());
                        attachments.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
                        ErrorReporter.report("arslb", e, attachments, context);
                        final SharedPreferences.Editor prefStoreEditor = prefStore.edit();
                        prefStoreEditor.putBoolean(arslbPrefKey, true);
                        prefStoreEditor.commit();
                    }
                }
                // The retry has no guard, so a second IndexOutOfBoundsException reaches the
                // caller.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (final NullPointerException e) {
            CharSequence text = getText();
            // Unlike onMeasure, draw recovery always retries; an empty text is drawn again
            // unchanged, and only non-empty text is converted.
            if (!TextHelper.isEmpty(text)) {
                text = text.toString();
                setText(text);
            }
            if (drawReportPending) {
                drawReportPending = false;
                final Context context = getContext();
                final AppPreferences prefStore = AppPreferences.getInstance(context);
                final String ardlbPrefKey = "ardlb";
                boolean alreadyExecuted = prefStore.getBoolean(ardlbPrefKey, false);
                if (!alreadyExecuted) {
                    final Map<String, String> attachments = new TreeMap<String, String>();
                    // Holds the converted String when conversion happened, otherwise the original
                    // text.
                    attachments.put("text", String.valueOf(text));
                    attachments.put("contextCls", context.getClass().toString());
                    attachments.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
                    ErrorReporter.report("ardlb", e, attachments, context);
                    final SharedPreferences.Editor prefStoreEditor = prefStore.edit();
                    prefStoreEditor.putBoolean(ardlbPrefKey, true);
                    prefStoreEditor.commit();
                }
            }
            // A failure of the second draw is reported every time and swallowed, so onDraw returns
            // normally.
            try {
                super.onDraw(canvas);
            } catch (Exception e1) {
                ErrorReporter.report("dlbSecondTryError", e1, null, getContext());
            }
        }
    }
}
