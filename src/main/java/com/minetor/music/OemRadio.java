/*
 * Drives a car's built-in FM radio through Binder transactions to a separately installed radio app
 * and a tuner system service, exposing it as a RadioPlayback. Public calls run on the main thread,
 * queue Binder work on a private worker thread, and post the results back to the main thread,
 * where the inherited status fields are updated and onChanged runs. A counter named epoch goes up
 * on every new command or close, so queued tasks and late results from older commands drop out. A
 * tune is tracked as a TuneRequest until the tuner confirms the station, a deadline passes, or a
 * failure clears it.
 */
package com.minetor.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

public final class OemRadio extends RadioPlayback {
    private static final String PACKAGE = "com.ivi.radio";
    private static final String SERVICE = "com.ivi.radio.service.PlayService";
    private static final String WIDGET = "com.ivi.radio.widgetaidl.IPlayerController";
    private static final String VOICE = "com.ivi.radio.IRadioControl";
    private static final String TUNER = "com.yftech.radiomanager.ILocalRadio";
    private static final String TUNER_SERVICE = "com.yftech.RadioService";
    private static final int STATE_BAND = 3, STATE_FREQUENCY = 16, STATE_MUTE = 23;

    /**
     * Holds one pending tune, built on the worker thread; read() uses its timestamps to decide
     * when to send widget transaction 1 itself (1.7 s after creation) and when to give up (6.5 s).
     */
    private static final class TuneRequest {
        final int khz, epoch;
        final long widgetAt, deadline;
        boolean widgetSent;

        TuneRequest(int khz, int epoch, boolean widget) {
            this.khz = khz;
            this.epoch = epoch;
            long now = SystemClock.elapsedRealtime();
            widgetAt = now + 1700;
            deadline = now + 6500;
            // True for resumes and direct retunes, so read() never sends transaction 1 a second
            // time for them.
            widgetSent = widget;
        }
    }

    private final Context context; private final Runnable onChanged;
    private final OemSourceStatus sources = new OemSourceStatus();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each worker task captures this on entry and quits if it has changed; because it is volatile,
     * both threads see updates.
     */
    private volatile int epoch;
    private volatile boolean running;
    /**
     * Set from outside through observeTuner; a frequency of 0 and a mute of -1 mean "unknown" to
     * read(), and neither blocks the playing state.
     */
    private volatile int actualFrequency, actualMute = -1;
    private HandlerThread thread; private Handler worker;
    private volatile IBinder widget, voice; private IBinder tuner;
    private boolean widgetBound, voiceBound, polling, autoResume;
    private TuneRequest request; private String commandError = "";

    public OemRadio(Context context, Runnable onChanged) {
        this.context = context.getApplicationContext();
        this.onChanged = onChanged;
    }

    /**
     * Binds the same service twice, once per interface, and arms a 6-second check that reports a
     * disconnect if either binder is still missing.
     */
    @Override public void start() {
        if (running) return;
        running = true;
        thread = new HandlerThread("WeltMusic-Radio");
        thread.start();
        worker = new Handler(thread.getLooper());
        try {
            widgetBound = context.bindService(
                    intent("WIDGET"), widgetConnection, Context.BIND_AUTO_CREATE);
            voiceBound = context.bindService(
                    intent("VOICE"), voiceConnection, Context.BIND_AUTO_CREATE);
            if (!widgetBound || !voiceBound)
                disconnected("Штатное FM-радио не найдено");
        } catch (Exception e) {
            disconnected("Нет доступа к штатному FM-радио");
        }
        main.postDelayed(new Runnable() {
            @Override public void run() {
                if (running && (widget == null || voice == null))
                    disconnected("Штатное радио не ответило на подключение");
            }
        }, 6000);
    }

    /**
     * Only main-thread code calls this, so the inherited status fields change on one thread.
     */
    private void disconnected(String message) {
        available = false; ready = false; playing = false; starting = false; error = message;
        changed();
    }

