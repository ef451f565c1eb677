package app.firebase.sessions;

import java.util.Map;

import app.util.func.p_2;

/**
 * Fetches settings, reporting the outcome through the two callbacks.
 */
public interface SettingsFetcher {
    /**
     * Implementations report the outcome through onSuccess or onFailure.
     */
    Object fetchSettings(Map map, p_2 onSuccess, p_2 onFailure, g3.d_2 continuation);
}
