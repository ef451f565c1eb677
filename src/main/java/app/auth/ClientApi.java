/*
 * Declares the client calls for registering a listener and disconnecting.
 */
package app.auth;

import authclient.Listener;

public interface ClientApi extends com.google.android.gms.common.api.a_2.f_2 {
        void registerListener(Listener listener);

        void disconnect();
}
