/*
 * Receives connection outcomes: a failure with a ConnectionResult, a suspension with an int cause,
 * or resolved scopes with an account accessor.
 */
package api.client;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

public interface ClientCallbacks {
   void onConnectionFailed(ConnectionResult result);

   void onConnectionSuspended(int cause);

   void onScopesResolved(IAccountAccessor accessor, Set scopes);
}
