/*
 * Builds the sign-in client for the API framework. It casts the options to AccountOptions, then
 * creates a Client from the context, looper, settings and callbacks.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import authclient.Client;
import common.ClientSettings;

/**
 * Used to create a new instance of the sign-in client.
 */
final class ClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {

    @Override public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, ClientSettings googleApiHelper,
                                                 Object options, com.google.android.gms.common.api.c_2.a_2 callbacks, com.google.android.gms.common.api.c_2.b_2 failureListener) {
        // Throws ClassCastException if options is a non-null object of any other type.
        AccountOptions accountOptions = (AccountOptions) options;
        // The extras are derived from the same settings object through Client.createExtras.
        return new Client(context, looper, true, googleApiHelper,
                Client.createExtras(googleApiHelper), callbacks, failureListener);
    }
}
