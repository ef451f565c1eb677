package com.lannora.dictroid.ui;

import android.view.View;

import app.core.ChinesePrefs;

/**
 * A handwriting input view: takes ink, recognizes it and reports the result to its listener.
 */
public interface HandwritingView {
    boolean isBusy();

    void setHanziConfigurator(ChinesePrefs hanziConfigurator);

    void setOnRecognizeListener(OnRecognizeListener listener);

    void reset();

    void recognize();

    void clear();

    void undo();

    void cancel();

    void setOnBackClickListener(View.OnClickListener listener);
}
