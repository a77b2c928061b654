/*
 * Controls a vehicle FM tuner through two system binder services: one switches the car's audio
 * source and the other drives the tuner. It mirrors the result into the RadioPlayback fields.
 * Public calls bump the command token and post work to a private HandlerThread, where the worker
 * talks to both services. A pending Tune advances one step per read, and read re-posts itself
 * every CONFIRM_MS until the Tune clears. Snapshots return to the main looper through publish,
 * which drops any whose token no longer matches command. start must run before other calls take
 * effect, and close releases the route and ends the worker.
 */
package com.minetor.music;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

final class OemDirectRadio extends RadioPlayback {
    private static final String TAG = "WeltMusic-DirectFM";
    private static final String SOURCE_SERVICE = "yf.sourceswitch";
    private static final String SOURCE = "com.yftech.mainmanager.ISourceManager";
    private static final String TUNER_SERVICE = "com.yftech.RadioService";
    private static final String TUNER = "com.yftech.radiomanager.ILocalRadio";

    /**
     * Argument values sent to the services. RADIO and FRONT_SEAT go into every switchRoute call;
     * the others are tuner state or action ids passed to tunerState, writeState and setAction.
     */
    private static final int RADIO = 3;
    private static final int FREQUENCY = 16;
    private static final int BAND = 3;
    private static final int SEEK_UP = 4;
    private static final int SEEK_DOWN = 5;
    private static final int STOP_SEEK = 12;
    private static final int ENABLE = 24;
    private static final int MUTE = 23;
    private static final int FM = 0;
    private static final int FRONT_SEAT = 0;
    private static final int IDLE = 0;
    /**
     * Bounds a plain tune request; a Tune that carries a seek action gets 10000 ms instead.
     */
    private static final long TIMEOUT_MS = 3500L;
    /**
     * An AFTER_CALL request re-checks every CALL_RESUME_RECHECK_MS while the route is still
     * interrupted, for at most CALL_RESUME_TIMEOUT_MS. That allows about 32 re-posts over 8
     * seconds.
     */
    private static final long CALL_RESUME_TIMEOUT_MS = 8000L;
    private static final long CALL_RESUME_RECHECK_MS = 250L;
    /**
     * Interval between confirm runs while a Tune is pending.
     */
    private static final long CONFIRM_MS = 150L;
    private static final int FM_MIN = 87500;
    private static final int FM_MAX = 108000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable onChanged;
    /**
     * Binder handed to the source service only when claiming FM in switchRoute.
     */
    private final IBinder owner = new Binder();
    private final String packageName;
    private HandlerThread thread;
    private Handler worker;
    /**
     * Read from both the main thread and the worker, hence volatile.
     */
    private volatile boolean running;
    private IBinder sources;
    private IBinder tuner;
    /**
     * Worker-thread state. claimed means this object switched the source to radio. ownsSeek means
     * a seek it started may still be running and must be stopped on release.
     */
    private boolean claimed;
    private boolean ownsRoute;
    private boolean hasGrant;
    private boolean ownsSeek;
    /**
     * Incremented by every command and by close. Posted work, advance and publish compare against
     * it so that stale results are abandoned.
     */
    private volatile int command;
    private Tune pending;
    private int lastFrequency;
    /**
     * Token of a request that is waiting for an interruption to clear, or -1 when none; publish
     * reports it as still changing.
     */
    private int waitingForCallRoute = -1;
    private String notice = "";
    /**
     * Touched only on the main thread, so at most one poll is queued at a time.
     */
    private boolean polling;
    private boolean audioRouteIdle;
    /**
     * Keeps calling read, which advances the pending Tune, until pending clears; read re-posts it
     * every CONFIRM_MS.
     */
    private final Runnable confirm = new Runnable() {
        @Override public void run() {
            try {
                if (running && pending != null) read();
            } catch (Exception exception) {
                reportFailure(exception);
            }
        }
    };

    /**
     * USER proceeds at once. AFTER_CALL retries while a call still holds the route. WHEEL_RESUME
     * proceeds only when the current source is idle.
     */
    private enum StartMode {
        USER,
        AFTER_CALL,
        WHEEL_RESUME
    }

    /**
     * An initial frequency that fails validFrequency is stored as 0, so queueTune falls back to
     * the tuner's current frequency.
     */
    OemDirectRadio(Context context, int initialFrequency, Runnable changed) {
        packageName = context.getPackageName();
        lastFrequency = validFrequency(initialFrequency) ? initialFrequency : 0;
        onChanged = changed;
    }

