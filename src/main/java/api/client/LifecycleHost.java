/*
 * Wraps an Activity as a plain Object so callers can ask whether it is also a FragmentActivity
 * before they cast it.
 */
package api.client;

import android.app.Activity;

import com.google.android.gms.common.internal.Preconditions;

public class LifecycleHost {
   private final Object host;

   public LifecycleHost(Activity activity) {
      // The constructor rejects null and accepts only an Activity, so isActivity is true for every
      // instance it builds.
      Preconditions.checkNotNull(activity, "Activity must not be null");
      this.host = activity;
   }

   public final Activity getActivity() {
      return (Activity)this.host;
   }

   /**
    * The cast throws if host is not a FragmentActivity. Check isFragmentActivity first.
    */
   public final androidx.fragment.app.FragmentActivity getFragmentActivity() {
      return (androidx.fragment.app.FragmentActivity)this.host;
   }

   public final boolean isActivity() {
      return this.host instanceof Activity;
   }

   public final boolean isFragmentActivity() {
      return this.host instanceof androidx.fragment.app.FragmentActivity;
   }
}
