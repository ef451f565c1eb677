/*
 * Replays lifecycle steps on one callback, driven by the numeric state kept in an
 * ActivityLifecycleState. run compares that state with thresholds 1 to 5 in ascending order and
 * makes one call per threshold reached, so a state of 3 gives f, then j, then h. The state is
 * re-read before every step.
 */
package api.client;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class ActivityLifecycleTask implements Runnable {
   final LifecycleCallback callback;
   final String key;
   final ActivityLifecycleState lifecycle;

   ActivityLifecycleTask(ActivityLifecycleState lifecycle, LifecycleCallback callback, String key) {
      this.lifecycle = lifecycle;
      this.callback = callback;
      this.key = key;
   }

   public final void run() {
      if (ActivityLifecycleState.getState(this.lifecycle) > 0) {
         LifecycleCallback callback = this.callback;
         Bundle bundle;
         // f receives the sub-bundle saved under key, or null when there is no saved bundle or
         // nothing is stored under that key.
         if (ActivityLifecycleState.getSavedBundle(this.lifecycle) != null) {
            bundle = ActivityLifecycleState.getSavedBundle(this.lifecycle).getBundle(this.key);
         } else {
            bundle = null;
         }

         callback.f(bundle);
      }

      if (ActivityLifecycleState.getState(this.lifecycle) >= 2) {
         this.callback.j();
      }

      if (ActivityLifecycleState.getState(this.lifecycle) >= 3) {
         this.callback.h();
      }

      if (ActivityLifecycleState.getState(this.lifecycle) >= 4) {
         this.callback.k();
      }

      if (ActivityLifecycleState.getState(this.lifecycle) >= 5) {
         this.callback.g();
      }

   }
}
