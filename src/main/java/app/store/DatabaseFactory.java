/*
 * Supplies Database instances through the Factory interface: each get() call reads the context,
 * name and version providers and builds a new Database from them. The static create and
 * createDatabase methods build the factory or a database directly.
 */
package app.store;

import android.content.Context;

import provider.Factory;
import saveCurrentQuery.Provider;

public final class DatabaseFactory implements Factory<Database> {
  private final Provider<Context> contextProvider;
  private final Provider<String> nameProvider;
  private final Provider<Integer> versionProvider;

  public DatabaseFactory(Provider<Context> contextProvider, Provider<String> nameProvider, Provider<Integer> versionProvider) {
    this.contextProvider = contextProvider;
    this.nameProvider = nameProvider;
    this.versionProvider = versionProvider;
  }

  public static DatabaseFactory create(Provider<Context> contextProvider, Provider<String> nameProvider, Provider<Integer> versionProvider) {
    return new DatabaseFactory(contextProvider, nameProvider, versionProvider);
  }

  public static Database createDatabase(Context context, String name, int version) {
    return new Database(context, name, version);
  }

  @Override
  public Database get() {
    // The version Integer is unboxed to int, so a provider that returns null throws
    // NullPointerException here.
    return createDatabase(contextProvider.get(), nameProvider.get(), versionProvider.get());
  }
}
