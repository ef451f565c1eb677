package com.lannora.dictroid.ui;

import android.view.View;

/** Creates click listeners. */
public interface LinkClickFactory {
    /** Create a click listener for the given query string. */
    View.OnClickListener createListener(String query, TextCallback queryCallback);
}
