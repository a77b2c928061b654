/*
 * Drives the phone's Bluetooth media link through two system binders: a manager binder, looked up
 * by reflection, that reports state, metadata and calls and takes key actions, and a bound AVRCP
 * service used only to pause for a call. Public methods post work to one worker thread, which
 * queries the binders and then publishes a full snapshot back to the main thread, so the public
 * fields are only written on the main thread before onChanged runs. A generation counter, bumped
 * by start and close, makes every late post from an earlier run a no-op. A separate play epoch
 * lets the newest play, pause or call-pause request cancel ones still queued. Call start before
 * any other method and close to stop; after close the same instance can be started again.
 */
package com.minetor.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/** Adapter for the OEM (yftech manager and nFore AVRCP) Bluetooth services. */
public final class OemBluetooth {
    private static final String DESCRIPTOR = "com.yftech.btmanager.IBtManager";
    private static final String AVRCP_DESCRIPTOR = "com.nforetek.bt.aidl.INfCommandAvrcp";
    private static final String AVRCP_SERVICE = "com.nforetek.bt.service.NfServiceAvrcp";

    /**
     * Snapshot fields, written only inside main-thread posts from read, readPower and publishError
     * and read by callers on the main thread.
     */
    public boolean available;
    public boolean connected;
    public boolean playing;
    public boolean remotePlaying;
    public boolean routed;
    public String title = "", artist = "", album = "", deviceName = "", error = "";
    public String currentSource = "";
    public String routeError = "";
    public long position, duration;
    /**
     * Raw value of state(1), kept only when it lies in 10..13; -1 means unknown, and powerSampleAt
     * is -1 whenever powerState is.
     */
    public int powerState = -1;
    public long powerSampleAt = -1;
    /**
     * Uptime at which playState was last known, or -1 when the phone is linked but gave no usable
     * playState.
     */
    long playbackSampleAt = -1;

    interface CallPauseResult {
        /** True only when AVRCP acknowledged the pause request. */
        void onDone(boolean accepted);
    }

    /**
     * Wait before the single pause retry, and the quiet period resumeAfterCall keeps after an
     * accepted pause.
     */
    private static final long CALL_PAUSE_SETTLE_MS = 750L;
    private final Context context;
    private final Runnable onChanged;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Its current() result may be an empty string and may throw; callers treat a throw as an
     * unknown route.
     */
    private final OemSourceStatus sourceStatus = new OemSourceStatus();
    private HandlerThread thread;
    private Handler worker;
    private IBinder remote;
    /**
     * Set on the main thread by avrcpConnection and read on the worker by pauseAvrcp, hence
     * volatile.
     */
    private volatile IBinder avrcp;
    private boolean avrcpBound;
    private boolean polling;
    private volatile boolean running;
    /**
     * Posts capture this value and compare it again when they run, so results from a closed or
     * restarted run are dropped.
     */
    private volatile int generation;
    /**
     * Each play, pause, activation and call pause increments this, so an older queued request sees
     * a different value and does nothing. resumeAfterCall captures it without incrementing, so any
     * later request cancels the resume.
     */
    private volatile int playEpoch;
    /**
     * Uptime of the last acknowledged call pause; it stays 0 until one succeeds, which makes
     * resumeAfterCall wait 0 ms.
     */
    private volatile long callPauseAcceptedAt;
    /**
     * Starts at -5000 so the first command always clears the 1100 ms gap check, whatever the
     * uptime.
     */
    private long lastCommand = -5000;

    public OemBluetooth(Context context, Runnable onChanged) {
        this.context = context.getApplicationContext();
        this.onChanged = onChanged;
    }

