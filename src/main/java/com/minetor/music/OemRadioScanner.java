/*
 * Drives the built-in FM subsystem's hardware auto-search through a binder service fetched by
 * reflection, and mirrors its state into public fields for the UI. Public methods post binder work
 * to a private HandlerThread. The worker reads or changes the tuner, then posts the sampled values
 * to the main looper, which stores them and calls onChanged. A generation token drops results from
 * a run that close has ended, and a command epoch drops a queued begin once stop or close has been
 * called. start must come before poll, begin and stop, and once close has run, start does nothing.
 */
package com.minetor.music;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Обёртка над аппаратным локальным автопоиском штатной FM-подсистемы.
 * Все Binder-вызовы выполняются в отдельном HandlerThread и вне главного потока.
 */
public final class OemRadioScanner {
    private static final String TAG = "Weltmeister-RadioScan";
    private static final String SERVICE = "com.yftech.RadioService";
    private static final String DESCRIPTOR = "com.yftech.radiomanager.ILocalRadio";
    /**
     * How long, in elapsedRealtime milliseconds, read waits for the service to report action 1
     * after an accepted setAction(1) before it abandons the owned scan.
     */
    private static final long START_CONFIRMATION_MS = 5_000L;

    /**
     * Apart from begin and close, which assign them directly, these fields change only in
     * runnables posted to the main looper, and each batch is followed by onChanged.
     */
    public boolean available;
    public boolean scanning;
    public boolean owned;
    public int frequency;

    // -1 — драйвер не отдавал состояние.
    public int mute = -1;
    /**
     * elapsedRealtime at which mute was sampled on the worker; it stays -1 until the first
     * successful read.
     */
    long muteSampleAt = -1L;
    public int action = -1;
    /**
     * A deduplicated, ascending list in which each value is the raw reading times ten; it is empty
     * while a search runs or while a start is unconfirmed.
     */
    public int[] stations = new int[0];
    public String error = "";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable onChanged;
    private HandlerThread thread;
    private Handler worker;
    private IBinder remote;
    /**
     * running, generation and commandEpoch are volatile because the worker checks them while the
     * main thread changes them.
     */
    private volatile boolean running;
    /**
     * Incremented by start and close; each posted task captures it, and current() rejects the task
     * once the value no longer matches.
     */
    private volatile int generation;
    /**
     * Incremented by start, stop and close; a begin that captured an older value gives up before
     * it touches the tuner.
     */
    private volatile int commandEpoch;
    private boolean closed;
    /**
     * Set while a poll task is queued or running, so repeated poll calls do not pile up work on
     * the worker.
     */
    private boolean polling;
    /**
     * Only the worker thread touches this field, the next three and remote. It is true when this
     * instance started the current search with setAction(1), and only then may the instance send
     * setAction(0).
     */
    private boolean ownedScan;
    /**
     * setAction(1) was accepted, but getAction has not yet reported 1.
     */
    private boolean awaitingStart;
    /**
     * setAction(0) was already sent for the owned search, so a second stop does not send it again.
     */
    private boolean stopRequested;
    private long requestedAt;

    public OemRadioScanner(Context context, Runnable onChanged) {
        this.onChanged = onChanged;
    }

    /**
     * Creates a fresh worker thread and queues a first poll at once. Bumping both counters
     * invalidates any task left over from an earlier run.
     */
    public void start() {
        if (running || closed) return;
        running = true;
        generation++;
        commandEpoch++;
        // Cleared here because a poll from the previous run may have left it set when its
        // main-thread reset was skipped as stale.
        polling = false;
        thread = new HandlerThread(TAG);
        thread.start();
        worker = new Handler(thread.getLooper());
        poll();
    }

