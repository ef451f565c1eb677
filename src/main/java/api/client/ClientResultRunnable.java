/*
 * Carries one DispatchResult and the dispatcher it belongs to, so that run lets
 * ConnectionDispatcher.handleResult process that result for that owner.
 */
package api.client;

import dispatch.DispatchResult;

final class ClientResultRunnable implements Runnable {
   final DispatchResult result;
   final ConnectionDispatcher owner;

   ClientResultRunnable(ConnectionDispatcher host, DispatchResult result) {
      this.owner = host;
      this.result = result;
   }

   public final void run() {
      ConnectionDispatcher.handleResult(this.owner, this.result);
   }
}