    public void start() {
        if (running) return;
        running = true;
        // Bumping the generation here discards anything still pending from a previous run; polling
        // is reset because a stale poll never clears it.
        generation++;
        polling = false;
        thread = new HandlerThread("WeltMusic-Bluetooth");
        thread.start();
        worker = new Handler(thread.getLooper());
        try {
            Intent service = new Intent(AVRCP_SERVICE)
                    .setClassName("com.nforetek.bt", AVRCP_SERVICE);
            // On SecurityException avrcpBound stays false, so close skips unbind and pauseAvrcp
            // finds no service.
            avrcpBound = context.bindService(service, avrcpConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException rejected) {
            Log.w("WeltMusic-Bluetooth", "nFore AVRCP service unavailable", rejected);
        }
        poll();
    }

    /**
     * Clears pending worker tasks before quitSafely, so queued requests are dropped rather than
     * run. Clearing the main handler also cancels a pending resumeAfterCall and any undelivered
     * snapshot.
     */
    public void close() {
        running = false;
        generation++;
        playEpoch++;
        if (avrcpBound) {
            context.unbindService(avrcpConnection);
            avrcpBound = false;
        }
        avrcp = null;
        if (worker != null) worker.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        worker = null;
        thread = null;
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Key values passed as they stand to action; play goes through the epoch and is exempt from
     * the command gap, while pause routes through deactivate instead of a key of its own.
     */
    public void play()    { command(134); }
    public void pause()   { deactivate(); }
    public void next()    { command(136); }
    public void previous() { command(137); }

    /**
     * Switches the audio route to Bluetooth when the phone already reports
     * playback and no call is active.
     */
    public void activatePlaying() {
        // Takes a new epoch, so a pause queued earlier is cancelled and a later pause cancels
        // this.
        if (!running || worker == null) return;
        int generation = this.generation;
        int epoch = ++playEpoch;
        worker.post(new Runnable() { @Override public void run() {
            if (!current(generation) || epoch != playEpoch) return;
            try {
                ensureService();
                // Both state(49) and state(65) must equal 2; otherwise only a refresh is
                // published.
                if (state(49) != 2 || state(65) != 2) {
                    read(generation); return;
                }
                Bundle metadata = metadata();
                if (metadata == null || metadata.getInt("playState", -1) != 1
                        || callActive()) { read(generation); return; }
                // Sends 134 only when the route is not already BTAUDIO, and checks generation and
                // epoch again because the binder queries above can take time and a pause may have
                // arrived meanwhile.
                if (!"BTAUDIO".equals(knownSource()) && current(generation)
                        && epoch == playEpoch) {
                    lastCommand = android.os.SystemClock.elapsedRealtime();
                    if (!action(134)) {
                        read(generation);
                        publishError(generation,
                                "Не удалось включить аудио Bluetooth", true);
                        return;
                    }
                }
                read(generation);
            } catch (Exception rejected) {
                fail(generation, rejected);
            }
        }});
    }

    public void deactivate() {
        deactivate(null);
    }

    void pauseForCall(final CallPauseResult completed) {
        // The epoch is bumped even when completed is null, so queued plays are cancelled although
        // no pause is sent.
        int epoch = ++playEpoch;
        if (completed == null) return;
        final Handler handler = worker;
        // When not running the callback runs synchronously with false, unlike the posted delivery
        // used otherwise.
        if (!running || handler == null) { completed.onDone(false); return; }
        final int generation = this.generation;
        handler.post(new Runnable() { @Override public void run() {
            pauseForCall(generation, epoch, handler, completed, true);
        }});
    }

    private void pauseForCall(final int generation, final int epoch,
                              final Handler handler,
                              final CallPauseResult completed,
                              final boolean retryAllowed) {
        boolean accepted = false;
        try {
            if (current(generation) && epoch == playEpoch) {
                ensureService();
                // Metadata is fetched only when state(65) is 2; without it nothing is sent and the
                // result is false.
                Bundle metadata = state(65) == 2 ? metadata() : null;
                if (metadata != null && metadata.getInt("playState", -1) == 1
                        && callActive() && current(generation) && epoch == playEpoch) {
                    // Pausing goes through the AVRCP binder rather than action on the manager
                    // binder, and only while playState is 1 and callActive() is true.
                    accepted = pauseAvrcp();
                    if (accepted) {
                        callPauseAcceptedAt = android.os.SystemClock.elapsedRealtime();
                    }
                    // An unacknowledged pause is retried once after a delay.
                    if (!accepted && retryAllowed) {
                        // The retry is posted to the captured handler with retryAllowed false, so
                        // at most two attempts are made and the callback is delivered only by the
                        // second.
                        handler.postDelayed(new Runnable() { @Override public void run() {
                            pauseForCall(generation, epoch, handler, completed, false);
                        }}, CALL_PAUSE_SETTLE_MS);
                        return;
                    }
                }
                read(generation);
            }
        } catch (Exception rejected) {
            Log.w("WeltMusic-Bluetooth", "Cannot pause AVRCP during HFP", rejected);
        }
        final boolean acknowledged = accepted;
        main.post(new Runnable() { @Override public void run() {
            // The callback is skipped entirely once the generation has changed, so callers must
            // not depend on it after close.
            if (current(generation)) completed.onDone(acknowledged);
        }});
    }

    /**
     * Returns false without transacting when the service is missing, dead or reports a different
     * descriptor; a transaction that returns false also yields false, and otherwise any nonzero
     * reply int means accepted.
     */
    private boolean pauseAvrcp() throws RemoteException {
        IBinder service = avrcp;
        if (service == null || !service.isBinderAlive()
                || !AVRCP_DESCRIPTOR.equals(service.getInterfaceDescriptor())) return false;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(AVRCP_DESCRIPTOR);
            if (!service.transact(13, data, reply, 0)) return false;
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle(); data.recycle();
        }
    }

    /**
     * Example: pause acknowledged at uptime 10000 and resume called at 10300 gives 750 - 300 = 450
     * ms of delay; any gap over 750 ms gives a negative value and Math.max makes it 0.
     */
    void resumeAfterCall() {
        final int epoch = playEpoch;
        long quietTime = CALL_PAUSE_SETTLE_MS
                - (android.os.SystemClock.elapsedRealtime() - callPauseAcceptedAt);
        main.postDelayed(new Runnable() { @Override public void run() {
            // command(134, true) takes its own epoch and skips the 1100 ms gap, but with
            // ownDeviceResume it sends nothing when metadata is missing or BTAUDIO already plays.
            if (running && epoch == playEpoch) command(134, true);
        }}, Math.max(0, quietTime));
    }

    /**
     * completed always reaches the main thread: directly when not running, otherwise from the
     * finally block, which runs even on a stale-epoch return; only a generation change suppresses
     * it there.
     */
    public void deactivate(final Runnable completed) {
        final int epoch = ++playEpoch;
        Handler worker = this.worker;
        if (!running || worker == null) {
            if (completed != null) main.post(completed);
            return;
        }
        final int generation = this.generation;
        worker.post(new Runnable() { @Override public void run() {
            try {
                if (!current(generation) || epoch != playEpoch) return;
                ensureService();
                if (state(49) == 2 && state(65) == 2) {
                    Bundle metadata = metadata();
                    boolean reportedPlay = metadata != null
                            && metadata.getInt("playState", -1) == 1;
                    // PAUSE is sent only while BT audio holds the route and
                    // no call is active.
                    if (reportedPlay && "BTAUDIO".equals(knownSource()) && !callActive()
                            && current(generation) && epoch == playEpoch) {
                        lastCommand = android.os.SystemClock.elapsedRealtime();
                        if (!action(133)) {
                            read(generation);
                            publishError(generation,
                                    "Телефон не принял паузу", true);
                            return;
                        }
                    }
                }
                read(generation);
            } catch (Exception rejected) {
                fail(generation, rejected);
            } finally {
                if (completed != null) main.post(new Runnable() { @Override public void run() {
                    if (current(generation)) completed.run();
                }});
            }
        }});
    }

    /**
     * At most one poll is queued at a time; the flag is cleared on the main thread after the read.
     * If the generation changed meanwhile it stays set until start resets it.
     */
    public void poll() {
        if (!running || worker == null || polling) return;
        polling = true;
        final int generation = this.generation;
        worker.post(new Runnable() { @Override public void run() {
            try { if (current(generation)) read(generation); } finally {
                main.post(new Runnable() { @Override public void run() {
                    if (current(generation)) polling = false;
                }});
            }
        }});
    }

    /**
     * False after close, and false for work from any earlier start.
     */
    private boolean current(int generation) { return running && this.generation == generation; }

    private void command(int action) { command(action, false); }

    /**
     * BT media command on the worker thread; commands other than play are
     * dropped within 1100 ms of the previous command.
     */
    private void command(final int action, final boolean ownDeviceResume) {
        final Handler worker = this.worker;
        if (!running || worker == null) return;
        final int generation = this.generation;
        // Only play takes a new epoch; other commands reuse the current one, so a later play or
        // pause cancels them but they cancel nothing.
        final int epoch = action == 134 ? ++playEpoch : playEpoch;
        worker.post(new Runnable() { @Override public void run() {
            if (!current(generation) || epoch != playEpoch) return;
            try {
                ensureService();
                if (state(49) != 2 || state(65) != 2) {
                    read(generation);
                    publishError(generation, "Подключите телефон по Bluetooth", true);
                    return;
                }
                long now = android.os.SystemClock.elapsedRealtime();
                // Example: next at uptime 2000 after a command at 1500 is dropped (500 < 1100)
                // with no refresh and no error; play is never dropped this way.
                if (action != 134 && now - lastCommand < 1100) return;
                if (callActive()) {
                    publishError(generation, "Воспроизведение доступно после звонка", true);
                    return;
                }
                if (ownDeviceResume) {
                    Bundle metadata = metadata();
                    // No resume without metadata or when BT audio already plays.
                    if (metadata == null || metadata.getInt("playState", -1) == 1
                            && "BTAUDIO".equals(knownSource())) {
                        read(generation);
                        return;
                    }
                }
                // Checked again after the binder queries so a pause or new play posted meanwhile
                // wins.
                if (!current(generation) || epoch != playEpoch) return;
                lastCommand = now;
                if (!action(action)) {
                    publishError(generation, "Bluetooth не принял команду", true);
                } else {
                    read(generation);
                }
            } catch (Exception rejected) { fail(generation, rejected); }
        }});
    }

    /** Switches Bluetooth power; intermediate or unknown states are left alone. */
    void setPower(final boolean wanted, final PlaybackService.VoiceRequest request) {
        Handler worker = this.worker;
        if (!running || worker == null) return;
        final int generation = this.generation;
        worker.post(new Runnable() { @Override public void run() {
            try {
                if (!current(generation) || !request.active()) return;
                ensureService();
                int state = state(1);
                // Only 10 and 12 count as settled; 12 is the target for on and 10 for off, and any
                // other value stops with an error instead of sending.
                int current = state == 10 || state == 12 ? state : -1;
                int target = wanted ? 12 : 10;
                if (current == -1) {
                    read(generation);
                    publishError(generation, "Bluetooth меняет состояние или недоступен", true);
                    return;
                } else if (current != target) {
                    if (callActive()) {
                        publishError(generation, "Изменение Bluetooth доступно после звонка", true);
                        return;
                    }
                    if (!current(generation) || !request.active()) return;
                    Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeInt(1);
                        data.writeInt(wanted ? 1 : 0);
                        // Transaction 8 carries the ints 1 and the wanted flag; its reply int is
                        // read but not used, and the outcome is seen only through the following
                        // read.
                        transact(8, data, reply);
                        reply.readInt();
                    } finally { reply.recycle(); data.recycle(); }
                }
                read(generation);
            } catch (Exception rejected) { read(generation); }
        }});
    }

