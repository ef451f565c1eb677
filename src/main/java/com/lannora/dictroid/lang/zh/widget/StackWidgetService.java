package com.lannora.dictroid.lang.zh.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the stack widget's collection views; StackWidgetProvider binds it with the widget id
 * in the intent extras.
 */
public class StackWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackWidgetRemoteViewsFactory(getApplicationContext(), intent);
    }
}
