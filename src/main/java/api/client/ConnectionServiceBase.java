package api.client;

import android.content.ServiceConnection;

/**
 * Declares nothing of its own. It only joins f_2 with ServiceConnection for subclasses.
 */
public abstract class ConnectionServiceBase implements com.google.android.gms.common.api.a_2.f_2, ServiceConnection {

}
