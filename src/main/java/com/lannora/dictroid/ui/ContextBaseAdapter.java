/*
 * Keeps the context passed at construction in a field for subclasses, and catches any
 * RuntimeException thrown while unregistering a data set observer, reporting it to analytics
 * instead of letting it propagate.
 */
package com.lannora.dictroid.ui;

import app.analytics.AnalyticsFacade;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

/**
 * Base adapter holding a context.
 */
public abstract class ContextBaseAdapter extends BaseAdapter {
    protected final Context context;

    public ContextBaseAdapter(final Context context) {
        super();
        this.context = context;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            super.unregisterDataSetObserver(observer);
        } catch (final RuntimeException e) {
            AnalyticsFacade.logObserverUnregisterFailure(observer, this, e);
        }
    }
}
