/*
 * Abstract content provider base holding a default projection of the openable display-name and
 * size columns.
 */
package com.lannora.dictroid.util;

import android.content.ContentProvider;
import android.provider.OpenableColumns;

public abstract class OpenableProvider extends ContentProvider {

  private static final String[] DEFAULT_PROJECTION = {OpenableColumns.DISPLAY_NAME,
      OpenableColumns.SIZE};
}