    /**
     * Raising epoch makes any task already taken off the queue return early; the removeCallbacks
     * calls drop the tasks still waiting.
     */
    @Override public void close() {
        running = false; ++epoch;
        if (widgetBound) try { context.unbindService(widgetConnection); } catch (IllegalArgumentException ignored) {}
        if (voiceBound) try { context.unbindService(voiceConnection); } catch (IllegalArgumentException ignored) {}
        widget = voice = null;
        if (worker != null) worker.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        main.removeCallbacksAndMessages(null);
        polling = false;
    }

    /**
     * While unavailable it only arms autoResume; the first read() result turns available on and
     * calls play() again. With no known frequency, it starts at 87500 kHz, the bottom of the
     * accepted band.
     */
    @Override public void play() {
        if (!available) {
            autoResume = true;
            poll();
        } else if (ready && !playing && !starting)
            if (frequency > 0) startPlayback(frequency, true);
            else tune(87500);
    }

    /**
     * Raising epoch before control(2) cancels queued tune tasks, and control lets code 2 through
     * even while starting.
     */
    @Override public void pause() {
        autoResume = false; starting = false; ++epoch; control(2);
    }

    @Override public void seek(final int direction, int[] frequencies) {
        if (!running || !ready || starting) return;
        final int token = epoch;
        worker.post(new Runnable() {
            @Override public void run() {
                if (!running || token != epoch) return;
                try {
                    // A frequency is accepted only if it passes isFmFrequency, which rules out -1
                    // and 0. If the station read returns -1, nothing happens.
                    int khz = readStation(direction < 0 ? 6 : 7);
                    if (isFmFrequency(khz)) main.post(new Runnable() {
                        @Override public void run() {
                            if (running && token == epoch) tune(khz);
                        }
                    });
                    else if (khz == 0) {
                        // No FM frequency reported: fall back to the controller's own step command.
                        widgetCommand(direction < 0 ? 3 : 4);
                        read();
                    }
                } catch (Exception e) { fail(e); }
            }
        });
    }

    @Override public void observeTuner(int frequency, int mute) {
        actualFrequency = frequency; actualMute = mute;
    }

    /**
     * Retuning to the current frequency counts as a resume, so the widget is sent transaction 1
     * rather than a voice tune.
     */
    @Override public void tune(int khz) {
        autoResume = false;
        if (ready && isFmFrequency(khz))
            startPlayback(khz, khz == frequency);
    }

    /**
     * 101500 passes; 101550 fails the 100 kHz step check, and 108100 is out of range.
     */
    private static boolean isFmFrequency(int khz) {
        return khz >= 87500 && khz <= 108000 && khz % 100 == 0;
    }

    /**
     * canRetune is checked before voiceTune, so a direct retune is tried only if the radio was
     * already playing and the tuner allowed it beforehand.
     */
    private void startPlayback(final int khz, final boolean resume) {
        if (!running || resume && playing) return;
        final boolean wasPlaying = playing;
        // Pre-incrementing epoch invalidates any earlier seek, control or tune task still queued.
        starting = true; error = ""; final int token = ++epoch;
        worker.post(new Runnable() {
            @Override public void run() {
                if (!running || token != epoch) return;
                try {
                    commandError = "";
                    request = new TuneRequest(khz, token, resume);
                    if (resume) widgetCommand(1);
                    else {
                        boolean candidate = wasPlaying && canRetune();
                        voiceTune(khz);
                        // Once the target station is observed, retune the tuner directly instead of sending PLAY.
                        if (candidate && readStation() == khz) {
                            request.widgetSent = true;
                            // Epoch is checked again here because a newer command may have arrived
                            // while the Binder calls were blocking.
                            if (token == epoch && canRetune() && !setFrequency(khz))
                                commandError = "Радиотюнер отклонил смену частоты";
                        }
                    }
                    read();
                } catch (Exception e) { fail(e); }
            }
        });
    }

