package app.firebase.sessions;

import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Fetches settings, reporting the outcome through the two callbacks.
 */
public interface SettingsFetcher {
    /**
     * Implementations report the outcome through onSuccess or onFailure.
     */
    Object fetchSettings(Map map, Function2 onSuccess, Function2 onFailure, Continuation continuation);
}
