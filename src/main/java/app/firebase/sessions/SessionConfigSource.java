package app.firebase.sessions;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.time.Duration;

/**
 * A source of session config params.
 */
public interface SessionConfigSource {

    abstract class Defaults {
        /**
         * Shared default for sources with nothing to refresh. It does no work and returns Unit.INSTANCE at
         * once.
         */
        public static Object fetchSettings(SessionConfigSource sessionConfigSource, Continuation continuation) {
            return Unit.INSTANCE;
        }
    }

    /**
     * @return if sessions are enabled or not.
     */
    Boolean isSessionEnabled();

    /**
     * @return the sampling rate of session events.
     */
    Double getSamplingRate();

    /**
     * @return the session restart timeout.
     */
    Duration getSessionRestartTimeout();

    /**
     * Updates the config data; the default does nothing.
     */
    Object fetchSettings(Continuation continuation);
}
