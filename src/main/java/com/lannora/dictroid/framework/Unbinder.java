/*
 * Each Unbinder belongs to one BindingConnection and unbinds it through the context that made the
 * bind.
 */
package com.lannora.dictroid.framework;

import app.analytics.AnalyticsFacade;

import android.content.ServiceConnection;

/** Unbinds the connection, reporting unexpected states to analytics. */
class Unbinder implements Callback {

  final BindingConnection owner;
  final ServiceConnection serviceConnection;

  Unbinder(BindingConnection owner, ServiceConnection serviceConnection) {
    this.owner = owner;
    this.serviceConnection = serviceConnection;
  }

  @Override
  public synchronized void run() {
    // When not bound, unbindService is still tried; an event is logged only if it returns without
    // throwing, and thrown errors are ignored.
    if (owner.boundConnection == null) {
      try {
        owner.context.unbindService(serviceConnection);
        AnalyticsFacade.logLegacyErrorWithParams("unbindServiceShouldHaveError", owner.intent.getComponent().toShortString());
      } catch (Throwable ignored) {}
    } else try {
      owner.context.unbindService(serviceConnection);
    } catch (Throwable e) {
       AnalyticsFacade.errorBuilder("unbindAppServiceError", e).detailed()
           .putString("component", String.valueOf(owner.intent.getComponent())).report();
    } finally {
      // Cleared even if unbinding fails, so a second run takes the branch above.
      owner.boundConnection = null;
    }
  }
}