    /**
     * Gathers everything on the worker and publishes it in one main-thread post, so observers
     * never see half-updated fields. Power is posted separately, first.
     */
    private void read(final int generation) {
        readPower(generation);
        try {
            ensureService();
            final boolean linked = state(49) == 2 && state(65) == 2;
            Bundle meta = linked ? metadata() : null;
            String mac = linked ? textInfo(49) : "";
            if (mac.length() != 0) mac = name(mac);
            final boolean reportedPlay = linked
                    && meta != null && meta.getInt("playState", -1) == 1;
            // The sample time is set when unlinked or when playState is 0 or more; a linked phone
            // with missing metadata or no playState leaves -1.
            final long reportSample = !linked || (meta != null
                    && meta.getInt("playState", -1) >= 0)
                    ? android.os.SystemClock.elapsedRealtime() : -1;
            boolean phoneCallActive = linked && callActive();
            String knownRoute = "";
            String routeError = "";
            if (linked) {
                try {
                    knownRoute = sourceStatus.current();
                } catch (Exception unverifiedRoute) {
                    routeError = "Аудиоканал Bluetooth не подтверждён";
                }
            }
            boolean known = linked && "BTAUDIO".equals(knownRoute);
            // playing needs all three: phone playState 1, route confirmed as BTAUDIO and no call;
            // remotePlaying keeps the phone's report alone.
            final boolean routePlaying = reportedPlay && known && !phoneCallActive;
            final String nextTitle = string(meta, "title");
            final String nextArtist = string(meta, "artist");
            final String nextAlbum = string(meta, "album");
            final long nextPosition = number(meta, "curPostionTime");
            final long nextDuration = number(meta, "totalTime");
            final String nextSource = knownRoute;
            final String nextPhone = safe(mac);
            final String nextRouteError = routeError;
            main.post(new Runnable() { @Override public void run() {
                if (!current(generation)) return;
                available = true;
                connected = linked;
                playing = routePlaying;
                remotePlaying = reportedPlay;
                routed = known;
                playbackSampleAt = reportSample;
                currentSource = nextSource;
                OemBluetooth.this.routeError = nextRouteError;
                title = nextTitle; artist = nextArtist; album = nextAlbum;
                deviceName = nextPhone; position = nextPosition; duration = nextDuration;
                // A call takes precedence as the error text; otherwise the route error, often
                // empty, replaces any earlier message.
                error = phoneCallActive ? "Телефонный разговор" : nextRouteError;
                changed();
            }});
        } catch (Exception rejected) { fail(generation, rejected); }
    }

