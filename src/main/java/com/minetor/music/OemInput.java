/*
 * Registers a listener with a vendor steering-wheel input service found through the hidden
 * ServiceManager and delivers each received key code to Listener on the main thread. Connection
 * work runs on a private HandlerThread. retry looks up and verifies the service, links a death
 * recipient and registers, retrying every five seconds on failure and immediately after the
 * service dies. available and error expose connection status, and close deregisters and stops the
 * thread; a closed instance cannot be started again.
 */
package com.minetor.music;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;

import java.lang.reflect.Method;

public final class OemInput {
  private static final String SERVICE = "Service.Input";
  private static final String DESCRIPTOR = "com.yftech.inputmanager.IInputManager";
  private static final String CALLBACK = "com.yftech.inputmanager.IInputListener";

  public interface Listener { void onKey(int keyCode); }

  /**
   * Written from the worker and binder-death threads and read from elsewhere, hence volatile.
   */
  public volatile boolean available;
  public volatile String error = "Ожидание службы кнопок руля";

  private final Handler main = new Handler(Looper.getMainLooper());
  private final HandlerThread thread = new HandlerThread("WeltInput");
  private final Listener listener;
  private Handler worker;
  private IBinder service;
  private boolean started;
  private volatile boolean closed;

  public OemInput(Context context, Listener listener) {
    this.listener = listener;
  }

  public synchronized void start() {
    // A HandlerThread can be started only once, so both a second start and a start after close do
    // nothing.
    if (started || closed) return;
    started = true;
    thread.start();
    worker = new Handler(thread.getLooper());
    worker.post(retry);
  }

  private final Runnable retry = new Runnable() {
    @Override public void run() {
      if (closed) return;
      // Each attempt first drops any previous connection, deregistering and unlinking it if it is
      // still alive.
      disconnect();
      try {
        Class<?> holder = Class.forName("android.os.ServiceManager");
        Method lookup = holder.getMethod("getService", String.class);
        service = (IBinder) lookup.invoke(null, SERVICE);
        if (service == null) throw new IllegalStateException("Service.Input отсутствует");
        if (!DESCRIPTOR.equals(service.getInterfaceDescriptor())) throw new IllegalStateException("Неизвестный контракт Service.Input");
        service.linkToDeath(death, 0);
        // Code 1 registers the callback and code 2, used in disconnect and close, deregisters it;
        // the reply int is the acceptance flag.
        if (!transactListener(1)) throw new IllegalStateException("Регистрация кнопок отклонена");
        available = true;
        error = "";
      } catch (Exception e) {
        available = false;
        // error keeps the failure text until the next attempt, which is scheduled five seconds
        // later.
        error = describe(e);
        disconnect();
        if (!closed) worker.postDelayed(this, 5000);
      }
    }
  };

  private final Binder callback = new Binder() {
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code == INTERFACE_TRANSACTION) {
        if (reply != null) reply.writeString(CALLBACK);
        return true;
      }
      if (code == 1) {
        data.enforceInterface(CALLBACK);
        // Same nullable parcelable encoding as a presence flag followed by the event; only the key
        // code is passed on.
        final KeyEvent event = data.readInt() != 0 ? KeyEvent.CREATOR.createFromParcel(data) : null;
        if (event != null && !closed) {
          final int key = event.getKeyCode();
          // closed is checked again on the main thread because close may run between posting and
          // delivery.
          main.post(new Runnable() { @Override public void run() { if (!closed) listener.onKey(key); } });
        }
        if (reply != null) reply.writeNoException();
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  };

  private boolean transactListener(int code) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(DESCRIPTOR);
      data.writeStrongBinder(callback);
      data.writeInt(-1);
      if (!service.transact(code, data, reply, 0)) throw new RemoteException("Unsupported input transaction");
      reply.readException();
      return reply.readInt() != 0;
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  private final IBinder.DeathRecipient death = new IBinder.DeathRecipient() {
    @Override public void binderDied() {
      available = false;
      error = "Служба кнопок руля перезапускается";
      // binderDied runs on a binder thread, so reconnection is posted to the worker.
      if (worker != null && !closed) worker.post(retry);
    }
  };

  private void disconnect() {
    if (service != null) {
      // Deregisters only if registration had succeeded and the remote is still alive; a failed
      // unlink is ignored.
      if (available && service.isBinderAlive()) {
        try { transactListener(2); } catch (Exception ignored) { }
      }
      try { service.unlinkToDeath(death, 0); } catch (RuntimeException ignored) { }
      service = null;
    }
    available = false;
  }

  public synchronized void close() {
    closed = true;
    available = false;
    if (worker == null) return;
    worker.removeCallbacksAndMessages(null);
    worker.post(new Runnable() { @Override public void run() {
      // available was already set false by close, so disconnect would skip deregistration; this
      // explicit call covers it.
      if (service != null && service.isBinderAlive()) {
        try { transactListener(2); } catch (Exception ignored) { }
      }
      disconnect();
      thread.quitSafely();
    } });
  }

  private static String describe(Exception e) {
    // Reflection wraps failures from getService in an InvocationTargetException, so the cause
    // gives the more useful name and message.
    Throwable cause = e.getCause() != null ? e.getCause() : e;
    return cause.getClass().getSimpleName() + ": " + cause.getMessage();
  }
}
