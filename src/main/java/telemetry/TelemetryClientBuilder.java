/*
 * Factory the Api uses to create the client. It casts the options object to TelemetryOptions and
 * passes it, with the context, looper, settings and callbacks, to a new TelemetryServiceClient.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import api.ListItem;
import api.client.ResultListener;

import com.google.android.gms.common.api.Api;

import common.ClientSettings;
import common.TelemetryOptions;

final class TelemetryClientBuilder extends Api.AbstractClientBuilder
{
  @Override
  public final Api.Client buildClient(Context paramContext, Looper paramLooper, ClientSettings paramClientSettings, Object paramObject, ListItem paramConnectionCallbacks, ResultListener paramOnConnectionFailedListener)
  {
    // The object must be the TelemetryOptions given to TelemetryClient's constructor; any other
    // type throws ClassCastException.
    TelemetryOptions telemetryOptions = (TelemetryOptions)paramObject;
    return new TelemetryServiceClient(paramContext, paramLooper, paramClientSettings, telemetryOptions, paramConnectionCallbacks, paramOnConnectionFailedListener);
  }
}
