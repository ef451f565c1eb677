/*
 * Contract for a host that stores LifecycleCallbacks by string key, exposes its Activity and can
 * start an activity for a result.
 */
package api.client;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleFragment {
   void addCallback(String key, LifecycleCallback callback);

   LifecycleCallback getCallback(String key, Class type);

   Activity getActivity();

   void startActivityForResult(Intent intent, int requestCode);
}