    private void readPower(int generation) {
        int nextPower = -1;
        long sampleAt = -1;
        try {
            ensureService();
            long sampledAt = android.os.SystemClock.elapsedRealtime();
            int state = state(1);
            // Values outside 10..13 or a failed query publish -1 for both power fields.
            if (state >= 10 && state <= 13) {
                nextPower = state;
                sampleAt = sampledAt;
            }
        } catch (Exception ignored) {}
        final int value = nextPower;
        final long at = sampleAt;
        main.post(new Runnable() { @Override public void run() {
            if (!current(generation)) return;
            powerState = value;
            powerSampleAt = at;
        }});
    }

    private void fail(final int generation, Exception rejected) {
        // Dropping the binder makes the next ensureService look it up again.
        remote = null;
        Log.w("WeltMusic-Bluetooth", "OEM Bluetooth unavailable", rejected);
        publishError(generation, rejected instanceof SecurityException
                ? "Нет доступа к службе Bluetooth" : "Служба Bluetooth недоступна", false);
    }

    private void publishError(final int generation, final String message, final boolean keepDevice) {
        main.post(new Runnable() { @Override public void run() {
            if (!current(generation)) return;
            error = message;
            // A keepDevice error only sets the message; otherwise the whole snapshot is reset to
            // unavailable and empty.
            if (!keepDevice) {
                available = false; connected = false; playing = false; remotePlaying = false;
                routed = false; currentSource = ""; routeError = ""; title = ""; artist = "";
                album = ""; deviceName = ""; position = 0; duration = 0;
            }
            changed();
        }});
    }

