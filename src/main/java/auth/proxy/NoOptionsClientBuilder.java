/*
 * Builds the proxy auth client, passing the caller's options to a helper call first but giving the
 * client null in place of options.
 */
package auth.proxy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import auth.ProxyAuthClient;
import client.ConnectionCallbacks;
import api.client.ResultListener;
import common.ClientSettings;

final class NoOptionsClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper,
                                        ClientSettings settings,
                                        Object options, ConnectionCallbacks connectionCallbacks,
                                        ResultListener onConnectionFailedListener) {
        // Nothing from this call is used afterward; the client below is built without options
        // either way.
        androidx.activity.result.d_2.a(options);
        return new ProxyAuthClient(context, looper, settings, null, connectionCallbacks,
                onConnectionFailedListener);
    }
}
