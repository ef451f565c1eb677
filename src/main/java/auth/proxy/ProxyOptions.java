/*
 * Immutable proxy options that are copied from a ProxyOptionsBuilder at construction and can be
 * serialized into a Bundle. Equality and hashing cover the same three fields that toBundle writes,
 * so equal options produce equal bundles.
 */
package auth.proxy;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.internal.Objects;

public final class ProxyOptions implements Api.ApiOptions {

  /**
   * Holds the values of a freshly created builder with nothing set on it.
   */
  public static final ProxyOptions DEFAULT;

  static {
    ProxyOptionsBuilder builder = new ProxyOptionsBuilder();
    DEFAULT = new ProxyOptions(builder);
  }

  /**
   * Never assigned anywhere else, so it stays null, and equality effectively depends only on the
   * other two fields.
   */
  private final String consumerPackage = null;

  private final boolean forceSaveDialog;

  private final String logSessionId;

  public ProxyOptions(ProxyOptionsBuilder builder) {
    forceSaveDialog = builder.forceSaveDialog;
    logSessionId = builder.logSessionId;
  }

  /**
   * Package-private static accessors let sibling classes read the fields without public getters.
   */
  static String getConsumerPackage(ProxyOptions options) {
    return options.consumerPackage;
  }

  static String getLogSessionId(ProxyOptions options) {
    return options.logSessionId;
  }

  static boolean isForceSaveDialog(ProxyOptions options) {
    return options.forceSaveDialog;
  }

  public final Bundle toBundle() {
    Bundle bundle = new Bundle();
    // The consumer package is always written as null under this key.
    bundle.putString("consumer_package", consumerPackage);
    bundle.putBoolean("force_save_dialog", forceSaveDialog);
    bundle.putString("log_session_id", logSessionId);
    return bundle;
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }

    if (!(object instanceof ProxyOptions)) {
      return false;
    }
    ProxyOptions other = (ProxyOptions) object;

    return Objects.equal(consumerPackage, other.consumerPackage) &&
        forceSaveDialog == other.forceSaveDialog &&
        Objects.equal(logSessionId, other.logSessionId);
  }

  @Override
  public final int hashCode() {
    return Objects.hashCode(consumerPackage, forceSaveDialog, logSessionId);
  }
}
