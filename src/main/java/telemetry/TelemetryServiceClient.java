/*
 * Binder client for the Play services client-telemetry service. It names the service descriptor
 * and start action, gives a minimum APK version and the required features, and sends the options
 * as the connection bundle. asInterface turns the returned binder into a TelemetryService, which
 * TelemetryCallback then uses to send backups.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ListItem;
import api.client.ResultListener;

import base.Features;

import common.ClientSettings;
import common.GmsClient;
import common.TelemetryOptions;

import feature.Feature;

public final class TelemetryServiceClient extends GmsClient {
	private final TelemetryOptions options;

	public TelemetryServiceClient(Context context, Looper loop, ClientSettings client,
			TelemetryOptions options, ListItem ci, ResultListener onConn) {
		super(context, loop, 270, client, ci, onConn);
		this.options = options;
	}
	
	  @Override
	  protected final Bundle getBundle()
	  {
	    // The options reach the service only through this bundle.
	    return options.toBundle();
	  }

	@Override
	protected final String getServiceDescriptor() {
		// This must match the descriptor used in asInterface, or the local-interface lookup never
		// succeeds.
		return "com.google.android.gms.common.internal.service.IClientTelemetryService";
	}

	@Override
	protected final String getStartAction() {
		return "com.google.android.gms.common.telemetry.service.START";
	}

	@Override
	protected final boolean shouldUseStartService() {
		return true;
	}
	
	@Override
	public final int getMinApkVersion() {
		return 203400000;
	}
	
	@Override
	protected final IInterface asInterface(IBinder b) {
		TelemetryService iClientTelemetryService;
		// A null binder gives null. A binder whose local interface is already a TelemetryService
		// is used as is; any other binder, such as a remote one, is wrapped in a new
		// TelemetryService.
		if (b == null){
			iClientTelemetryService = null;
		} else {
			IInterface iInterface = b.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
			if (!(iInterface instanceof TelemetryService)) {
				iClientTelemetryService = new TelemetryService(b);
			} else {
				iClientTelemetryService = (TelemetryService) iInterface;
			}
		}
		return iClientTelemetryService;
	}

	@Override
	public final Feature[] getRequiredFeatures() {
		// Returns the shared array itself, so changes to it would affect every caller.
		Feature[] arrayOfFeature = Features.REQUIRED_FEATURES;
		return arrayOfFeature;
	}


}
