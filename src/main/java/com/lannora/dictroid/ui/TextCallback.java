/*
 * Callback that receives a query string, as used by LinkClickFactory.
 */
package com.lannora.dictroid.ui;

public interface TextCallback {
    void onQuery(String query);
}