    /**
     * Queues one connect-and-read pass. Any exception goes to failed, which drops the binder so
     * the next poll reconnects.
     */
    public void poll() {
        if (!running || worker == null || polling) return;
        polling = true;
        final int token = generation;
        worker.post(new Runnable() {
            @Override public void run() {
                try {
                    if (!current(token)) return;
                    ensureService();
                    read(token);
                } catch (Exception failure) {
                    failed(token, failure);
                } finally {
                    // The flag is cleared on the main looper, where poll reads it, and only for
                    // the current run; otherwise start has already reset it.
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (current(token)) polling = false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the worker to start an auto-search. When not running, it reports the error at once on
     * the caller's thread.
     */
    public void begin() {
        if (!running || worker == null) {
            error = "Служба автопоиска не запущена";
            available = false;
            changed();
            return;
        }
        final int token = generation;
        final int epoch = commandEpoch;
        worker.post(new Runnable() {
            @Override public void run() {
                if (!current(token) || epoch != commandEpoch) return;
                try {
                    ensureService();
                    int currentAction = getAction();
                    // A search that is already owned, or already reported as action 1, is only
                    // read again, so a second begin never sends a second setAction(1).
                    if (ownedScan || currentAction == 1) {
                        read(token);
                        return;
                    }
                    // A nonzero value for state property 3 is refused with the message asking to
                    // turn FM on; any action other than 0 is refused as busy.
                    if (getState(3) != 0) {
                        throw new RemoteException("Для автопоиска сначала включите FM");
                    }
                    if (currentAction != 0) {
                        throw new RemoteException("Радиотюнер занят. Завершите текущий поиск");
                    }
                    // Checked again because stop or close may have run on the main thread during
                    // the preceding transactions, and a search that was already cancelled must not
                    // be started.
                    if (epoch != commandEpoch || !current(token)) return;
                    if (!setAction(1)) {
                        throw new RemoteException("Радиосервис отклонил автопоиск");
                    }
                    // Ownership is recorded only after the service accepts the request.
                    // awaitingStart stays set until read sees action 1 or the confirmation timeout
                    // passes.
                    ownedScan = true;
                    awaitingStart = true;
                    stopRequested = false;
                    requestedAt = SystemClock.elapsedRealtime();
                    read(token);
                } catch (Exception failure) {
                    failed(token, failure);
                }
            }
        });
    }

    public void stop() { stop(null); }

    /**
     * Bumps the epoch first, so a pending begin is cancelled at once. On the worker it sends
     * setAction(0) only for a search this instance owns. onDone is posted to the main looper right
     * away when not running, or after the worker attempt ends, whether it succeeded or failed.
     */
    public void stop(final Runnable onDone) {
        commandEpoch++;
        if (!running || worker == null) {
            if (onDone != null) main.post(onDone);
            return;
        }
        final int token = generation;
        worker.post(new Runnable() {
            @Override public void run() {
                try {
                    if (!current(token)) return;
                    if (ownedScan && !stopRequested) {
                        ensureService();
                        // If the service no longer reports our search as running or starting,
                        // ownership is dropped without sending any command.
                        if (mayCancelOwned()) {
                            if (!setAction(0)) {
                                throw new RemoteException("Радиосервис отклонил остановку поиска");
                            }
                            awaitingStart = false;
                            stopRequested = true;
                        } else {
                            ownedScan = false;
                            awaitingStart = false;
                            stopRequested = false;
                        }
                    }
                    // The read runs afterwards so the UI shows the tuner state that follows the
                    // stop request.
                    ensureService();
                    read(token);
                } catch (Exception failure) {
                    failed(token, failure);
                } finally {
                    // Not through main, whose queue close clears.
                    if (onDone != null) new Handler(Looper.getMainLooper()).post(onDone);
                }
            }
        });
    }

    /**
     * Shuts down for good. Public state is cleared now, and a final worker task cancels an owned
     * search, forgets the binder and quits the thread once the tasks queued before it have run.
     */
    public void close() {
        closed = true;
        if (!running) return;
        running = false;
        generation++;
        commandEpoch++;
        polling = false;
        available = scanning = owned = false;
        action = -1;
        final Handler ending = worker;
        final HandlerThread ended = thread;
        if (ending != null) {
            ending.post(new Runnable() {
                @Override public void run() {
                    try {
                        // Best effort only: a failure here is just logged, because the thread is
                        // ending anyway.
                        if (ownedScan && remote != null && remote.isBinderAlive() && mayCancelOwned()) setAction(0);
                    } catch (Exception failure) {
                        Log.w(TAG, "Cannot stop owned scan on close", failure);
                    }
                    ownedScan = false;
                    awaitingStart = false;
                    stopRequested = false;
                    remote = null;
                    if (ended != null) ended.quitSafely();
                }
            });
        }
        worker = null;
        thread = null;
        // Drops UI updates still queued through this handler, including the polling reset;
        // current() would reject them anyway.
        main.removeCallbacksAndMessages(null);
    }

    private boolean current(int token) { return running && token == generation; }

    /**
     * Reuses a live binder. Otherwise it looks the service up through ServiceManager.getService by
     * reflection and checks the interface descriptor. A new binder cannot prove any earlier
     * ownership, so the three scan flags are cleared first.
     */
    private void ensureService() throws Exception {
        if (remote != null && remote.isBinderAlive()) return;
        ownedScan = false;
        awaitingStart = false;
        stopRequested = false;
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        Method getService = serviceManager.getMethod("getService", String.class);
        remote = (IBinder) getService.invoke(null, SERVICE);
        if (remote == null || !remote.isBinderAlive()) throw new RemoteException("Служба аппаратного FM-поиска недоступна");
        if (!DESCRIPTOR.equals(remote.getInterfaceDescriptor())) {
            remote = null;
            throw new RemoteException("Несовместимый интерфейс FM-поиска");
        }
    }

    /**
     * Samples the action and state properties 3, 16 and 23, plus the station list when idle. It
     * then settles ownership and posts the whole snapshot to the main looper.
     */
    private void read(int token) throws RemoteException {
        if (!current(token)) return;
        int currentAction = getAction();
        int state = getState(3);
        int currentFrequency = getState(16);
        final int reportedMute = getState(23);
        int[] results = state == 0 && currentAction != 1 ? readStations() : new int[0];
        // Action is read a second time because a search may have started during readStations; if
        // it did, the fresh list is discarded.
        final int reportedAction = getAction();
        if (reportedAction == 1) results = new int[0];
        String message = "";
        // 1 confirms the start. 0 after confirmation means the search finished. Any other value
        // clears ownership with the interruption message. 0 while still awaiting start is
        // tolerated until START_CONFIRMATION_MS passes. Example: a request at 1000 ms with action
        // still 0 at 6200 ms gives 5200 >= 5000, so the request is cancelled and reported as
        // unconfirmed.
        if (ownedScan) {
            if (reportedAction == 1) {
                awaitingStart = false;
            } else if (reportedAction == 0 && !awaitingStart) {
                ownedScan = false;
                stopRequested = false;
            } else if (reportedAction != 0) {
                ownedScan = false;
                awaitingStart = false;
                stopRequested = false;
                message = "Автопоиск прерван системой автомобиля";
            } else if (SystemClock.elapsedRealtime() - requestedAt >= START_CONFIRMATION_MS) {
                if (mayCancelOwned()) setAction(0);
                ownedScan = false;
                awaitingStart = false;
                stopRequested = false;
                message = "Радио не подтвердило запуск автопоиска";
            }
        }
        final boolean scanNow = state == 0 && reportedAction == 1;
        final boolean isOwned = ownedScan;
        // While the start is unconfirmed no stations are published, so an old list is not shown as
        // if it came from the new search.
        final int[] reported = awaitingStart ? new int[0] : results;
        final long sampledAt = SystemClock.elapsedRealtime();
        // Only values from 8750 to 10800, and only while state is 0, are kept, multiplied by ten.
        // For example, 10150 becomes 101500; any other value reports 0.
        final int reportedFrequency = state == 0 && currentFrequency >= 8750
                && currentFrequency <= 10800 ? currentFrequency * 10 : 0;
        final String finalMessage = message;
        main.post(new Runnable() {
            @Override public void run() {
                if (!current(token)) return;
                available = true;
                scanning = scanNow;
                owned = isOwned;
                frequency = reportedFrequency;
                mute = reportedMute;
                muteSampleAt = sampledAt;
                stations = reported;
                action = reportedAction;
                error = finalMessage;
                changed();
            }
        });
    }

    private int getAction() throws RemoteException { return integerTransaction(7, 0, false); }

    /** Явно разрешаем отмену только после нашего успешного запроса автопоиска. */
    private boolean mayCancelOwned() throws RemoteException {
        if (!ownedScan) return false;
        int reportedAction = getAction();
        // By precedence this reads as action 1, or action 0 while still awaiting start, so a
        // search that finished or reports another value is never cancelled.
        return reportedAction == 1 || reportedAction == 0 && awaitingStart;
    }

    private int getState(int property) throws RemoteException {
        return integerTransaction(4, property, true);
    }

    private boolean setAction(int requestedAction) throws RemoteException {
        return integerTransaction(5, requestedAction, true) != 0;
    }

    /**
     * Writes the interface token and, optionally, one int, then returns the first int of the
     * reply. Both parcels are recycled even when transact throws.
     */
    private int integerTransaction(int code, int argument, boolean argumentPresent) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (argumentPresent) data.writeInt(argument);
            transact(code, data, reply);
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * A negative count yields an empty list, and a count above 4096 is rejected. An entry whose
     * leading int is zero has nothing more to read. Otherwise band, value, an ignored int, type
     * and a string follow, plus a second string when type is 1. Any other type stops parsing
     * because the remaining layout is unknown.
     */
    private int[] readStations() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(0);
            transact(11, data, reply);
            int size = reply.readInt();
            if (size < 0) return new int[0];
            if (size > 4096) throw new RemoteException("Некорректный список FM-станций");
            TreeSet<Integer> unique = new TreeSet<Integer>();
            for (int index = 0; index < size; index++) {
                if (reply.readInt() == 0) continue;
                int band = reply.readInt();
                int khz = reply.readInt();
                reply.readInt();
                int type = reply.readInt();
                reply.readString();
                if (type == 1) reply.readString();
                if (type != 0 && type != 1) throw new RemoteException("Несовместимый формат FM-станции");
                // Keeps band-0 values from 8750 to 10800 that are multiples of ten, times ten:
                // 10150 gives 101500, while 10155 is dropped. The TreeSet removes duplicates and
                // sorts ascending.
                if (band == 0 && khz >= 8750 && khz <= 10800 && khz % 10 == 0) unique.add(khz * 10);
            }
            int[] result = new int[unique.size()];
            int index = 0;
            for (Integer khz : unique) result[index++] = khz;
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private void transact(int code, Parcel data, Parcel reply) throws RemoteException {
        // A false return from transact is treated as an unsupported command. readException then
        // rethrows any exception the service wrote into the reply.
        if (remote == null || !remote.transact(code, data, reply, 0)) {
            throw new RemoteException("Команда FM-поиска не поддерживается");
        }
        reply.readException();
    }

    /**
     * Runs on the worker after any failure. It tries once to cancel an owned search, ignoring
     * further errors, then drops the binder so the next call reconnects. The main-looper part
     * resets public state unless the run is stale.
     */
    private void failed(int token, final Exception failure) {
        Log.w(TAG, "Hardware FM scan failed", failure);
        if (ownedScan && remote != null && remote.isBinderAlive()) {
            try { if (mayCancelOwned()) setAction(0); }
            catch (Exception ignored) { }
        }
        remote = null;
        ownedScan = false;
        awaitingStart = false;
        stopRequested = false;
        main.post(new Runnable() {
            @Override public void run() {
                if (!current(token)) return;
                available = false;
                scanning = false;
                owned = false;
                frequency = 0;
                mute = -1;
                action = -1;
                stations = new int[0];
                // A SecurityException gets a fixed access message. Other failures show their own
                // message, or a generic text when that message is null or empty.
                error = failure instanceof SecurityException
                        ? "Нет доступа к аппаратному FM-поиску" : failure.getMessage();
                if (error == null || error.length() == 0) error = "Аппаратный FM-поиск недоступен";
                changed();
            }
        });
    }

    private void changed() { if (onChanged != null) onChanged.run(); }
}
