/*
 * Puts a b_2 client behind the connectionless GoogleApiClient surface: a forwards each task to the
 * client's e method and returns what e gives back, and c returns the Looper from the client's j
 * method.
 */
package api.client;

import android.os.Looper;

public final class ConnectionlessApiImpl extends ConnectionlessApiClient {
   private final com.google.android.gms.common.api.b_2 client;


   public ConnectionlessApiImpl(com.google.android.gms.common.api.b_2 client) {
      super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
      this.client = client;
   }

   public final com.google.android.gms.common.api.internal.b_2 a(com.google.android.gms.common.api.internal.b_2 task) {
      return this.client.e(task);
   }

   public final Looper c() {
      return this.client.j();
   }
}
