package auth.proxy;

import com.google.android.gms.common.api.Api;

import auth.ProxyConnectionBuilder;
import proxyapi.ProxyApi;

/**
 * Entry point for the auth proxy API.
 */
public abstract class AuthProxyApi {
    /**
     * Key identifying the proxy API client.
     */
    public static final Api.ClientKey CLIENT_KEY;
    private static final Api.AbstractClientBuilder CLIENT_BUILDER;
    /**
     * The auth proxy API.
     */
    public static final Api API;
    /**
     * Proxy API implementation.
     */
    public static final ProxyApi PROXY;

    static {
        CLIENT_KEY = new Api.ClientKey();
        CLIENT_BUILDER = new NoOptionsClientBuilder();
        // CLIENT_BUILDER and CLIENT_KEY must be assigned before this line, or the Api would be
        // built with nulls.
        API = new Api("Auth.PROXY_API", CLIENT_BUILDER, CLIENT_KEY);
        PROXY = new ProxyConnectionBuilder();
    }
}
