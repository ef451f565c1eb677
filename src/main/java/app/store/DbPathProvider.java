/*
 * Supplies a String through the Factory interface by calling AppFlavor.forContext with the context
 * from the provider, and it does this again on each get() call. The result passes through
 * Preconditions.checkNotNull and is cast to String.
 */
package app.store;

import android.content.Context;

import provider.Factory;
import provider.Preconditions;
import saveCurrentQuery.Provider;

public final class DbPathProvider implements Factory<String> {
    private final Provider<Context> contextProvider;

    public DbPathProvider(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public String get() {
        return resolvePath(contextProvider.get());
    }

    public static DbPathProvider create(Provider<Context> contextProvider) {
    return new DbPathProvider(contextProvider);
  }

    public static String resolvePath(Context context) {
    return (String) Preconditions.checkNotNull(AppFlavor.forContext(context));
  }
}