    /**
     * Idempotent. It creates the worker and schedules a first read so that state gets published.
     */
    @Override public void start() {
        if (running) return;
        running = true;
        thread = new HandlerThread(TAG);
        thread.start();
        worker = new Handler(thread.getLooper());
        poll();
    }

    @Override public void poll() {
        if (!running || polling) return;
        polling = true;
        worker.post(new Runnable() {
            @Override public void run() {
                try {
                    if (running) read();
                } catch (Exception exception) {
                    reportFailure(exception);
                } finally {
                    // polling is cleared on the main thread, even when read throws, so the next
                    // poll can run.
                    main.post(new Runnable() {
                        @Override public void run() { polling = false; }
                    });
                }
            }
        });
    }

    @Override public void play() {
        if (starting || playing) return;
        queueTune(0, 0, null, StartMode.USER);
    }

    @Override public boolean hasPlaybackIntent() {
        return hasGrant || super.hasPlaybackIntent();
    }

    @Override public void resumeAfterCall() {
        if (starting || playing) return;
        queueTune(0, 0, null, StartMode.AFTER_CALL);
    }

    @Override public boolean canResumeFromWheel() {
        return audioRouteIdle;
    }

    @Override public void resumeFromWheel() {
        if (starting || playing) return;
        queueTune(0, 0, null, StartMode.WHEEL_RESUME);
    }

    @Override public void tune(int frequency) {
        if (!validFrequency(frequency)) return;
        queueTune(frequency, 0, null, StartMode.USER);
    }

    /**
     * Any negative direction becomes -1 and zero or above becomes 1. Unlike tune, a seek is
     * ignored while a start is already in flight.
     */
    @Override public void seek(final int direction, final int[] frequencies) {
        if (starting) return;
        queueTune(0, direction >= 0 ? 1 : -1, frequencies, StartMode.USER);
    }

    private void queueTune(final int target, final int direction, final int[] frequencies,
            final StartMode mode) {
        if (!running) return;
        // A newer command or close changes command, and this runnable then returns at once,
        // including on its delayed retries.
        final int token = ++command;
        final long retryUntil = mode == StartMode.AFTER_CALL
                ? SystemClock.elapsedRealtime() + CALL_RESUME_TIMEOUT_MS
                : 0L;
        // Set before posting so that play and the resume calls ignore repeats until publish
        // reports the outcome.
        starting = true;
        error = "";
        worker.post(new Runnable() {
            @Override public void run() {
                if (!running || token != command) return;
                // Cleared on every run, including retries; only waitForCallRoute sets it again.
                waitingForCallRoute = -1;
                try {
                    notice = "";
                    ensureServices();
                    // Drops any Tune left from an older command before deciding this one.
                    pending = null;
                    String source = currentSource();
                    if (mode == StartMode.WHEEL_RESUME && !isIdleAudioRoute(source)) {
                        notice = "Аудиоканал занят другим источником";
                    } else if (isInterrupted(source)) {
                        if (waitForCallRoute()) return;
                        notice = "FM доступно после завершения прерывания звука";
                    } else if (tunerAction() != IDLE) {
                        if (waitForCallRoute()) return;
                        notice = "Радиотюнер занят поиском";
                    } else {
                        // The tuner is idle, so a seek this object started earlier has ended.
                        ownsSeek = false;
                        // A claim is forgotten once the car has moved off RADIO, so the route gets
                        // requested again below.
                        if (claimed && !"RADIO".equals(source)) claimed = false;
                        // Already playing on our own claimed route, so no switch is needed.
                        boolean onOwnRoute = claimed && "RADIO".equals(source);
                        int band = tunerState(BAND);
                        int tunedNow = fmFrequency(band);
                        // Preference order is remembered frequency, then tuned frequency, then
                        // 87500; a valid explicit target overrides all three. For example,
                        // lastFrequency 0, tuner at 101700 and target 0 give 101700.
                        int desired = validFrequency(lastFrequency) ? lastFrequency
                                : validFrequency(tunedNow) ? tunedNow : FM_MIN;
                        if (validFrequency(target)) desired = target;
                        int seek = IDLE;
                        if (direction != 0) {
                            // A seek starts from the live tuner frequency only when already on our
                            // route; otherwise it starts from desired. When nextStation returns 0
                            // or less, the tuner's own SEEK_UP or SEEK_DOWN runs from basis
                            // instead.
                            int basis = onOwnRoute && validFrequency(tunedNow) ? tunedNow : desired;
                            desired = nextStation(basis, direction, frequencies);
                            if (desired <= 0) {
                                desired = basis;
                                seek = direction > 0 ? SEEK_UP : SEEK_DOWN;
                            }
                        }
                        if (!onOwnRoute) {
                            // If RADIO is current and the string read with code 17 is a package
                            // other than ours or com.ivi.radio, the request stops with a notice. A
                            // null or empty string lets it go ahead.
                            if ("RADIO".equals(source)) {
                                String owner = sourceString(17);
                                if (owner != null && !owner.isEmpty()
                                        && !packageName.equals(owner)
                                        && !"com.ivi.radio".equals(owner)) {
                                    notice = "FM занят другим приложением";
                                    read();
                                    return;
                                }
                            }
                            // The binder calls above took time, so the token is rechecked before
                            // claiming the route.
                            if (token != command || !running) return;
                            if (!switchRoute(true)) {
                                // For AFTER_CALL, a refused switch while an interruption is still
                                // current is retried later rather than reported.
                                if (retryUntil != 0
                                        && isInterrupted(currentSource())
                                        && waitForCallRoute()) return;
                                notice = "Автомобиль не разрешил включить FM";
                                read();
                                return;
                            }
                            claimed = true;
                        }
                        // activating is true when the route was just claimed, the tuner is muted
                        // or the band is not FM. Only then does advance send ENABLE and unmute,
                        // and a failure gives the route back.
                        pending = new Tune(token, desired,
                                !onOwnRoute || tunerState(MUTE) != 0 || band != FM, seek);
                    }
                    // Publishes the outcome and, with a Tune pending, starts the confirm loop.
                    read();
                } catch (Exception exception) {
                    reportFailure(exception);
                }
            }

            // Re-posts this same runnable after CALL_RESUME_RECHECK_MS. It returns false when
            // retryUntil is 0, has passed, or the request was superseded, so the caller then sets
            // a notice.
            private boolean waitForCallRoute() {
                if (retryUntil == 0 || SystemClock.elapsedRealtime() >= retryUntil
                        || !running || token != command) return false;
                waitingForCallRoute = token;
                worker.postDelayed(this, CALL_RESUME_RECHECK_MS);
                return true;
            }
        });
    }

