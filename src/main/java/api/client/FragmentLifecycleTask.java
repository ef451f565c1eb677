/*
 * Brings one callback up to the state recorded in a FragmentLifecycleState. run makes one call per
 * threshold the state has reached, in ascending order: 1 gives f, 2 adds j, 3 adds h, 4 adds k and
 * 5 adds g. A state of 0 or below makes no call, and the state is re-read before each check.
 */
package api.client;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class FragmentLifecycleTask implements Runnable {
   final LifecycleCallback callback;
   final String key;
   final FragmentLifecycleState lifecycle;

   FragmentLifecycleTask(FragmentLifecycleState lifecycle, LifecycleCallback callback, String key) {
      this.lifecycle = lifecycle;
      this.callback = callback;
      this.key = key;
   }

   public final void run() {
      if (FragmentLifecycleState.getState(this.lifecycle) > 0) {
         LifecycleCallback callback = this.callback;
         Bundle bundle;
         // With no saved bundle, f gets null rather than an empty Bundle; otherwise it gets
         // whatever is stored under key, which may also be null.
         if (FragmentLifecycleState.getSavedBundle(this.lifecycle) != null) {
            bundle = FragmentLifecycleState.getSavedBundle(this.lifecycle).getBundle(this.key);
         } else {
            bundle = null;
         }

         callback.f(bundle);
      }

      if (FragmentLifecycleState.getState(this.lifecycle) >= 2) {
         this.callback.j();
      }

      if (FragmentLifecycleState.getState(this.lifecycle) >= 3) {
         this.callback.h();
      }

      if (FragmentLifecycleState.getState(this.lifecycle) >= 4) {
         this.callback.k();
      }

      if (FragmentLifecycleState.getState(this.lifecycle) >= 5) {
         this.callback.g();
      }

   }
}
