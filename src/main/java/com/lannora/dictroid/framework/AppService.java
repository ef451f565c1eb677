/*
 * Binds callers to the app's own AppService and hands back a Callback that undoes the binding.
 * Main-thread callers get that handle at once, since connection callbacks run on the main thread
 * only after their current message ends. Other threads block for up to five seconds while the
 * binding is done on the main thread, and bindOrFail reports through callbacks instead. Each
 * successful bindService adds its BindingConnection to pendingConnections until it connects or
 * disconnects, and onDestroy stops the app lifecycle only when that set is empty.
 */
package com.lannora.dictroid.framework;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import app.analytics.AnalyticsFacade;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AppService extends Service {

  private static final String TAG = AppService.class.getSimpleName();

  /** Receives the unbinder once the service is connected. */
  public interface ServiceCallback {
    void onBound(Callback callback);
  }

  /** Also told when bindService fails. */
  public interface FailureCallback extends ServiceCallback {
    void onBindFailed();
  }

  /**
   * Picks the path by thread because bindAndWait blocks on work posted to the main thread and
   * would never finish if run there.
   */
  public static Callback bindAppService(Context context) {
    boolean isMainThread = AppUtils.isMainThread();
    if (isMainThread) {
      return bindOnMainThread(context);
    }
    return bindAndWait(context);
  }

  static void bindOrFail(Context context, final FailureCallback callback) {
    ServiceConnection connection = connectService(context, callback);
    // Only a refused bindService triggers onBindFailed; once bound, success arrives later through
    // onBound.
    if (connection == null) callback.onBindFailed();
  }

  private static ServiceConnection connectService(Context context, ServiceCallback serviceCallback) {
    final Intent serviceIntent = createServiceIntent(context);
    final BindingConnection serviceConnection = new BindingConnection(context, serviceCallback, serviceIntent);
    boolean bindSuccess = context.bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    if (bindSuccess) {
      // Added only after bindService returned true; BindingConnection removes it again on connect
      // or disconnect.
      synchronized (pendingConnections) {
        pendingConnections.add(serviceConnection);
      }
    }
    return bindSuccess ? serviceConnection : null;
  }

  private static Callback bindOnMainThread(Context context) {
    AppLog.warning(TAG, "binding to AppService on main thread without using callback. This will sometimes not work!");
    final AtomicReference<Callback> result = new AtomicReference<>();
    final AtomicBoolean cancelled = new AtomicBoolean(false);
    final ServiceConnection connection = connectService(context, new AppService.ServiceCallback() {
      @Override
      public void onBound(Callback unbinder) {
        // The lock on result orders this against the handle's run, so an unbinder arriving after
        // cancellation is run at once instead of stored.
        synchronized (result) {
          if (!cancelled.get())
            result.set(unbinder);
          else // it's too late. call unbinder instead.
            unbinder.run();
        }
      }
    });
    if (connection == null)
      throw new IllegalStateException("Unable to bind to appservice");
    // Calling run before the connection arrives marks it cancelled, and onBound then unbinds on
    // its own.
    return new Callback() {
      private ServiceConnection serviceConnection = connection;

      @Override
      public void run() {
        synchronized (result) {
          cancelled.set(true);
          Callback unbinder = result.get();
          if (unbinder != null)
            unbinder.run();
        }
        if (serviceConnection != null) {
          serviceConnection = null;
        }
      }
    };
  }

  private static Callback bindAndWait(Context context) {
    final AtomicReference<Callback> callbackRef = new AtomicReference<>();
    // The lock is held through the loop except inside wait, which releases it so bindOnQueue and
    // notifyBound can run on the main thread.
    synchronized (callbackRef) {
      final AtomicReference<BindState> bindState = new AtomicReference<>(BindState.DORMANT);
      final AtomicReference<ServiceConnection> underlyingConn = new AtomicReference<>();
      // Posted at the front so the binding does not wait behind other pending main-thread
      // messages.
      AppUtils.getMainHandler().postAtFrontOfQueue(() -> bindOnQueue(callbackRef, bindState, context, underlyingConn));
      long start = SystemClock.uptimeMillis();
      while (true) {
        BindState bindStateValue = bindState.get();
        ServiceConnection connectionValue = underlyingConn.get();
        // A returned state with no stored connection happens only when bindService was refused.
        if (bindStateValue == BindState.BINDSERVICE_RETURNED && connectionValue == null) {
          throw new IllegalStateException("bind to appservice failed");
        }
        if (bindStateValue == BindState.ONBIND_CALLED) {
          Callback result = callbackRef.get();
          if (result == null) throw new IllegalStateException("unbinder null but onBind() was successfully called");
          return result;
        }
        // After 5000 ms of uptime the state becomes TIMED_OUT before throwing, so a late
        // bindOnQueue skips binding and a late notifyBound runs the unbinder.
        if (SystemClock.uptimeMillis() - start > 5000L) {
          bindState.set(BindState.TIMED_OUT);
          switch (bindStateValue) {
            case DORMANT:
              throw new IllegalStateException("AppService.bindService never called");
            case BINDSERVICE_CALLED:
              throw new IllegalStateException("AppService.bindService never returned");
            case BINDSERVICE_RETURNED:
              throw new IllegalStateException("AppService ServiceConnection.onBind never called even though bindService returned true");
            default:
              throw new IllegalStateException("Unexpected state when timed out: " + bindStateValue);
          }
        }
        try {
          // Wakes on notifyAll or after one second, so states set without a notify, such as a
          // successful return, are still seen within a second.
          callbackRef.wait(1000L);
        } catch (InterruptedException ignored) {}
      }
    }
  }

  private static Intent createServiceIntent(Context context) {
    return new Intent().setClassName(context.getPackageName(), AppService.class.getName());
  }

  private static void notifyBound(final AtomicReference<Callback> callbackRef, final AtomicReference<BindState> bindState, Callback callback) {
    synchronized (callbackRef) {
      // Only while the waiter is still waiting is the unbinder stored and the waiter woken.
      if (bindState.get() != BindState.TIMED_OUT) {
        callbackRef.set(callback);
        bindState.set(BindState.ONBIND_CALLED);
        callbackRef.notifyAll();
        return;
      }
    }
    // The waiter has given up, so nobody will use this unbinder; release the binding now.
    callback.run();
  }

  private static void bindOnQueue(final AtomicReference<Callback> callbackRef, final AtomicReference<BindState> bindState, Context context, final AtomicReference<ServiceConnection> underlyingConn) {
    synchronized (callbackRef) {
      if (bindState.get() == BindState.TIMED_OUT) return;
      bindState.set(BindState.BINDSERVICE_CALLED);
      ServiceConnection connection = connectService(context, callback -> notifyBound(callbackRef, bindState, callback));
      if (connection == null) {
        bindState.set(BindState.BINDSERVICE_RETURNED);
        callbackRef.notifyAll();
      } else {
        underlyingConn.set(connection);
        // If onBound already ran inside bindService, the state is left at ONBIND_CALLED so the
        // waiter returns the unbinder.
        if (bindState.get() == BindState.ONBIND_CALLED)
          AnalyticsFacade.logEventWithLabel("generic", "onBindBeforeReturned");
        else
          bindState.set(BindState.BINDSERVICE_RETURNED);
      }

    }
  }

  /**
   * Shared with BindingConnection, and always locked on the set itself when read or changed.
   */
  static final Set pendingConnections = new HashSet();
  protected final LocalBinder binder = new LocalBinder();

  protected class LocalBinder extends Binder {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AppLog.debug(TAG, "onCreate(): " + this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    AppLog.debug(TAG, "onDestroy(): " + this);
    AppContext appContext = AppContext.instance;
    if (appContext != null) {
      synchronized (pendingConnections) {
        // A non-empty set means a bind succeeded but has not connected yet, so the lifecycle is
        // kept and the set is only cleared.
        if (pendingConnections.isEmpty()) {
          appContext.stopLifecycle();
        } else {
          AppLog.warning(TAG, "there are some pending service connections (so not tearing down): " + pendingConnections);
          pendingConnections.clear();
        }
      }
    }
    super.onDestroy();
  }

  /**
   * Progress of one bindAndWait call; TIMED_OUT is set only by the waiter and makes the
   * main-thread side release anything it gets.
   */
  private enum BindState {
    DORMANT,
    BINDSERVICE_CALLED,
    BINDSERVICE_RETURNED,
    ONBIND_CALLED,
    TIMED_OUT
  }
}