    @Override public boolean ownsRoute() { return ownsRoute; }

    @Override public void pause() {
        deactivate(null);
    }

    @Override public void deactivate(final Runnable done) {
        deactivate(false, done);
    }

    @Override public void suspendForCall(final Runnable done) {
        deactivate(true, done);
    }

    /**
     * Main-thread flags are cleared at once; the worker then drops the Tune and releases the
     * route. done runs on the main thread even if the release throws, but is skipped if close
     * happened meanwhile. When not running, done runs synchronously.
     */
    private void deactivate(final boolean suspending, final Runnable done) {
        if (!running) {
            if (done != null) done.run();
            return;
        }
        final int token = ++command;
        starting = false;
        playing = false;
        hasGrant = false;
        ownsRoute = false;
        worker.post(new Runnable() {
            @Override public void run() {
                try {
                    pending = null;
                    notice = "";
                    releaseRoute(suspending);
                    // Skips the read when a newer command has already arrived.
                    if (running && token == command) read();
                } catch (Exception exception) {
                    reportFailure(exception);
                } finally {
                    if (done != null) main.post(new Runnable() {
                        @Override public void run() {
                            if (running) done.run();
                        }
                    });
                }
            }
        });
    }

    /**
     * Bumping command turns every posted runnable and queued publish into a no-op. Queued worker
     * work is discarded, so only the route release remains, after which the thread quits.
     */
    @Override public void close() {
        if (!running) return;
        running = false;
        command++;
        audioRouteIdle = false;
        hasGrant = false;
        ownsRoute = false;
        starting = false;
        playing = false;
        worker.removeCallbacksAndMessages(null);
        worker.post(new Runnable() {
            @Override public void run() {
                try {
                    releaseRoute(false);
                } catch (Exception exception) {
                    Log.w(TAG, "Cannot release FM", exception);
                } finally {
                    thread.quitSafely();
                }
            }
        });
        // Drops queued publish and done runnables.
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Snapshots source, band, frequency, mute and action, advances the pending Tune by at most one
     * step, then publishes under the token captured on entry.
     */
    private void read() throws Exception {
        int token = command;
        ensureServices();
        String source = currentSource();
        int band = tunerState(BAND);
        int frequency = fmFrequency(band);
        int muted = tunerState(MUTE);
        int action = tunerAction();
        boolean playingNow = claimed && "RADIO".equals(source);
        Tune tune = pending;
        if (tune != null) {
            if (tune.token != token) pending = null;
            else if (playingNow) advance(band, frequency, muted, action);
            else if (isInterrupted(source) || SystemClock.elapsedRealtime() >= pending.deadline) {
                finish("Автомобиль не подтвердил аудиоканал FM");
            }
        }
        // Another real source is active, so the claim and seek are forgotten. An empty source or
        // an interruption keeps them.
        if (!playingNow && pending == null && !source.isEmpty() && !isInterrupted(source)) {
            claimed = false;
            ownsSeek = false;
        }
        // Records only settled, audible tuning and never intermediate seek frequencies.
        if (playingNow && validFrequency(frequency) && action == IDLE && muted == 0) {
            lastFrequency = frequency;
        }
        boolean active = playingNow && claimed
                && validFrequency(frequency) && muted == 0;
        // During a seek, or while inactive, the last settled frequency is shown instead of the
        // moving one.
        int visible = active && action == IDLE ? frequency : lastFrequency;
        publish(token, true, active, playingNow && claimed, claimed,
                isIdleAudioRoute(source), visible,
                pending != null || waitingForCallRoute == token, notice);
        // Removing first keeps at most one confirm queued, however many times read runs.
        worker.removeCallbacks(confirm);
        if (pending != null && running) {
            worker.postDelayed(confirm, CONFIRM_MS);
        }
    }

    /**
     * One step per call, then returns and waits for a later read to observe the effect. The steps
     * are: band to FM, then frequency, then enable and unmute, then start the seek if any. Each
     * write is sent at most once per Tune through its Sent flag, so repeated reads just wait until
     * the tuner reports the change or the deadline passes.
     */
    private void advance(int band, int frequency, int muted, int action) throws Exception {
        if (command != pending.token || !running) return;
        if (SystemClock.elapsedRealtime() >= pending.deadline) {
            finish("Тюнер не подтвердил смену частоты");
            return;
        }
        // With our seek running, the Tune completes once the tuner is IDLE after being seen
        // seeking, or once the frequency differs from the start point.
        if (ownsSeek) {
            if (action == SEEK_UP || action == SEEK_DOWN) pending.sawSeek = true;
            else if (action == IDLE && (pending.sawSeek
                    || frequency != pending.frequency)) {
                ownsSeek = false;
                pending = null;
            }
            return;
        }
        // A seek this object did not start aborts the request.
        if (action != IDLE) {
            finish("Радиотюнер занят поиском");
            return;
        }
        try {
            if (band != FM) {
                if (!pending.bandSent) {
                    pending.bandSent = true;
                    writeState(BAND, FM);
                }
                return;
            }
            if (frequency != pending.frequency) {
                if (!pending.frequencySent) {
                    pending.frequencySent = true;
                    // The tuner takes units of 10 kHz, so 101700 is sent as 10170.
                    writeState(FREQUENCY, pending.frequency / 10);
                }
                return;
            }
            if (pending.activating && !pending.unmuteSent) {
                pending.unmuteSent = true;
                writeState(ENABLE, 1);
                // muted comes from the snapshot taken before ENABLE, so MUTE 0 is sent only if the
                // tuner was muted then.
                if (muted != 0) writeState(MUTE, 0);
            }
            // Completion, or the start of the requested seek, waits for a read that sees the tuner
            // unmuted.
            if (muted == 0) {
                if (pending.seekAction == IDLE) {
                    pending = null;
                } else {
                    setAction(pending.seekAction);
                    ownsSeek = true;
                }
            }
        } catch (RemoteException exception) {
            finish(exception.getMessage());
        }
    }

    /**
     * Requires pending to be non-null. A Tune that claimed or re-activated the route gives it
     * back; otherwise only a seek we started is stopped.
     */
    private void finish(String message) throws Exception {
        boolean release = pending.activating;
        pending = null;
        notice = message;
        if (release && claimed) releaseRoute(false);
        else if (ownsSeek && "RADIO".equals(currentSource())) stopSeek();
    }

    /**
     * With suspend, a BTPHONE source counts like RADIO, and the switch back carries resume_type
     * false. Mute, disable and stopSeek are each attempted even if an earlier one throws. The
     * route is switched back only when the source is empty, RADIO or an interruption. claimed and
     * ownsSeek end false even when this throws.
     */
    private void releaseRoute(boolean suspend) throws Exception {
        if (!claimed || sources == null || !sources.isBinderAlive()) {
            claimed = false;
            ownsSeek = false;
            return;
        }
        String source = currentSource();
        boolean playingFm = "RADIO".equals(source);
        boolean suspendingPhone = "BTPHONE".equals(source);
        if (suspend && (playingFm || suspendingPhone)) {
            String owner = sourceString(17);
            if (owner != null && !owner.isEmpty() && !packageName.equals(owner)) {
                // Канал уже у другого приложения: только забываем свой захват.
                claimed = false;
                ownsSeek = false;
                return;
            }
        }
        // Holds the ENABLE failure so that stopSeek still runs before it is rethrown.
        Exception disableFailure = null;
        try {
            if ((playingFm || suspend && suspendingPhone)
                    && tuner != null && tuner.isBinderAlive()) {
                try {
                    writeState(MUTE, 1);
                } finally {
                    try {
                        writeState(ENABLE, 0);
                    } catch (Exception exception) {
                        disableFailure = exception;
                    } finally {
                        stopSeek();
                    }
                    if (disableFailure != null) throw disableFailure;
                }
            }
        } finally {
            // Any other current source is left in place; only our bookkeeping is cleared.
            if (source.isEmpty() || playingFm || isInterrupted(source)) {
                Bundle returnToAuto = new Bundle();
                if (suspend) returnToAuto.putBoolean("resume_type", false);
                if (!switchRoute(false, returnToAuto)) {
                    throw new RemoteException("Не удалось освободить аудиоканал FM");
                }
            }
            claimed = false;
            ownsSeek = false;
        }
    }

    /**
     * A replacement source service has no record of our earlier claim, so claimed is reset when a
     * dead binder is replaced.
     */
    private void ensureServices() throws Exception {
        if (tuner == null || !tuner.isBinderAlive()) {
            tuner = findService(TUNER_SERVICE, TUNER);
        }
        if (sources == null || !sources.isBinderAlive()) {
            if (sources != null) claimed = false;
            sources = findService(SOURCE_SERVICE, SOURCE);
        }
    }

    /**
     * Looks the binder up through android.os.ServiceManager by reflection and checks its interface
     * descriptor. A missing, dead or mismatched service raises RemoteException.
     */
    private static IBinder findService(String name, String descriptor) throws Exception {
        Class<?> manager = Class.forName("android.os.ServiceManager");
        IBinder result = (IBinder) manager.getMethod("getService", String.class).invoke(null, name);
        if (result == null || !result.isBinderAlive()
                || !descriptor.equals(result.getInterfaceDescriptor())) {
            throw new RemoteException("Служба FM недоступна: " + name);
        }
        return result;
    }

    /**
     * transact returning false means the code was not handled. readException rethrows an error
     * written by the remote side before any result is read.
     */
    private static void transact(IBinder target, int code, Parcel data, Parcel reply)
            throws RemoteException {
        if (!target.transact(code, data, reply, 0)) {
            throw new RemoteException("Команда службы FM не поддерживается");
        }
        reply.readException();
    }

    private boolean switchRoute(boolean fm) throws RemoteException {
        return switchRoute(fm, new Bundle());
    }

    /**
     * Writes RADIO, FRONT_SEAT, the value 1 and the bundle, and adds the owner binder only when
     * claiming. fm picks transaction 2, otherwise 3. Returns whether the reply int is nonzero.
     */
    private boolean switchRoute(boolean fm, Bundle data) throws RemoteException {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInterfaceToken(SOURCE);
            input.writeInt(RADIO);
            input.writeInt(FRONT_SEAT);
            input.writeInt(1);
            data.writeToParcel(input, 0);
            if (fm) input.writeStrongBinder(owner);
            transact(sources, fm ? 2 : 3, input, output);
            return output.readInt() != 0;
        } finally {
            output.recycle();
            input.recycle();
        }
    }

