/*
 * Builds a ProxyClient from the generic client-builder arguments, treating the options object as
 * ProxyOptions.
 */
package auth.proxy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import common.ClientSettings;
import credentials.ProxyClient;

final class ProxyClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // A non-null options object of any other type throws ClassCastException here; null passes
        // through unchanged to the client.
        ProxyOptions proxyOptions = (ProxyOptions) options;
        return new ProxyClient(context, looper, settings, proxyOptions, connectionCallbacks, connectionFailedListener);
    }
}
