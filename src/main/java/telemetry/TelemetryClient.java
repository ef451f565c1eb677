/*
 * Client for sending telemetry backups through Google Play services. A static Api ties one client
 * key to TelemetryClientBuilder, which creates the TelemetryServiceClient when a connection is
 * made. sendTelemetry wraps each backup in a TelemetryCallback inside a TaskApiCall and returns
 * the resulting Task.
 */
package telemetry;

import android.content.Context;

import base.Features;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;

import common.DocumentBackup;
import common.TelemetryApi;
import common.TelemetryOptions;

import tasks.Task;

public final class TelemetryClient
    extends GoogleApi
    implements TelemetryApi
{
  public static final int NO_FLAGS;

  private static final Api.ClientKey CLIENT_KEY;
  private static final Api API;
  private static final Api.AbstractClientBuilder FACTORY;

  static {
    NO_FLAGS = 0;
    // One key and one Api are shared by every instance, so all of them resolve to the same client
    // type.
    CLIENT_KEY = new Api.ClientKey();
    FACTORY = new TelemetryClientBuilder();
    API = new Api("ClientTelemetry.API", FACTORY, CLIENT_KEY);
  }

  public TelemetryClient(Context context, TelemetryOptions options)
  { super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
  }

  @Override
  public final Task sendTelemetry(DocumentBackup requestBackup)
  {
    TaskApiCall.Builder builder = TaskApiCall.builder();
    builder.setFeatures(Features.TELEMETRY_FEATURE);
    // Missing features are not resolved automatically, so the call does not try to obtain
    // TELEMETRY_FEATURE when it is absent.
    builder.setAutoResolveMissingFeatures(false);
    builder.run(new TelemetryCallback(requestBackup));
    Task task = d(builder.build());
    return task;
  }
}
