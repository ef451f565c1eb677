package com.lannora.dictroid.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Something hosting/managing an {@link Activity}
 */
public interface ActivityHost {

  Activity getActivity();

  /**
   * Implementations decide which activity or context starts the intent.
   */
  void launchIntent(final Intent intent);
}
