/*
 * Sits in the builder slot of the API framework, but a call to a never yields a client.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import authclient.Client;
import common.ClientSettings;

/**
 * Always fails instead of building a client.
 */
final class UnsupportedClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {

    @Override public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, ClientSettings googleApiHelper,
                                                 Object options, com.google.android.gms.common.api.c_2.a_2 callbacks, com.google.android.gms.common.api.c_2.b_2 listener) {
        // The options are passed on before the throw, so whatever this call does still takes
        // effect.
        androidx.activity.result.d_2.a(options);
        int requestCode = Client.REQUEST_CODE;
        // always ends in a NullPointerException
        throw null;
    }
}
