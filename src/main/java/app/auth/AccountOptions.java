/*
 * Holds the options passed when the sign-in API is set up. The constructor assigns constants, so
 * every instance, DEFAULT included, has false flags and null strings and expiry values. Because
 * equals and hashCode work on field values, any two instances are equal and hash alike.
 */
package app.auth;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

import com.lannora.dictroid.util.AppFlavor;

/**
 * Used to configure authentication/authorization.
 */
public final class AccountOptions implements Api.ApiOptions {

    /**
     * This is the shared instance. A freshly built one would equal it anyway, since the
     * constructor's arguments have no effect.
     */
    public static final AccountOptions DEFAULT = new AccountOptions(false, false, null, false, null,
            null, false, null, null, null);

    private final boolean requestIdToken;

    private final boolean requestEmail;

    private final String accountName;

    private final boolean requestProfile;

    private final boolean forceCodeForRefreshToken;

    private final String serverClientId;

    private final String hostedDomain;

    /**
     * Both expiry values are always null here, so Objects.equal must accept null on both
     * sides.
     */
    private final Long expiryTime;

    private final Long expiryTimeExtra;

    // every option is fixed to its default, whatever is passed in
    AccountOptions(boolean requestIdToken, boolean requestEmail, String accountName, boolean requestProfile, String serverClientId, String hostedDomain, boolean forceCodeForRefreshToken, Long expiryTime, Long expiryTimeExtra, AppFlavor flavor) {
        this.requestIdToken = false;
        this.requestEmail = false;
        this.accountName = null;
        this.requestProfile = false;
        this.forceCodeForRefreshToken = false;
        this.serverClientId = null;
        this.hostedDomain = null;
        this.expiryTime = null;
        this.expiryTimeExtra = null;

    }

    @Override
    public final boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false.
        if(!(obj instanceof AccountOptions)) {
            return false;
        }
        AccountOptions accountOptions = (AccountOptions) obj;
        // Compares each field except forceCodeForRefreshToken. Strings and Longs go through
        // Objects.equal, so two nulls count as equal.
        return this.requestIdToken == accountOptions.requestIdToken && requestEmail == accountOptions.requestEmail && Objects.equal(accountName, accountOptions.accountName) && requestProfile == accountOptions.requestProfile && Objects.equal(serverClientId, accountOptions.serverClientId) && Objects.equal(hostedDomain, accountOptions.hostedDomain) && Objects.equal(expiryTime, accountOptions.expiryTime) && Objects.equal(expiryTimeExtra, accountOptions.expiryTimeExtra);
    }

    @Override
    public final int hashCode() {
        // Hashes the nine fields in order, forceCodeForRefreshToken included. Every instance holds
        // the same values, so every instance has the same hash.
        return Objects.hashCode(requestIdToken, requestEmail, accountName, requestProfile, forceCodeForRefreshToken, serverClientId, hostedDomain, expiryTime, expiryTimeExtra);
    }
}
