package app.firebase.sessions;

import d3.p_2;

/**
 * A source of session config params.
 */
public interface SessionConfigSource {

    abstract class Defaults {
        /**
         * Shared default for sources with nothing to refresh. It does no work and returns p_2.a at
         * once.
         */
        public static Object fetchSettings(SessionConfigSource sessionConfigSource, g3.d_2 continuation) {
            return p_2.a;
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
    w3.a_2 getSessionRestartTimeout();

    /**
     * Updates the config data; the default does nothing.
     */
    Object fetchSettings(g3.d_2 continuation);
}
