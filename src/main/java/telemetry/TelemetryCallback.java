/*
 * API-call body that takes a connected telemetry client and a task source. It sends the stored
 * DocumentBackup through the client's service, then completes the task with a null result.
 */
package telemetry;

import api.ApiCallback;

import common.DocumentBackup;
import common.ServiceClient;

import tasks.TaskSource;

public final class TelemetryCallback
    implements ApiCallback {
  
  public final DocumentBackup request;
  
  public TelemetryCallback(DocumentBackup documentBackup) {
  super();;
  this.request = documentBackup;
}
  
  
@Override
  public final void apply(
		  Object client, 
      Object taskSource)
  {
    // The client must be a TelemetryServiceClient and the source a TaskSource, or these casts
    // throw ClassCastException.
    ServiceClient telemetryServiceClient = (TelemetryServiceClient) client;
    TaskSource taskCompletionSource = (TaskSource) taskSource;
    int flags = TelemetryClient.NO_FLAGS;
    TelemetryService telemetryService = (TelemetryService) telemetryServiceClient.getService();
    telemetryService.sendBackup(request);
    // The result is set only after sendBackup returns; if it throws, this line is never reached.
    taskCompletionSource.setResult(null);
  }
  
}
