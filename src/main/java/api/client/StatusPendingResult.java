package api.client;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import result.Result;

public class StatusPendingResult extends BasePendingResult {
   public StatusPendingResult(com.google.android.gms.common.api.c_2 client) {
      super(client);
   }

   /**
    * Returns the given Status itself as the Result, without wrapping it.
    */
   protected final Result c(Status status) {
      return status;
   }
}
