/*
 * Builds a SignInClient from the generic client-builder arguments, treating the options object as
 * GoogleSignInOptions.
 */
package auth.proxy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import common.ClientSettings;
import signin.SignInClient;

final class SignInClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Options of another type throw ClassCastException; null is passed through to SignInClient
        // unchanged.
        GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) options;
        return new SignInClient(context, looper, settings, googleSignInOptions, connectionCallbacks, connectionFailedListener);
    }
}
