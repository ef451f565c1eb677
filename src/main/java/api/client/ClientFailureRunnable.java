/*
 * When run, reports a connection failure to the owner dispatcher's callbacks, always passing a new
 * ListItem built with code 4.
 */
package api.client;

import common.ListItem;

final class ClientFailureRunnable implements Runnable {
   final ConnectionDispatcher owner;

   ClientFailureRunnable(ConnectionDispatcher owner) {
      this.owner = owner;
   }

   public final void run() {
      ConnectionDispatcher.getCallbacks(this.owner).onConnectionFailed(new ListItem(4));
   }
}