    /**
     * The tuner binder comes from the hidden ServiceManager.getService by reflection and stays
     * cached until it dies. Any failure drops the cache and answers false, so the caller falls
     * back to the voice path.
     */
    private boolean canRetune() {
        try {
            if (tuner == null || !tuner.isBinderAlive())
                tuner = (IBinder) Class.forName("android.os.ServiceManager")
                        .getMethod("getService", String.class).invoke(null, TUNER_SERVICE);
            return "RADIO".equals(sources.current())
                    && tunerRead(7, -1) == 0 && tunerRead(4, STATE_BAND) == 0
                    && tunerRead(4, STATE_MUTE) == 0;
        } catch (Exception ignored) { tuner = null; return false; }
    }

    /**
     * A negative key means the call takes no argument after the interface token.
     */
    private int tunerRead(int method, int key) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(TUNER); if (key >= 0) data.writeInt(key);
            transact(tuner, TUNER, method, data, reply); return reply.readInt();
        } finally { reply.recycle(); data.recycle(); }
    }

    private boolean setFrequency(int khz) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            // The tuner takes frequency in tens of kHz: 101500 kHz is sent as 10150.
            data.writeInterfaceToken(TUNER); data.writeInt(STATE_FREQUENCY); data.writeInt(khz / 10);
            transact(tuner, TUNER, 3, data, reply); return reply.readInt() != 0;
        } finally { reply.recycle(); data.recycle(); }
    }

    private void voiceTune(int khz) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(VOICE);
            // Locale.US keeps the decimal point regardless of device locale: 101500 kHz becomes
            // "101.5".
            data.writeString(String.format(Locale.US, "{\"code\":\"%.1f\"}", khz / 1000.0));
            transact(voice, VOICE, 2, data, reply); reply.readString();
        } finally { reply.recycle(); data.recycle(); }
    }

    /**
     * The polling flag stops repeated calls from stacking reads on the queue; it is cleared on the
     * main thread after the read finishes or fails, or by close, which drops that reset. Polling
     * stays off until both binders are connected.
     */
    @Override public void poll() {
        if (!running || polling || widget == null || voice == null) return;
        polling = true;
        worker.post(new Runnable() {
            @Override public void run() {
                try { if (running) read(); }
                catch (Exception e) { fail(e); }
                finally { main.post(new Runnable() { @Override public void run() { polling = false; } }); }
            }
        });
    }

    private void control(final int code) {
        if (!running || !ready || code != 2 && starting) return;
        final int token = epoch;
        worker.post(new Runnable() {
            @Override public void run() {
                if (!running || token != epoch) return;
                try {
                    // Skips the command when the current station reads as -1 or 0.
                    if (readStation() <= 0) return;
                    commandError = "";
                    widgetCommand(code);
                    read();
                } catch (Exception e) { fail(e); }
            }
        });
    }

    private void widgetCommand(int method) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(WIDGET);
            transact(widget, WIDGET, method, data, reply);
        } finally { reply.recycle(); data.recycle(); }
    }

    /**
     * Runs on the worker thread. It gathers the station and activity state, moves any pending
     * TuneRequest forward, then posts a snapshot copied into final locals so the main thread never
     * reads fields the worker may still be changing.
     */
    private void read() throws RemoteException {
        if (widget == null || voice == null) return;
        if (!VOICE.equals(voice.getInterfaceDescriptor()))
            throw new RemoteException("Несовместимый интерфейс настройки FM");
        final int observed = readStation();
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        final boolean active;
        try {
            data.writeInterfaceToken(WIDGET);
            transact(widget, WIDGET, 11, data, reply);
            // Active needs both a nonzero flag from transaction 11 and a valid station.
            active = reply.readInt() != 0 && observed > 0;
        } finally { reply.recycle(); data.recycle(); }

        int knownFrequency = actualFrequency, mute = actualMute;
        // Only report playing when the tuner state, if known, agrees and is not muted.
        final boolean canResume = active && (knownFrequency == 0 || knownFrequency == observed) && mute != 1;
        TuneRequest pending = request;
        // A request left from an older epoch is dropped, so its deadline error cannot surface.
        if (pending != null && pending.epoch != epoch) pending = request = null;
        if (pending != null) {
            long now = SystemClock.elapsedRealtime();
            // Confirmation needs the tuner's own report to match exactly, with mute 0, which is
            // stricter than canResume's "unknown is fine".
            if (canResume && observed == pending.khz && knownFrequency == pending.khz && mute == 0) {
                request = pending = null;
            } else if (now >= pending.deadline) {
                commandError = "Штатное радио не подтвердило воспроизведение";
                request = pending = null;
            } else if (observed == pending.khz && now >= pending.widgetAt && !pending.widgetSent) {
                pending.widgetSent = true;
                widgetCommand(1);
            }
        }
        final boolean settling = pending != null;
        final int currentToken = epoch;
        final String message = commandError;
        main.post(new Runnable() {
            @Override public void run() {
                if (!running) return;
                available = true;
                // A station read of -1 makes the radio not ready and shows frequency 0; a read of
                // 0 stays ready.
                ready = observed >= 0;
                playing = canResume;
                frequency = Math.max(0, observed);
                // Starting and error come only from the newest command; an older read must not
                // clear a newer command's spinner.
                if (currentToken == epoch) {
                    starting = settling;
                    error = message;
                }
                boolean resume = autoResume;
                autoResume = false;
                if (resume) play();
                changed();
            }
        });
    }

    /**
     * Transaction 5 reads the current station; seek uses 6 and 7 with the same reply layout.
     */
    private int readStation() throws RemoteException { return readStation(5); }
    private int readStation(int method) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(WIDGET);
            transact(widget, WIDGET, method, data, reply);
            // A zero leading flag means no station info, reported as -1. The skipped fields must
            // be read in order to reach the frequency.
            if (reply.readInt() == 0) return -1;
            reply.readString(); reply.readLong(); reply.readString(); reply.readString();
            int khz = reply.readInt(); reply.readInt();
            // The reply gives tens of kHz: 10150 becomes 101500. Values outside 8750–10800 become
            // 0.
            return khz >= 8750 && khz <= 10800 ? khz * 10 : 0;
        } finally { reply.recycle(); data.recycle(); }
    }

    private final ServiceConnection widgetConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            widget = binder; poll();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            widget = null; disconnected("Связь с радио потеряна");
        }
    };

    private final ServiceConnection voiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            voice = binder; poll();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            voice = null; disconnected("Связь с настройкой радио потеряна");
        }
    };

    /**
     * The type goes into the action as well as the extra. Android ignores extras when comparing
     * intents, so only the differing action keeps the two bindings apart.
     */
    private Intent intent(String type) {
        return new Intent("com.minetor.music.bind.radio." + type)
                .setComponent(new ComponentName(PACKAGE, SERVICE))
                .putExtra("BINDTYPE", type);
    }

    private void changed() { if (onChanged != null) onChanged.run(); }
    /**
     * Runs on the worker thread. It clears the pending request so no later read acts on it, and
     * posts the disconnect to the main thread.
     */
    private void fail(Exception e) {
        Log.w("WeltMusic-Radio", "Radio operation failed", e);
        request = null; final String message = commandError = "Штатное радио отклонило команду";
        main.post(new Runnable() {
            @Override public void run() { if (running) disconnected(message); }
        });
    }

    /**
     * Checks liveness and interface descriptor before each call, turns an unhandled transaction
     * code into a RemoteException, and readException rethrows any exception the service wrote into
     * the reply.
     */
    private static void transact(IBinder service, String descriptor, int method,
                                 Parcel data, Parcel reply) throws RemoteException {
        if (service == null || !service.isBinderAlive())
            throw new RemoteException("Служба FM-радио недоступна");
        if (!descriptor.equals(service.getInterfaceDescriptor()))
            throw new RemoteException("Несовместимый интерфейс FM-радио");
        if (!service.transact(method, data, reply, 0))
            throw new RemoteException("Команда FM-радио не поддерживается");
        reply.readException();
    }
}
