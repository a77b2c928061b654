/*
 * Tracks whether a phone call is in progress by talking to a vendor Bluetooth system service
 * through raw Binder transactions, and runs onChanged on the main thread whenever that flag flips.
 * All binder work runs on a private HandlerThread. There, refresh polls the call list every
 * second, and a registered listener binder triggers an immediate re-poll on call-change events.
 * detected is the worker thread's view and active the main thread's, and publish hands changes
 * from one to the other. start must come before poll has any effect, and close tears down the
 * thread and deregisters the listener.
 */
package com.minetor.music;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

final class OemCallState {
    private static final String SERVICE = "com.yftech.btservice.Bluetooth";
    private static final String MANAGER = "com.yftech.btmanager.IBtManager";
    private static final String LISTENER = "com.yftech.btmanager.IBtListener";
    private static final int ADD_LISTENER = 1;
    private static final int REMOVE_LISTENER = 2;
    private static final int HFP_LISTENER = 2;
    private static final int GET_CALLS = 17;
    private static final int ON_CALL_CHANGED = 5;
    /**
     * Values read from the "CallState" bundle key; anything outside ACTIVE..TERMINATED counts as
     * unknown.
     */
    private static final int ACTIVE = 0, HELD = 1, DIALING = 2, ALERTING = 3, TERMINATED = 7;
    private static final long POLL_MS = 1000, END_CONFIRM_MS = 600;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable onChanged;
    private volatile Handler worker;
    private IBinder manager;
    private volatile boolean active;
    /**
     * -1 means no empty-list period is being timed; otherwise it is the elapsedRealtime when the
     * list first came back empty after a call.
     */
    private long emptySince = -1;
    private boolean detected, listening;

