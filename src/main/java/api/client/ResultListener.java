package api.client;

import com.google.android.gms.common.ConnectionResult;

public interface ResultListener {
   /**
    * Called once per delivered outcome, which arrives as a ConnectionResult.
    */
   void onResult(ConnectionResult result);
}
