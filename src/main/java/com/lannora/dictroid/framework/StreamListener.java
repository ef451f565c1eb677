/*
 * Callbacks QueryDispatcher posts to the main handler: one decides whether a query's stream
 * starts, the other reports failures.
 */
package com.lannora.dictroid.framework;

import search.BaseQuery;

import search.QueryPlan;

import app.stream.EntryStream;

/**
 * Callback for QueryDispatcher
 */
public interface StreamListener {
    boolean shouldStartStream(BaseQuery query, QueryPlan queryPlan,
                              EntryStream stream);

    void onStreamError(BaseQuery query, EntryStream stream, Exception e);
}