    private void changed() { if (onChanged != null) onChanged.run(); }
    private static String safe(String value) { return value == null ? "" : value; }

    private static String string(Bundle bundle, String key) {
        return bundle == null ? "" : safe(bundle.getString(key));
    }

    private static long number(Bundle bundle, String key) {
        // A missing key gives 0 and negative values are clamped to 0.
        return bundle == null ? 0 : Math.max(0, bundle.getLong(key, 0));
    }

    /**
     * Any exception from the route query is reported as an empty source.
     */
    private String knownSource() {
        try { return sourceStatus.current(); }
        catch (Exception unverifiedRoute) { return ""; }
    }

    /**
     * Reuses the cached binder while it is alive; otherwise fetches it through the hidden
     * ServiceManager.getService by reflection and rejects a dead binder or one whose descriptor is
     * not DESCRIPTOR.
     */
    private void ensureService() throws Exception {
        if (remote != null && remote.isBinderAlive()) return;
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        java.lang.reflect.Method getService = serviceManager.getDeclaredMethod("getService", String.class);
        remote = (IBinder) getService.invoke(null, "com.yftech.btservice.Bluetooth");
        if (remote == null || !remote.isBinderAlive()) {
            throw new RemoteException("Bluetooth service absent");
        }
        if (!DESCRIPTOR.equals(remote.getInterfaceDescriptor())) {
            throw new RemoteException("Unexpected Bluetooth descriptor");
        }
    }

