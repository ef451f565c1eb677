/*
 * Builds Session instances through the Factory interface. On each call, get() reads both Config
 * providers, the widget config provider and the database provider, and createSession builds a new
 * Session from those values. The filter provider is not read; the Provider itself is passed on to
 * Session.
 */
package app.store;

import app.config.Config;
import provider.Factory;
import saveCurrentQuery.Provider;

public final class SessionFactory implements Factory<Session> {
  private final Provider<Config> primaryConfigProvider;
  private final Provider<Config> secondaryConfigProvider;
  private final Provider<WidgetConfig> widgetConfigProvider;
  private final Provider<Database> storeProvider;
  /**
   * A raw Provider with no type argument, stored and handed on without being called.
   */
  private final Provider filterProvider;

  public SessionFactory(Provider<Config> primaryConfigProvider, Provider<Config> secondaryConfigProvider, Provider<WidgetConfig> widgetConfigProvider, Provider<Database> storeProvider, Provider filterProvider) {
    this.primaryConfigProvider = primaryConfigProvider;
    this.secondaryConfigProvider = secondaryConfigProvider;
    this.widgetConfigProvider = widgetConfigProvider;
    this.storeProvider = storeProvider;
    this.filterProvider = filterProvider;
  }

  public static SessionFactory create(Provider<Config> primaryConfigProvider, Provider<Config> secondaryConfigProvider, Provider<WidgetConfig> widgetConfigProvider, Provider<Database> storeProvider, Provider filterProvider) {
    return new SessionFactory(primaryConfigProvider, secondaryConfigProvider, widgetConfigProvider, storeProvider, filterProvider);
  }

  public static Session createSession(Config primaryConfig, Config secondaryConfig, Object widgetConfig, Object store, Provider filterProvider) {
    // The widget config and the store arrive as Object and are cast here, so a value of the wrong
    // type throws ClassCastException.
    return new Session(primaryConfig, secondaryConfig, (WidgetConfig) widgetConfig, (Database) store, filterProvider);
  }

  @Override
  public Session get() {
    return createSession(primaryConfigProvider.get(), secondaryConfigProvider.get(), widgetConfigProvider.get(), storeProvider.get(), filterProvider);
  }
}
