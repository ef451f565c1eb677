package api.client;

import android.app.Activity;

import internal.Checks;

public class LifecycleHost {
   private final Object host;

   /**
    * This is the only constructor, and it rejects null, so host is always set.
    */
   public LifecycleHost(Activity activity) {
      Checks.checkNotNull(activity, "Activity must not be null");
      this.host = activity;
   }

   public final Activity getActivity() {
      return (Activity)this.host;
   }

   /**
    * The cast throws if host is not a j_2. Check isFragmentActivity first.
    */
   public final androidx.fragment.app.j_2 getFragmentActivity() {
      return (androidx.fragment.app.j_2)this.host;
   }

   public final boolean isActivity() {
      return this.host instanceof Activity;
   }

   public final boolean isFragmentActivity() {
      return this.host instanceof androidx.fragment.app.j_2;
   }
}
