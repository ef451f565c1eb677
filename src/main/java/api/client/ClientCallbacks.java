package api.client;

import common.ListItem;
import internal.AccountAccessor;

import java.util.Set;

/**
 * Receives connection failure, suspension with an int cause, and scopes resolved through an
 * accessor.
 */
public interface ClientCallbacks {
   void onConnectionFailed(ListItem result);

   void onConnectionSuspended(int cause);

   void onScopesResolved(AccountAccessor accessor, Set scopes);
}
