package auth.proxy;

/**
 * Holds the values a ProxyOptions is made from; a fresh builder holds the defaults (no forced
 * save dialog, no log session id).
 */
public final class ProxyOptionsBuilder {
    boolean forceSaveDialog = false;
    String logSessionId = null;
}