    private final ServiceConnection avrcpConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection arriving after close is not kept, though onServiceDisconnected always
            // clears the field.
            if (running) avrcp = service;
        }

        @Override public void onServiceDisconnected(ComponentName name) { avrcp = null; }
    };

    private void transact(int code, Parcel data, Parcel reply) throws RemoteException {
        // A false return from transact means the code was not handled, turned into a
        // RemoteException so callers reach fail; readException rethrows any exception the service
        // wrote into the reply.
        if (remote == null || !remote.transact(code, data, reply, 0)) {
            throw new RemoteException("Unsupported OEM Bluetooth transaction");
        }
        reply.readException();
    }

    /**
     * Transaction 7 with one int selector returns one int; callers compare the values as they
     * stand.
     */
    private int state(int action) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(action);
            transact(7, data, reply);
            return reply.readInt();
        } finally { reply.recycle(); data.recycle(); }
    }

    private String textInfo(int action) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(action);
            transact(9, data, reply);
            return safe(reply.readString());
        } finally { reply.recycle(); data.recycle(); }
    }

    private String name(String mac) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(mac);
            transact(12, data, reply);
            return safe(reply.readString());
        } finally { reply.recycle(); data.recycle(); }
    }

    /**
     * A leading reply int of 0 means no metadata and gives null; otherwise a Bundle follows in the
     * reply.
     */
    private Bundle metadata() throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            transact(16, data, reply);
            return reply.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(reply);
        } finally { reply.recycle(); data.recycle(); }
    }

    /**
     * Transaction 11 sends the key as an int plus a null string; a nonzero reply int means the
     * phone accepted it.
     */
    private boolean action(int keyCode) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(keyCode);
            data.writeString(null);
            transact(11, data, reply);
            return reply.readInt() != 0;
        } finally { reply.recycle(); data.recycle(); }
    }

    private boolean callActive() throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            transact(17, data, reply);
            Bundle[] calls = reply.createTypedArray(Bundle.CREATOR);
            if (calls == null) return false;
            // An empty or null array means no call; any entry that is null, lacks CallState or has
            // a CallState other than 7 counts as an active call.
            for (Bundle call : calls) if (call == null || !call.containsKey("CallState")
                    || call.getInt("CallState") != 7) return true;
            return false;
        } finally { reply.recycle(); data.recycle(); }
    }
}