    OemCallState(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    void start() {
        // Repeat calls do nothing while a worker exists; after close the worker is null, so start
        // builds a fresh thread.
        if (worker != null) return;
        // A publish that close dropped may have left detected ahead of active.
        detected = active;
        HandlerThread thread = new HandlerThread("WeltMusic-HFP");
        thread.start();
        worker = new Handler(thread.getLooper());
        poll();
    }

    boolean active() { return active; }

    void poll() {
        Handler h = worker;
        if (h == null) return;
        // Removing the pending refresh first collapses bursts of poll requests into one immediate
        // run and restarts the one-second cycle.
        h.removeCallbacks(refresh);
        h.post(refresh);
    }

    private final Binder callback = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the descriptor query so the remote side can confirm this binder implements
            // LISTENER.
            if (code == INTERFACE_TRANSACTION) {
                if (reply != null) reply.writeString(LISTENER);
                return true;
            }
            if (code != ON_CALL_CHANGED) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(LISTENER);
            // Nullable parcelable encoding: a 0 flag means no Bundle, otherwise the Bundle
            // follows.
            final int present = data.readInt();
            final Bundle bundle = present == 0 ? null : Bundle.CREATOR.createFromParcel(data);
            // This runs on a binder thread, so only the decision is made here; detected and
            // emptySince are changed on the worker thread alone.
            final boolean blocks = blocksPlayback(state(bundle));
            final Handler current = worker;
            if (current != null) current.post(new Runnable() {
                @Override public void run() {
                    // Drops work queued on a worker that has since been closed or replaced.
                    if (worker != current) return;
                    // A blocking state is trusted at once, while a non-blocking one only triggers
                    // a poll, so ending a call still goes through the confirmation delay.
                    if (blocks) {
                        emptySince = -1;
                        publish(true);
                    }
                    poll();
                }
            });
            if (reply != null) reply.writeNoException();
            return true;
        }
    };

    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            Handler current = worker;
            if (current == null) return;
            long delay = POLL_MS;
            try {
                connect();
                // Example: the list is empty at t=0, so emptySince=0, remaining=600 and the next
                // run is at 600 ms; if it is still empty then, remaining<=0 and the call is
                // reported ended, and a call reappearing in between resets emptySince.
                if (readCalls()) {
                    emptySince = -1;
                    publish(true);
                } else if (detected) {
                    // The call is reported as ended only after the list stays empty for END_CONFIRM_MS.
                    long now = SystemClock.elapsedRealtime();
                    if (emptySince < 0) emptySince = now;
                    long remaining = END_CONFIRM_MS - (now - emptySince);
                    if (remaining <= 0) publish(false);
                    else delay = remaining;
                }
            } catch (Exception ignored) {
                // Any failure (service missing, unknown state, rejected transaction) keeps the
                // current detected value, restarts end confirmation, and polling continues at
                // POLL_MS.
                emptySince = -1;
            } finally {
                // Rescheduling only while this handler is still the worker is what lets close stop
                // the loop.
                if (worker == current) {
                    current.removeCallbacks(this);
                    current.postDelayed(this, delay);
                }
            }
        }
    };

    private void connect() throws Exception {
        // Reconnects only when there is no manager or its process died, and each fresh connection
        // re-registers the listener.
        if (manager != null && manager.isBinderAlive()) return;
        listening = false;
        Class<?> holder = Class.forName("android.os.ServiceManager");
        IBinder found = (IBinder) holder.getDeclaredMethod("getService", String.class).invoke(null, SERVICE);
        if (found == null || !MANAGER.equals(found.getInterfaceDescriptor())) throw new RemoteException("HFP service unavailable");
        manager = found;
        // A failed registration is tolerated because polling alone still detects calls.
        try { listening = register(ADD_LISTENER); } catch (RemoteException | SecurityException ignored) {}
    }

    private boolean register(int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MANAGER);
            data.writeStrongBinder(callback);
            data.writeInt(HFP_LISTENER);
            transact(code, data, reply);
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private boolean readCalls() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MANAGER);
            transact(GET_CALLS, data, reply);
            Bundle[] calls = reply.createTypedArray(Bundle.CREATOR);
            if (calls == null) return false;
            boolean unknown = false;
            for (Bundle call : calls) {
                int state = state(call);
                // Any blocking call wins immediately, even if other entries carry unknown states.
                if (blocksPlayback(state)) return true;
                unknown |= state < ACTIVE || state > TERMINATED;
            }
            // Unknown states matter only when nothing blocks; throwing keeps detected unchanged
            // instead of treating the call as ended.
            if (unknown) throw new RemoteException("Unknown HFP call state");
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static int state(Bundle bundle) {
        return bundle != null ? bundle.getInt("CallState", -1) : -1;
    }

    private static boolean blocksPlayback(int state) {
        return state == DIALING || state == ALERTING || state == ACTIVE || state == HELD;
    }

    private void transact(int code, Parcel data, Parcel reply) throws RemoteException {
        // false means the remote did not handle the code; readException rethrows an error the
        // remote wrote into the reply.
        if (!manager.transact(code, data, reply, 0)) throw new RemoteException("HFP command unavailable");
        reply.readException();
    }

    private void publish(final boolean next) {
        // detected removes duplicates on the worker, while the main-thread check on worker drops
        // updates posted before close and active == next skips repeats.
        if (detected == next) return;
        detected = next;
        final Handler current = worker;
        main.post(new Runnable() {
            @Override public void run() {
                if (current == null || worker != current || active == next) return;
                active = next;
                onChanged.run();
            }
        });
    }

    void close() {
        final Handler current = worker;
        worker = null;
        if (current == null) return;
        // Queued refreshes are cleared, then deregistration is posted as the last task on the
        // thread that owns manager; quitSafely lets that task finish first.
        current.removeCallbacksAndMessages(null);
        current.post(new Runnable() {
            @Override public void run() {
                try {
                    if (listening && manager != null && manager.isBinderAlive()) register(REMOVE_LISTENER);
                } catch (RemoteException | SecurityException ignored) {
                } finally {
                    manager = null;
                    listening = false;
                    current.getLooper().quitSafely();
                }
            }
        });
        // Drops publishes still pending on this instance's main handler, so onChanged cannot fire
        // after close.
        main.removeCallbacksAndMessages(null);
    }
}
