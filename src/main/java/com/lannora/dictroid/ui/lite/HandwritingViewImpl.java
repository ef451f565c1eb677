/*
 * Satisfies the HandwritingView contract with a view whose only content is the handwriting_view
 * layout, so code typed against the interface can hold it without any recognition support.
 * Listeners and ChinesePrefs passed in are dropped and never called back, and because isBusy
 * answers false, callers can go ahead as if no recognition were running.
 */
package com.lannora.dictroid.ui.lite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import app.core.ChinesePrefs;
import com.lannora.dictroid.ui.HandwritingView;
import com.lannora.dictroid.ui.OnRecognizeListener;
import com.lannora.hanping.app.lite.R;

/**
 * Handwriting view that only inflates its layout; every operation is a no-op.
 */
public class HandwritingViewImpl extends LinearLayout implements
        HandwritingView {

    public HandwritingViewImpl(Context context) {
        this(context, null);
    }

    public HandwritingViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this with attachToRoot set to true puts the inflated content directly under this
        // LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.handwriting_view, this,
                true);
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void setHanziConfigurator(
            ChinesePrefs hanziConfigurator) {
    }

    @Override
    public void setOnRecognizeListener(OnRecognizeListener listener) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void recognize() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void undo() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public void setOnBackClickListener(final OnClickListener listener) {
    }
}
