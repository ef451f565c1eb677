/*
 * Reads session settings from the app's manifest meta-data, which the constructor loads once into
 * a Bundle. Each getter checks for its own key and returns null when the key is absent, so callers
 * can tell an unset value from a false or zero one. fetchSettings defers to the shared default,
 * which does no work.
 */
package app.firebase.sessions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import o3.l_2;

import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

public final class MetadataSessionConfigSource implements SessionConfigSource {

    private static final Marker MARKER = new Marker(null);
    private final Bundle metaData;

    public MetadataSessionConfigSource(Context context) {
        try {
            l_2.e(context, "context");
            // 128 is PackageManager.GET_META_DATA; without it applicationInfo.metaData is not
            // filled in.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            Bundle bundle = applicationInfo.metaData;
            // An app with no meta-data yields a null Bundle, so Bundle.EMPTY takes its place and
            // every getter then returns null instead of failing.
            this.metaData = (bundle == null) ? Bundle.EMPTY : bundle;
        } catch (Throwable thrown) {
            // Any failure, including a checked NameNotFoundException, is rethrown as is, without
            // wrapping.
            throw rethrow(thrown);
        }
    }

    @Override
    public Boolean isSessionEnabled() {
        if (this.metaData.containsKey("firebase_sessions_enabled")) {
            return Boolean.valueOf(this.metaData.getBoolean("firebase_sessions_enabled"));
        }
        return null;
    }

    @Override
    public Double getSamplingRate() {
        if (this.metaData.containsKey("firebase_sessions_sampling_rate")) {
            return Double.valueOf(this.metaData.getDouble("firebase_sessions_sampling_rate"));
        }
        return null;
    }

    @Override
    public Duration getSessionRestartTimeout() {
        if (this.metaData.containsKey("firebase_sessions_sessions_restart_timeout")) {
            // The key holds an int count of seconds, so a stored 90 becomes a 90-second Duration.
            return w3.a_2.h(w3.c_2.h(this.metaData.getInt("firebase_sessions_sessions_restart_timeout"), w3.d_2.SECONDS));
        }
        return null;
    }

    @Override
    public Object fetchSettings(Continuation continuation) {
        return SessionConfigSource.Defaults.fetchSettings(this, continuation);
    }

    // Rethrows without declaring the checked exception.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class Marker {
        private Marker() {
        }

        public Marker(o3.g_2 marker) {
            this();
        }
    }
}
