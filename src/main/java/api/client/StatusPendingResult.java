/*
 * Pending result whose failure result is the Status itself: createFailedResult returns the given
 * status unchanged, which works because Status is a Result.
 */
package api.client;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import com.google.android.gms.common.api.Result;

public class StatusPendingResult extends BasePendingResult {
   public StatusPendingResult(com.google.android.gms.common.api.GoogleApiClient client) {
      super(client);
   }

   protected final Result createFailedResult(Status status) {
      return status;
   }
}
