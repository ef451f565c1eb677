package api.client;

import android.content.ServiceConnection;

/**
 * Declares nothing of its own. It only joins Api.Client with ServiceConnection for subclasses.
 */
public abstract class ConnectionServiceBase implements com.google.android.gms.common.api.Api.Client, ServiceConnection {

}