    /**
     * NullPointerException covers sources still being null before ensureServices succeeds. A null
     * reply also maps to empty, which isIdleAudioRoute treats as idle.
     */
    private String currentSource() throws RemoteException {
        try {
            String source = sourceString(5);
            return source == null ? "" : source;
        } catch (NullPointerException exception) {
            // Служба источников может быть ещё не получена.
            return "";
        }
    }

    private String sourceString(int code) throws RemoteException {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInterfaceToken(SOURCE);
            transact(sources, code, input, output);
            return output.readString();
        } finally {
            output.recycle();
            input.recycle();
        }
    }

    private int tunerState(int state) throws RemoteException {
        return tunerRead(4, state);
    }

    private int tunerAction() throws RemoteException {
        return tunerRead(7, -1);
    }

    /**
     * A negative argument writes nothing after the token, as tunerAction uses it.
     */
    private int tunerRead(int code, int argument) throws RemoteException {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInterfaceToken(TUNER);
            if (argument >= 0) input.writeInt(argument);
            transact(tuner, code, input, output);
            return output.readInt();
        } finally {
            output.recycle();
            input.recycle();
        }
    }

    /**
     * A zero reply becomes a RemoteException, which advance turns into finish.
     */
    private void writeState(int state, int value) throws RemoteException {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInterfaceToken(TUNER);
            input.writeInt(state);
            input.writeInt(value);
            transact(tuner, 3, input, output);
            if (output.readInt() == 0) {
                throw new RemoteException("Тюнер отклонил команду FM");
            }
        } finally {
            output.recycle();
            input.recycle();
        }
    }

    /**
     * Sends STOP_SEEK only if the tuner still reports a seek. ownsSeek is cleared unless the call
     * throws.
     */
    private void stopSeek() throws RemoteException {
        if (!ownsSeek) return;
        int action = tunerAction();
        if (action == SEEK_UP || action == SEEK_DOWN) setAction(STOP_SEEK);
        ownsSeek = false;
    }

    private void setAction(int action) throws RemoteException {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInterfaceToken(TUNER);
            input.writeInt(action);
            transact(tuner, 5, input, output);
            if (output.readInt() == 0) {
                throw new RemoteException("Тюнер отклонил поиск станции FM");
            }
        } finally {
            output.recycle();
            input.recycle();
        }
    }

    /**
     * Raw values from 8750 to 10800 map to kHz, so 9910 gives 99100. Other bands and out-of-range
     * values give 0.
     */
    private int fmFrequency(int band) throws RemoteException {
        if (band != FM) return 0;
        int value = tunerState(FREQUENCY);
        return value >= 8750 && value <= 10800 ? value * 10 : 0;
    }

    /**
     * While one of these is current, queueTune retries or refuses, and read keeps the claim.
     */
    private static boolean isInterrupted(String source) {
        return "BTPHONE".equals(source) || "SPEECHRECOGNITION".equals(source)
                || "STANDBY".equals(source) || "REVERSE".equals(source)
                || "AVM360".equals(source);
    }

    private static boolean isIdleAudioRoute(String source) {
        return source.isEmpty() || "NULL".equals(source);
    }

    /**
     * Runs on the worker. It releases the route only when an activating Tune took it, then
     * publishes serviceReady false under the current command.
     */
    private void reportFailure(Exception exception) {
        Log.w(TAG, "FM service command failed", exception);
        if (pending != null && pending.activating && claimed) {
            try { releaseRoute(false); }
            catch (Exception cleanup) { Log.w(TAG, "Cannot release FM", cleanup); }
        }
        pending = null;
        notice = "Нет связи со службой FM";
        publish(command, false, false, false, claimed, false, lastFrequency,
                waitingForCallRoute == command, notice);
    }

    /**
     * Runs on the main thread and is dropped if close or a newer command came after the token was
     * taken. available and ready both mirror serviceReady.
     */
    private void publish(final int token, final boolean serviceReady, final boolean radioActive,
            final boolean routeActive, final boolean permissionGranted, final boolean idleRoute,
            final int khz, final boolean changingNow, final String status) {
        main.post(new Runnable() {
            @Override public void run() {
                if (!running || token != command) return;
                available = ready = serviceReady;
                playing = radioActive;
                starting = changingNow;
                ownsRoute = routeActive;
                hasGrant = permissionGranted;
                audioRouteIdle = idleRoute;
                frequency = khz;
                error = status == null ? "" : status;
                if (onChanged != null) onChanged.run();
            }
        });
    }

    /**
     * Progress of one request; the Sent flags keep each write to at most one, and deadline covers
     * the whole request.
     */
    private static final class Tune {
        final int token;
        final int frequency;
        final boolean activating;
        final int seekAction;
        final long deadline;
        boolean bandSent;
        boolean frequencySent;
        boolean unmuteSent;
        boolean sawSeek;

        Tune(int token, int frequency, boolean activating, int seekAction) {
            this.token = token;
            this.frequency = frequency;
            this.activating = activating;
            this.seekAction = seekAction;
            deadline = SystemClock.elapsedRealtime()
                    + (seekAction == IDLE ? TIMEOUT_MS : 10000L);
        }
    }
}
