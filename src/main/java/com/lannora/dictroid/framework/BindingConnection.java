/*
 * Leaves AppService.pendingConnections when the service connects or disconnects, and
 * boundConnection records whether it is bound, which Unbinder reads and clears.
 */
package com.lannora.dictroid.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Connection to {@link AppService} that hands an {@link Unbinder} to its callback once connected. */
class BindingConnection implements ServiceConnection {

  final Context context;
  final AppService.ServiceCallback callback;
  final Intent intent;

  BindingConnection(Context context, AppService.ServiceCallback callback, Intent intent) {
    this.context = context;
    this.callback = callback;
    this.intent = intent;
    this.boundConnection = null;
  }

  /**
   * Non-null only between connect and a disconnect or unbind; Unbinder treats null as not bound.
   */
  ServiceConnection boundConnection;

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    synchronized (AppService.pendingConnections) {
      AppService.pendingConnections.remove(this);
    }
    boundConnection = this;
    // This connection serves as both the owner and the connection to unbind.
    callback.onBound(new Unbinder(this, this));
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    boundConnection = null;
    synchronized (AppService.pendingConnections) {
      AppService.pendingConnections.remove(this);
    }
  }
}
