/*
 * Runs a foreground service that drives one audio source at a time: USB files through MediaPlayer,
 * FM radio, or phone audio over Bluetooth. It turns UI commands, media keys, steering-wheel input,
 * voice requests and call-state changes into actions on that source. All state is read and changed
 * on the main looper, while blocking work (library scans, metadata reads, route queries) runs on a
 * single-thread executor and posts its result back to the main handler. Leaving a source or
 * handling a call releases the old source asynchronously, and a play request made during that time
 * is parked and run when the last release callback fires. Most paths end in publish(), which
 * builds one JSON snapshot for observers and also updates the cluster, media session and
 * notification.
 */
package com.minetor.music;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackService extends Service {
    /**
     * Receives the complete JSON state string each time publish() completes; the string carries
     * the track list only when the library was marked dirty.
     */
    public interface Observer { void changed(String json); }
    /**
     * Bound clients get this service instance itself, so they call its package-level methods
     * directly instead of through IPC.
     */
    public final class LocalBinder extends Binder {
        PlaybackService service() { return PlaybackService.this; }
    }

    /**
     * The tab stored under this key is written by changeSource and read back by restoredTab on the
     * next start.
     */
    private static final String PREFS_NAME = "audio", LAST_TAB_PREF = "lastTab";
    private static final String CALL_PAUSE = "Воспроизведение приостановлено на время звонка";

    /**
     * Any stored tab other than the three supported sources, and a missing entry, both fall back
     * to "usb", so a stale or corrupt preference never becomes the active source.
     */
    static String restoredTab(Context context) {
        String tab = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(LAST_TAB_PREF, "usb");
        return isSupportedSource(tab) ? tab : "usb";
    }

    private static boolean isSupportedSource(String tab) {
        return "usb".equals(tab) || "radio".equals(tab) || "bluetooth".equals(tab);
    }

    private final LocalBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Observer> observers = new ArrayList<>();
    /**
     * A single thread serializes USB scans, per-track metadata reads and route queries, so a scan
     * and a metadata read never overlap; every result is posted back to the main handler before it
     * touches service state.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private MediaPlayer player;
    private MediaSession session;
    private AudioManager audio;
    private OemBluetooth bt;
    private OemCallState calls;
    private RadioPlayback radio;
    /**
     * True when the other radio service component cannot be resolved; it selects OemDirectRadio
     * over OemRadio and changes how pause, media keys, the cluster and voice pauses treat radio.
     */
    private boolean directRadio;
    private boolean radioFavoritesOnly;
    private boolean scanning;
    /**
     * preparing and prepared are never both true: the prepared listener sets one and clears the
     * other, and releasePlayer clears both.
     */
    private boolean preparing;
    private boolean prepared;
    private boolean focus;
    /**
     * Preset slot the current radio frequency was tuned from, or -1 when it was tuned some other
     * way; it is passed to nextPresetSlot so stepping continues from that slot.
     */
    private int radioPresetSlot = -1;
    /**
     * Set only when a wheel pause key paused radio this service owned, so that a later wheel play
     * key may resume it; almost every other action clears it.
     */
    private boolean radioPausedByWheel;
    private boolean radioStarted;
    /**
     * A scan request waits here until publish sees the radio playing and starts the scanner, or
     * gives up 8000 ms after scanRequestedAt.
     */
    private boolean scanPending;
    private long scanRequestedAt;
    /**
     * Six preset frequencies in the units used by RadioPlayback; 0 marks an empty slot, and each
     * slot is saved under "preset" plus its index.
     */
    private final int[] presets = new int[6];
    private OemRadioScanner radioScanner;
    private OemCluster cluster;
    private OemInput input;
    /**
     * Length of both cluster windows: how long a user pause keeps the cluster showing paused, and
     * how long a short playback gap keeps it showing playing.
     */
    private static final long CLUSTER_GAP_MS = 3000L;
    private long clusterHoldUntil;
    private long clusterPauseUntil;
    /**
     * Set when a transient focus loss or a call interrupted USB playback that should continue when
     * focus returns; while it is set the prepared listener does not start a freshly loaded track.
     */
    private boolean resumeAfterFocus;
    /**
     * Token for asynchronous track loads. load and releasePlayer both increment it, and a callback
     * that captured an older value does nothing.
     */
    private int generation;
    /**
     * Last transport key and its time, used to drop a repeat of the same key within 220 ms.
     */
    private int lastKey;
    private long lastKeyTime, lastSave;
    private boolean destroyed;
    /**
     * Counts call starts, so an asynchronous Bluetooth pause result can tell whether it still
     * belongs to the latest call.
     */
    private int callInterruptions;
    /**
     * Source to resume when the current call ends, or empty; a user pause, a source change or a
     * vanished track clears it so the call end does not restart audio.
     */
    private String callPausedSource = "";
    /**
     * Number of source releases still in flight. While it is above zero, play, skip, tune and
     * similar requests are parked in deferredPlaybackCommand, which holds only the latest one.
     */
    private int pendingSourceReleases;
    private Runnable deferredPlaybackCommand;
    private List<UsbLibrary.Track> tracks = new ArrayList<>();
    private int index = -1;
    private boolean shuffle;
    /**
     * 0 stops after the last track, 1 wraps the list, 2 loops the current track; the "repeat"
     * command cycles 0, 1, 2, 0.
     */
    private int repeat;
    /**
     * Position in milliseconds to seek to once the next player is prepared; it is restored from
     * preferences or a rescan and reset to 0 for an explicit track change.
     */
    private long pendingPosition;
    /**
     * When set, the next snapshot includes the full track array; publish clears it after sending.
     */
    private boolean libraryDirty = true;
    private String source = "usb", error = "", status = "Подключите USB-накопитель";
    private String version = "";

    /**
     * The listener ignores focus changes unless USB is the source and no call is active, because
     * only the USB player requests focus here.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> {
                if (!source.equals("usb") || calls.active()) return;
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    focus = true;
                    if (player != null) player.setVolume(1f, 1f);
                    // If the loss came while a track was still preparing, clearing the flag is
                    // enough: focus is held again, so the prepared listener starts playback by
                    // itself.
                    if (resumeAfterFocus && prepared) {
                        resumeAfterFocus = false;
                        player.start();
                    } else if (resumeAfterFocus && preparing) {
                        resumeAfterFocus = false;
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // While ducked, the player keeps running at 0.22 volume; the next gain
                    // restores full volume.
                    if (player != null) player.setVolume(0.22f, 0.22f);
                } else {
                    // Only a transient loss remembers that playback should resume, and only if
                    // something was playing or loading; permanent and other losses leave the flag
                    // false.
                    resumeAfterFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            && (isPlaying() || preparing);
                    focus = false;
                    if (prepared && player != null) player.pause();
                    // A permanent loss during preparation drops the pending player entirely, since
                    // an unprepared player cannot be paused.
                    if (preparing && focusChange == AudioManager.AUDIOFOCUS_LOSS) releasePlayer();
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        resumeAfterFocus = false;
                        session.setActive(false);
                    }
                }
                publish();
            };

    /**
     * Runs every second on the main handler until destroyed. It polls Bluetooth, radio and, for
     * the radio tab, the scanner; detects a current file that can no longer be read; saves the
     * position at most every 5000 ms; and publishes.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            bt.poll();
            radio.poll();
            if (source.equals("radio")) radioScanner.poll();
            // An unreadable current file means the drive was pulled before any storage broadcast
            // arrived, so it gets the same handling as an eject.
            if (player != null && prepared && index >= 0 && index < tracks.size()
                    && !new File(tracks.get(index).id).canRead()) {
                // Clearing a call-time resume here stops the end of the call from trying to play a
                // track that has disappeared.
                if (callPausedSource.equals("usb")) callPausedSource = "";
                pauseUsb(true);
                error = "USB-накопитель отключён";
            }
            if (SystemClock.elapsedRealtime() - lastSave > 5000) savePosition();
            publish();
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Every storage action, mount included, triggers a rescan; only eject, unmount and removal
     * also pause USB, with their message set after the rescan has cleared the error.
     */
    private final BroadcastReceiver storage = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            scanUsb();
            if (Intent.ACTION_MEDIA_EJECT.equals(action)
                    || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_REMOVED.equals(action)) {
                if (callPausedSource.equals("usb")) callPausedSource = "";
                pauseUsb(true);
                error = "USB-накопитель отключён";
                publish();
            }
        }
    };

    /**
     * Headphones or another output going away pauses USB only, and gives up focus so another app
     * cannot resume through this player.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (source.equals("usb")) pauseUsb(true);
            publish();
        }
    };

    /**
     * Setup order matters: prefs and the restored source come first because the radio constructor
     * needs the saved frequency, and publish returns early until bt, radio, radioScanner and
     * cluster all exist.
     */
    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        source = restoredTab(this);
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        shuffle = prefs.getBoolean("shuffle", false);
        repeat = prefs.getInt("repeat", 0);
        radioFavoritesOnly = prefs.getBoolean("radioFavoritesOnly", false);
        for (int i = 0; i < presets.length; i++) presets[i] = prefs.getInt("preset" + i, 0);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        session = new MediaSession(this, "Weltmeister Audio USB");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(this, MediaButtonReceiver.class));
        session.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 0, button, PendingIntent.FLAG_UPDATE_CURRENT));
        // Transport callbacks act only while USB is the source, so an external controller cannot
        // drive radio or Bluetooth through this session; seek applies its own USB check.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { if (source.equals("usb")) play(); publish(); }
            @Override public void onPause() { if (source.equals("usb")) pause(); publish(); }
            @Override public void onStop() { if (source.equals("usb")) pause(); publish(); }
            @Override public void onSkipToNext() { if (source.equals("usb")) skip(1); }
            @Override public void onSkipToPrevious() { if (source.equals("usb")) skip(-1); }
            @Override public void onSeekTo(long pos) { seek(pos); publish(); }
            // Media buttons delivered to the session go through mediaKey with oemPriority false,
            // so USB keys apply even when focus is not held.
            @Override public boolean onMediaButtonEvent(Intent event) {
                KeyEvent key = event.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                return key != null && mediaKey(key, false);
            }
        }, main);
        // Shared change callback for the subsystems; it drops notifications that arrive after
        // destruction.
        Runnable changed = () -> {
            if (!destroyed) publish();
        };
        bt = new OemBluetooth(this, changed);
        calls = new OemCallState(this::onCallChanged);
        // When the other radio service cannot be resolved, radio is driven directly through
        // OemDirectRadio.
        Intent stockRadio = new Intent()
                .setComponent(new ComponentName("com.ivi.radio", "com.ivi.radio.service.PlayService"));
        directRadio = getPackageManager().resolveService(stockRadio, 0) == null;
        // Read before the radio object is built, because the direct radio receives it as its
        // starting frequency.
        savedRadioFrequency = prefs.getInt("radioFrequency", 0);
        radio = directRadio
                ? new OemDirectRadio(this, savedRadioFrequency, changed)
                : new OemRadio(this, changed);
        // Every scanner update passes the tuner frequency and mute state into the radio object
        // before the snapshot is refreshed.
        radioScanner = new OemRadioScanner(this, () -> {
            radio.observeTuner(radioScanner.frequency, radioScanner.mute);
            changed.run();
        });
        cluster = new OemCluster(this);
        // Wheel key codes arrive as ACTION_UP events with oemPriority true, so for USB they apply
        // only while focus is held.
        input = new OemInput(this, keyCode -> mediaKey(new KeyEvent(KeyEvent.ACTION_UP, keyCode), true));
        bt.start();
        calls.start();
        cluster.start();
        input.start();
        IntentFilter media = new IntentFilter();
        media.addAction(Intent.ACTION_MEDIA_MOUNTED);
        media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        media.addAction(Intent.ACTION_MEDIA_EJECT);
        media.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Storage broadcasts carry a file: data URI, and a filter with no data scheme would not
        // match them.
        media.addDataScheme("file");
        registerReceiver(storage, media);
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        startForeground(1, notification("Готово к воспроизведению"));
        // Radio services start only when radio is the restored tab; otherwise the first switch to
        // radio starts them.
        if (source.equals("radio")) startRadioServices();
        scanUsb();
        main.post(ticker);
    }

    /**
     * Idempotent: later calls after the first do nothing, so any path may call it before using
     * radio.
     */
    private void startRadioServices() {
        if (radioStarted) return;
        radioStarted = true;
        radio.start();
        radioScanner.start();
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    /**
     * The "mediaKey" extra is treated as a wheel key; the "transport" extra comes from the
     * notification actions built by transportIntent and runs through command. A null intent does
     * nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("mediaKey"))
            mediaKey(new KeyEvent(KeyEvent.ACTION_UP, intent.getIntExtra("mediaKey", 0)), true);
        if (intent != null && intent.hasExtra("transport")) {
            try { command(intent.getStringExtra("transport"), new JSONObject()); }
            catch (JSONException ignored) {}
        }
        return START_NOT_STICKY;
    }

    /**
     * Marking the library dirty makes the next snapshot include the full track list, which a newly
     * added observer has not received yet.
     */
    public void addObserver(Observer observer) {
        if (!observers.contains(observer)) observers.add(observer);
        libraryDirty = true;
    }
    public void removeObserver(Observer observer) { observers.remove(observer); }

    /** Показывает ошибку без изменения состояния источника. */
    public void reportError(String message) {
        error = message;
        publish();
    }

    /**
     * Returns the readiness code from VoiceMediaPolicy; 0 means the requested source can be
     * selected now, any other value maps to a reason text.
     */
    int voiceSourceReadiness(int source) {
        return VoiceMediaPolicy.readiness(source,
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED,
                scanning, tracks.size(), bt.available, bt.connected);
    }

    /**
     * Call and readiness failures are reported by throwing, with the message to show. A request
     * that has become inactive after the checks changes nothing. The source switch starts neither
     * radio nor Bluetooth routing itself; playback runs after any release, and only if the request
     * is still active and the source has not changed again.
     */
    void selectVoiceSource(int code, VoiceRequest request) {
        if (!allowPlayback()) throw new IllegalStateException(CALL_PAUSE);
        int readiness = voiceSourceReadiness(code);
        if (readiness != VoiceMediaPolicy.READY) {
            throw new IllegalStateException(VoiceMediaPolicy.reason(readiness));
        }
        String target = VoiceMediaPolicy.source(code);
        if (!request.active()) return;
        error = "";
        changeSource(target, false, false);
        afterSourceRelease(() -> {
            if (request.active() && source.equals(target)) {
                play();
                publish();
            }
        });
        publish();
    }

    void setVoiceBluetoothPower(boolean enabled, VoiceRequest request) {
        bt.setPower(enabled, request);
    }

    /**
     * Returns the job at once. The route query runs on the io thread, and the target is chosen on
     * the main thread; the caller then polls checkVoicePause until the job carries a message.
     */
    VoicePause pauseVoiceMedia(boolean radioOnly, VoiceRequest request) {
        VoicePause job = new VoicePause(radioOnly, request);
        String selectedSource = source;
        io.execute(() -> {
            String stockRoute = "";
            try { stockRoute = new OemSourceStatus().current(); } catch (Exception ignored) {}
            String capturedRoute = stockRoute;
            main.post(() -> selectPauseTarget(job, selectedSource, capturedRoute));
        });
        return job;
    }

    /**
     * A change of source since the request, or an active call, fails the job. Radio is chosen when
     * this service claims it or the route reports RADIO; a radio-only request with no radio
     * running is settled at once; otherwise the target falls through Bluetooth route, active USB,
     * and any Android music, in that order.
     */
    private void selectPauseTarget(VoicePause job, String selectedSource, String stockRoute) {
        if (!job.request.active() || destroyed) return;
        if (!source.equals(selectedSource) || !allowPlayback()) {
            job.finish(false, "Источник сменился или ГУ занято");
            return;
        }
        // Radio counts as claimed when the radio object intends to play or owns the route, or when
        // a scan is pending or held by the scanner.
        boolean radioClaim = source.equals("radio") && (radio.hasPlaybackIntent()
                || radio.ownsRoute() || scanPending || radioScanner.owned);
        if (radioClaim || "RADIO".equals(stockRoute)) {
            // With direct radio, a RADIO route this service does not claim belongs to another app,
            // so it is not paused from here.
            if (directRadio && !radioClaim) {
                job.finish(false, "Активным радио управляет другое приложение");
                return;
            }
            job.mode = "radio";
            job.stockRadio = !directRadio;
            startRadioServices();
            return;
        }
        // Success for radio-only without running radio needs either a non-empty route other than
        // the online one, or a scanner mute reading of 1 taken within the last 1500 ms; an empty
        // route with a missing, unmuted or stale reading fails.
        if (job.radioOnly) {
            if ("ONLINE_RADIO".equals(stockRoute)) job.finish(false, "Команда выключения относится к FM-радио");
            else if (stockRoute.isEmpty() && (!radioScanner.available || radioScanner.mute != 1
                    || SystemClock.elapsedRealtime() - radioScanner.muteSampleAt > 1_500))
                job.finish(false, "Не удалось определить состояние FM-радио");
            else job.finish(true, "Радио уже выключено");
            return;
        }
        if ("BTAUDIO".equals(stockRoute)) {
            job.mode = "bluetooth";
        } else if (source.equals("usb") && (isSourcePlaying() || preparing || resumeAfterFocus)) {
            job.mode = "usb";
        } else if (audio.isMusicActive()) {
            job.mode = "android";
        } else {
            job.finish(false, "Нет активного воспроизведения");
        }
    }

    /**
     * Called repeatedly for the same job. The first call that gets past the checks issues the
     * pause and records issuedAt; later calls sample the target and count consecutive silent
     * samples until three confirm the pause.
     */
    void checkVoicePause(VoicePause job) {
        if (job.message != null || job.mode == null || !job.request.active()) return;
        if (!allowPlayback()) {
            job.finish(false, CALL_PAUSE);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (job.issuedAt == 0L) {
            // Stock radio must report ready before the pause is sent, so the job waits without
            // issuing.
            if (job.stockRadio && !radio.ready) return;
            job.issuedAt = now;
            if ("radio".equals(job.mode)) {
                if (source.equals("radio")) pause();
                else radio.pause();
            } else if ("bluetooth".equals(job.mode)) {
                if (source.equals("bluetooth")) pause();
                else bt.pause();
            } else if ("usb".equals(job.mode)) {
                if (!source.equals("usb")) {
                    job.finish(false, "Источник сменился");
                    return;
                }
                pause();
            } else {
                // Other Android audio is paused with a synthetic down and up press of the pause
                // key through the audio manager.
                audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_MEDIA_PAUSE));
                audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_MEDIA_PAUSE));
            }
            publish();
            return;
        }
        boolean silent;
        long sampleAt;
        if ("radio".equals(job.mode)) {
            radioScanner.poll();
            sampleAt = radioScanner.muteSampleAt;
            silent = radioScanner.available && radioScanner.mute == 1 && !radioScanner.owned;
        } else if ("bluetooth".equals(job.mode)) {
            bt.poll();
            sampleAt = bt.playbackSampleAt;
            silent = bt.available && !bt.remotePlaying;
        } else if ("usb".equals(job.mode)) {
            // USB and Android music have no sampling clock, so each poll counts as a fresh sample
            // taken now.
            sampleAt = now;
            silent = source.equals("usb") && !isSourcePlaying() && !preparing && !resumeAfterFocus;
        } else {
            sampleAt = now;
            silent = !audio.isMusicActive();
        }
        // Only samples newer than the pause and at most 2000 ms old count, and a repeated sample
        // time is not counted twice. Example: silent samples at issuedAt+500, +1500 and +2500 give
        // stable 1, 2, 3 and the job succeeds; a playing sample in between resets the count to 0.
        if (sampleAt > job.issuedAt && now - sampleAt <= 2_000) {
            if (sampleAt > job.lastSample) {
                job.lastSample = sampleAt;
                job.stable = silent ? job.stable + 1 : 0;
            }
        } else {
            job.stable = 0;
        }
        if (job.stable >= 3) {
            job.finish(true, job.radioOnly ? "Радио выключено" : "Воспроизведение приостановлено");
        }
    }

    /**
     * The service's own error wins; otherwise it shows the Bluetooth error (or its route error) or
     * the radio error for the active source.
     */
    JSONObject voiceSnapshot() throws JSONException {
        String voiceError = source.equals("bluetooth")
                ? (bt.error.isEmpty() ? bt.routeError : bt.error)
                : source.equals("radio") ? radio.error : "";
        return new JSONObject()
                .put("source", source).put("playing", isPlaying())
                .put("error", !error.isEmpty() ? error : voiceError)
                .put("powerState", bt.powerState)
                .put("powerSampleAt", bt.powerSampleAt);
    }

    /**
     * error is cleared first, so an earlier message disappears unless this command sets a new one;
     * every command ends in one publish. Unknown names only clear the error and republish.
     */
    public void command(String name, JSONObject request) throws JSONException {
        error = "";
        if (name.equals("source")) changeSource(request.optString("source", "usb"));
        else if (name.equals("play")) play();
        else if (name.equals("pause")) pause();
        else if (name.equals("toggle")) if (isPlaying()) pause(); else play();
        else if (name.equals("next")) skip(1);
        else if (name.equals("previous")) skip(-1);
        else if (name.equals("seek")) seek(request.optLong("position"));
        else if (name.equals("scanUsb")) scanUsb();
        else if (name.equals("scanRadio")) requestRadioScan();
        else if (name.equals("stopRadioScan")) stopRadioScan();
        else if (name.equals("selectTrack")) {
            String id = request.optString("id");
            // Tracks are matched by id rather than by index; during a call nothing loads and
            // allowPlayback leaves the call message as the error. pendingPosition is reset so the
            // chosen track starts from the beginning.
            if (allowPlayback()) for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).id.equals(id)) {
                changeSource("usb"); pendingPosition = 0;
                load(i, true); break;
            }
        } else if (name.equals("shuffle")) { shuffle = !shuffle; prefs.edit().putBoolean("shuffle", shuffle).apply(); }
        else if (name.equals("repeat")) { repeat = (repeat + 1) % 3; prefs.edit().putInt("repeat", repeat).apply(); }
        else if (name.equals("tune")) tuneRadio(request.optInt("frequency"));
        else if (name.equals("seekRadio")) seekRadio(request.optInt("direction", 1));
        else if (name.equals("setRadioFavoritesOnly")) {
            radioFavoritesOnly = request.optBoolean("enabled", radioFavoritesOnly);
            prefs.edit().putBoolean("radioFavoritesOnly", radioFavoritesOnly).apply();
        } else if (name.equals("presetSave")) savePreset(request.optInt("slot", -1));
        else if (name.equals("presetLoad")) {
            int slot = request.optInt("slot", -1);
            // A preset loads only if the slot index is in range and holds a valid frequency, so
            // empty slots (0) are ignored.
            if (slot >= 0 && slot < presets.length && RadioPlayback.validFrequency(presets[slot]))
                tuneRadio(presets[slot], slot);
        } else if (name.equals("openBluetooth")) openBluetooth();
        else if (name.equals("openStockRadio") && source.equals("radio")) openStockRadio();
        else if (name.equals("refresh")) { bt.poll(); radio.poll(); if (radioStarted) radioScanner.poll(); libraryDirty = true; }
        publish();
    }

    /**
     * Default overloads start radio playback and route Bluetooth audio after the switch.
     */
    private void changeSource(String next) { changeSource(next, true); }

    private void changeSource(String next, boolean startRadioPlayback) {
        changeSource(next, startRadioPlayback, true);
    }

    /**
     * Selecting the current source only re-routes Bluetooth. Otherwise the old source is released
     * (USB at once, Bluetooth and radio through counted release callbacks), per-source wheel, call
     * and parked state is cleared, and the new tab is saved. Start-up work for the new source goes
     * through afterSourceRelease so it waits for those releases.
     */
    private void changeSource(String next, boolean startRadioPlayback, boolean routeBluetooth) {
        if (!isSupportedSource(next)) return;
        if (source.equals(next)) {
            if (next.equals("bluetooth") && routeBluetooth && !calls.active())
                afterSourceRelease(() -> { if (!calls.active()) bt.activatePlaying(); });
            return;
        }
        radioPausedByWheel = false;
        callPausedSource = "";
        deferredPlaybackCommand = null;
        // Any source that is neither USB nor Bluetooth is radio, because isSupportedSource admits
        // only these three.
        if (source.equals("usb")) pauseUsb(true);
        else if (source.equals("bluetooth")) bt.deactivate(sourceReleaseCallback());
        else releaseRadio();
        source = next;
        resumeAfterFocus = false;
        error = "";
        prefs.edit().putString(LAST_TAB_PREF, source).apply();
        clusterPauseUntil = 0;
        clusterHoldUntil = 0;
        // The session is made active again only by USB play, so it stays inactive for radio and
        // Bluetooth.
        session.setActive(false);
        status = next.equals("usb") ? "Выберите трек"
                : next.equals("radio") ? "FM-радио" : "Аудио с телефона";
        if (source.equals("radio")) {
            startRadioServices();
            if (startRadioPlayback && !calls.active()) afterSourceRelease(() -> {
                if (!calls.active()) radio.play();
            });
        } else if (source.equals("bluetooth") && routeBluetooth && !calls.active())
            afterSourceRelease(() -> { if (!calls.active()) bt.activatePlaying(); });
    }

    /**
     * Counts one release at creation. The returned runnable must run exactly once; when the last
     * outstanding one runs, the parked command runs. Example: radio and Bluetooth releases both
     * pending gives count 2; the first callback leaves 1, the second reaches 0 and runs the
     * command.
     */
    private Runnable sourceReleaseCallback() {
        pendingSourceReleases++;
        return () -> {
            pendingSourceReleases--;
            if (pendingSourceReleases == 0 && !destroyed) {
                Runnable command = deferredPlaybackCommand;
                deferredPlaybackCommand = null;
                if (command != null) command.run();
            }
        };
    }

    /**
     * Only the latest parked command survives; a second request made before the releases finish
     * replaces the first.
     */
    private void afterSourceRelease(Runnable command) {
        if (pendingSourceReleases > 0) deferredPlaybackCommand = command;
        else command.run();
    }

    /**
     * Direct radio must stop the scanner before it deactivates, and that deactivation counts as a
     * release; stock radio is just paused and counts as none.
     */
    private void releaseRadio() {
        scanPending = false;
        if (directRadio) {
            Runnable released = sourceReleaseCallback();
            radioScanner.stop(() -> {
                if (!destroyed) radio.deactivate(released);
            });
        } else {
            stopRadioScan();
            radio.pause();
        }
    }

    /**
     * Has the side effect of setting the call message as the error when it refuses, so callers can
     * just return.
     */
    private boolean allowPlayback() {
        if (!calls.active()) return true;
        error = CALL_PAUSE;
        return false;
    }

    /**
     * At call start it decides whether to resume later, pauses the active source, and counts the
     * pause as a release when it is asynchronous. Resume is remembered only if the user has not
     * paused within the last cluster window and no release was in progress. At call end the resume
     * waits for those releases and checks again that no new call started and the source did not
     * change.
     */
    private void onCallChanged() {
        if (destroyed) return;
        Log.i("WeltAudio", calls.active()
                ? "HFP media interruption started" : "HFP media interruption ended");
        if (calls.active()) {
            int call = ++callInterruptions;
            boolean startResume = SystemClock.elapsedRealtime() >= clusterPauseUntil
                    && pendingSourceReleases == 0;
            deferredPlaybackCommand = null;
            clusterPauseUntil = 0;
            clusterHoldUntil = 0;
            if (source.equals("radio")) {
                boolean scanActive = scanPending || radioScanner.scanning || radioScanner.owned;
                // Radio is remembered only if it intended to play and no scan was in progress,
                // because a scan cannot be resumed.
                if (startResume && !scanActive && radio.hasPlaybackIntent()) callPausedSource = source;
                if (radioStarted) {
                    scanPending = false;
                    Runnable released = sourceReleaseCallback();
                    if (scanActive) radioScanner.stop(() -> {
                        if (!destroyed) radio.suspendForCall(released);
                    });
                    else radio.suspendForCall(released);
                }
            } else if (source.equals("bluetooth")) {
                // Bluetooth counts as a release only when it was routed and playing; otherwise the
                // phone is just told to pause, with no callback.
                if (bt.routed && bt.remotePlaying) {
                    if (startResume) callPausedSource = source;
                    Runnable released = sourceReleaseCallback();
                    bt.pauseForCall(ok -> {
                        // A failed pause clears the resume only if it still belongs to this call
                        // and still points at Bluetooth; a result from an older call is ignored.
                        if (!ok && call == callInterruptions && callPausedSource.equals("bluetooth"))
                            callPausedSource = "";
                        released.run();
                    });
                } else bt.pauseForCall(null);
            } else {
                if (startResume && (isSourcePlaying() || preparing || resumeAfterFocus))
                    callPausedSource = source;
                pauseUsb(true);
            }
        } else {
            if (CALL_PAUSE.equals(error)) error = "";
            if (source.equals(callPausedSource)) afterSourceRelease(() -> {
                if (calls.active() || !source.equals(callPausedSource)) return;
                callPausedSource = "";
                if (source.equals("bluetooth")) bt.resumeAfterCall();
                else if (source.equals("radio")) radio.resumeAfterCall();
                else if (!isSourcePlaying()) play();
            });
        }
        publish();
    }

    /**
     * Tuning switches to radio without starting playback and is ignored while a scan is pending or
     * running. The tune itself waits for any release to finish and records the preset slot it came
     * from.
     */
    private void tuneRadio(int frequency) { tuneRadio(frequency, -1); }

    private void tuneRadio(int frequency, int presetSlot) {
        if (!allowPlayback()) return;
        changeSource("radio", false);
        if (scanPending || radioScanner.scanning || radioScanner.owned) return;
        afterSourceRelease(() -> {
            if (calls.active()) return;
            radioPresetSlot = presetSlot;
            radio.tune(frequency);
        });
    }

    /**
     * A frequency of 0 means there is no concrete target, and the caller falls back to the radio's
     * own seek.
     */
    private static final class RadioStep {
        final int frequency, presetSlot;
        RadioStep(int frequency, int presetSlot) {
            this.frequency = frequency;
            this.presetSlot = presetSlot;
        }
    }

    /**
     * In favourites-only mode with a preset found, the step goes to that preset. Direct radio
     * steps through scanned stations from a valid current frequency, or returns 0 when the current
     * frequency is not valid. Stock radio returns 0 when a preset slot exists, so a seek is used,
     * and steps through scanned stations otherwise.
     */
    private RadioStep radioStep(int current, int direction) {
        int slot = RadioPlayback.nextPresetSlot(current, direction, presets, radioPresetSlot);
        if (radioFavoritesOnly && slot >= 0) return new RadioStep(presets[slot], slot);
        return directRadio
                ? (RadioPlayback.validFrequency(current)
                        ? new RadioStep(RadioPlayback.nextStation(current, direction, radioScanner.stations), -1)
                        : new RadioStep(0, -1))
                : slot < 0
                        ? new RadioStep(RadioPlayback.nextStation(current, direction, radioScanner.stations), -1)
                        : new RadioStep(0, -1);
    }

    /**
     * The deferred step checks calls, radio start-up and scans again, because any of them may have
     * changed while releases finished.
     */
    private void seekRadio(int direction) {
        if (!allowPlayback()) return;
        changeSource("radio", false);
        if (scanPending || radioScanner.scanning || radioScanner.owned) return;
        afterSourceRelease(() -> {
            if (calls.active() || radio.starting || scanPending || radioScanner.scanning || radioScanner.owned) return;
            RadioStep step = radioStep(currentRadioFrequency(), direction);
            radioPresetSlot = step.presetSlot;
            if (step.frequency > 0) radio.tune(step.frequency);
            else radio.seek(direction, radioScanner.stations);
        });
    }
    /**
     * Saves only on the radio tab, in range, with a settled valid frequency and no scan or
     * start-up in progress.
     */
    private void savePreset(int slot) {
        if (slot < 0 || slot >= presets.length || !source.equals("radio")) return;
        int frequency = currentRadioFrequency();
        if (radio.starting || scanPending || radioScanner.scanning || radioScanner.owned
                || !RadioPlayback.validFrequency(frequency)) return;
        presets[slot] = frequency;
        prefs.edit().putInt("preset" + slot, frequency).apply();
    }

    /**
     * Always requests permanent music focus; on denial it sets a user-visible error and returns
     * false.
     */
    private boolean gainFocus() {
        focus = audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!focus) error = "Аудиоканал занят. Повторите воспроизведение после завершения звонка";
        return focus;
    }

    /**
     * Clears wheel and call memory and the cluster pause window. If releases are pending it parks
     * itself, so all checks run again later. Radio with a scan in progress stops the scan instead
     * of playing. USB resumes a prepared player, or loads the current track (or track 0) unless a
     * load is already underway.
     */
    private void play() {
        if (!allowPlayback()) return;
        radioPausedByWheel = false;
        callPausedSource = "";
        clusterPauseUntil = 0;
        if (pendingSourceReleases > 0) { afterSourceRelease(this::play); return; }
        if (source.equals("bluetooth")) { bt.play(); return; }
        if (source.equals("radio")) {
            if (scanPending || radioScanner.scanning || radioScanner.owned) stopRadioScan();
            else radio.play(); return;
        }
        resumeAfterFocus = false;
        if (tracks.isEmpty()) { error = "На USB не найдены доступные аудиофайлы"; return; }
        if (!gainFocus()) return;
        session.setActive(true);
        if (prepared && player != null) {
            player.setVolume(1f, 1f);
            player.start();
            status = "Воспроизведение USB";
        }
        else if (!preparing) load(index >= 0 ? index : 0, true);
    }

    /**
     * Clears parked and remembered resume state before the call check, so a pause during a call
     * also stops the automatic resume when the call ends. The cluster keeps showing paused for
     * CLUSTER_GAP_MS even if the source still reports playing.
     */
    private void pause() {
        radioPausedByWheel = false;
        callPausedSource = "";
        deferredPlaybackCommand = null;
        clusterHoldUntil = 0;
        if (calls.active()) return;
        clusterPauseUntil = SystemClock.elapsedRealtime() + CLUSTER_GAP_MS;
        if (source.equals("bluetooth")) bt.pause();
        else if (source.equals("radio")) {
            // Direct radio is released completely rather than paused, which also stops any scan.
            if (directRadio) releaseRadio();
            else { stopRadioScan(); radio.pause(); }
        } else pauseUsb(false);
    }

    /**
     * A prepared player is paused and its position saved. A player still preparing cannot be
     * paused, so it is released and the load abandoned. Focus is abandoned only when asked, which
     * lets a user pause keep focus.
     */
    private void pauseUsb(boolean abandonFocus) {
        resumeAfterFocus = false;
        if (prepared && player != null) { player.pause(); savePosition(); }
        if (preparing) releasePlayer();
        if (abandonFocus) {
            audio.abandonAudioFocus(focusListener);
            focus = false;
            session.setActive(false);
        }
    }

    /**
     * Bluetooth and radio get their own next and previous actions. USB starts at 0 with no current
     * track, picks a random other track in shuffle, and otherwise wraps; for example, with 5
     * tracks at index 0, direction -1 gives (0 - 1 + 5) % 5 = 4.
     */
    private void skip(int direction) {
        if (!allowPlayback()) return;
        if (pendingSourceReleases > 0) { afterSourceRelease(() -> skip(direction)); return; }
        if (source.equals("bluetooth")) {
            if (direction > 0) bt.next(); else bt.previous();
            return;
        }
        if (source.equals("radio")) { seekRadio(direction); return; }
        if (tracks.isEmpty()) return;
        int next = index < 0 ? 0
                : (shuffle && tracks.size() > 1) ? randomOther(index, tracks.size())
                : ((index + direction + tracks.size()) % tracks.size());
        pendingPosition = 0;
        load(next, true);
    }

    /**
     * Draws from size - 1 values and shifts those at or above current up by one, so current is
     * never returned. Example: current 2, size 5 draws 0..3 and maps 2 to 3 and 3 to 4. Needs size
     * above 1, which skip ensures.
     */
    static int randomOther(int current, int size) {
        int value = new Random().nextInt(size - 1);
        return value >= current ? value + 1 : value;
    }

    /**
     * Clamps to [0, duration] and saves at once; for example, -500 becomes 0. Does nothing unless
     * a USB player is prepared and no call is active.
     */
    private void seek(long position) {
        if (calls.active() || !source.equals("usb") || !prepared || player == null) return;
        player.seekTo((int) Math.max(0, Math.min(position, player.getDuration())));
        savePosition();
    }

    /**
     * With autoplay and releases pending, the track is remembered by id and looked up again later,
     * because a rescan may reorder the list. Otherwise the old position is saved, the old player
     * released and the index set, before focus, so a refused focus still selects the track. The
     * metadata read runs on io; the player is created back on main only if the token is still
     * current and USB is still the source.
     */
    private void load(int nextIndex, boolean autoplay) {
        if (autoplay && !allowPlayback()) return;
        if (nextIndex < 0 || nextIndex >= tracks.size()) return;
        if (autoplay && pendingSourceReleases > 0) {
            UsbLibrary.Track selected = tracks.get(nextIndex);
            afterSourceRelease(() -> {
                for (int i = 0; i < tracks.size(); i++) {
                    if (!tracks.get(i).id.equals(selected.id)) continue;
                    load(i, true);
                    break;
                }
            });
            return;
        }
        savePosition();
        releasePlayer();
        index = nextIndex;
        if (autoplay && !gainFocus()) return;
        UsbLibrary.Track track = tracks.get(index);
        int loadToken = ++generation;
        status = "Читаем аудиофайл…";
        preparing = true;
        io.execute(() -> {
            track.metadata();
            main.post(() -> {
                if (destroyed || loadToken != generation || !source.equals("usb")) return;
                libraryDirty = true;
                MediaPlayer created = new MediaPlayer();
                player = created;
                try {
                    created.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    created.setWakeMode(this, android.os.PowerManager.PARTIAL_WAKE_LOCK);
                    created.setDataSource(track.id);
                    created.setOnPreparedListener(mp -> {
                        // Callbacks from a replaced player or an outdated load are ignored.
                        if (player != mp || loadToken != generation) return;
                        prepared = true; preparing = false;
                        track.duration = mp.getDuration();
                        // Restored position is applied once and clamped to the track length.
                        if (pendingPosition > 0) {
                            mp.seekTo((int) Math.min(pendingPosition, track.duration));
                            pendingPosition = 0;
                        }
                        // Starts only if autoplay was asked, focus is held, no transient loss is
                        // waiting to resume, and no call is active.
                        if (autoplay && focus && !resumeAfterFocus && !calls.active()) {
                            mp.start();
                            session.setActive(true);
                        }
                        status = "USB · " + tracks.size() + " треков";
                        error = "";
                        publish();
                    });
                    created.setOnCompletionListener(mp -> {
                        if (mp != player || calls.active()) return;
                        // Repeat 2 loops the same track. The last track with repeat 0 and no
                        // shuffle stops at its start and gives up focus. Every other case advances
                        // through skip, which wraps or picks at random.
                        if (repeat == 2) { mp.seekTo(0); mp.start(); }
                        else if (index >= tracks.size() - 1 && repeat != 1 && !shuffle) {
                            pauseUsb(true); mp.seekTo(0); pendingPosition = 0; publish();
                        } else skip(1);
                    });
                    // Returning true keeps MediaPlayer from also calling the completion listener
                    // after the error, which would otherwise skip to the next track.
                    created.setOnErrorListener((mp, what, extra) -> {
                        if (player != mp) return true;
                        pauseUsb(true);
                        releasePlayer();
                        error = "Не удалось открыть аудиофайл. Проверьте формат и USB";
                        publish();
                        return true;
                    });
                    created.prepareAsync();
                } catch (Exception exception) {
                    releasePlayer();
                    audio.abandonAudioFocus(focusListener);
                    focus = false;
                    error = "Не удалось открыть файл: " + exception.getMessage();
                }
                publish();
            });
        });
    }

    /**
     * Incrementing generation first makes every pending prepare, completion or metadata callback
     * for the old player stale.
     */
    private void releasePlayer() {
        generation++;
        preparing = false;
        prepared = false;
        if (player != null) { player.release(); player = null; }
    }

    /**
     * Without a prepared player it reports the position waiting to be restored; a player that
     * throws reports 0.
     */
    private long position() {
        try { return prepared && player != null ? player.getCurrentPosition() : pendingPosition; }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Without a prepared player it falls back to the duration cached on the track by an earlier
     * prepare.
     */
    private long duration() {
        try { return prepared && player != null ? player.getDuration()
                : index >= 0 && index < tracks.size() ? tracks.get(index).duration : 0; }
        catch (Exception ignored) { return 0; }
    }

    private boolean isPlaying() {
        // Во время звонка воспроизведение не считается активным.
        return !calls.active() && isSourcePlaying();
    }

    /**
     * Radio counts as not playing while a scan is pending, running or held, since the scan
     * interrupts its sound.
     */
    private boolean isSourcePlaying() {
        if (source.equals("bluetooth")) return bt.playing;
        if (source.equals("radio")) return !scanPending && !radioScanner.scanning
                && !radioScanner.owned && radio.playing;
        try { return prepared && player != null && player.isPlaying(); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Decides the cluster's playing indicator. A user pause hides playing for CLUSTER_GAP_MS even
     * while the source still reports playing. Each playing report extends a hold, so a short gap
     * such as a track change still shows playing if the source still owns its audio. Example: a
     * track ends at t and the next one is preparing with focus, so the cluster shows playing until
     * t + 3000.
     */
    private boolean showPlaybackOnCluster(boolean playing) {
        if (calls.active()) return false;
        long now = SystemClock.elapsedRealtime();
        // Once the source reports stopped, the pause window has served its purpose and is cleared.
        if (!playing) clusterPauseUntil = 0;
        if (now < clusterPauseUntil || pendingSourceReleases > 0) return false;
        if (playing) {
            clusterHoldUntil = now + CLUSTER_GAP_MS;
            return true;
        }
        if (now >= clusterHoldUntil) return false;
        boolean ownsAudio = false;
        if (source.equals("radio")) ownsAudio = directRadio && radio.ownsRoute()
                && !scanPending && !radioScanner.scanning && !radioScanner.owned;
        else if (source.equals("bluetooth")) ownsAudio = bt.connected && bt.routed;
        else ownsAudio = preparing && focus && index >= 0 && index < tracks.size();
        if (!ownsAudio) clusterHoldUntil = 0;
        return ownsAudio;
    }

    /**
     * lastSave is updated even when no track is current, which still holds off the ticker's next
     * save for 5000 ms.
     */
    private void savePosition() {
        lastSave = SystemClock.elapsedRealtime();
        if (index >= 0 && index < tracks.size())
            prefs.edit().putString("track", tracks.get(index).id).putLong("position", position()).apply();
    }

    /**
     * Only one scan runs at a time. Without read permission it reports the problem (only on the
     * USB tab) and returns. The result is merged on main: Track objects already known are kept by
     * id so cached metadata and duration survive, the current track is found again by id, and the
     * player stops if that track is gone.
     */
    public void scanUsb() {
        if (scanning || destroyed) return;
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (source.equals("usb")) {
                error = "Разрешите доступ к файлам, чтобы читать музыку с USB";
                status = "Нужен доступ к USB-файлам";
            }
            publish();
            return;
        }
        error = "";
        scanning = true;
        status = "Ищем музыку на USB…";
        publish();
        io.execute(() -> {
            List<UsbLibrary.Track> found = UsbLibrary.scan();
            main.post(() -> {
                if (destroyed) return;
                // With no current track, the id saved in preferences is used, so the first scan
                // after start-up can reselect the last played track.
                String currentId = index >= 0 && index < tracks.size()
                        ? tracks.get(index).id : prefs.getString("track", "");
                int oldIndex = index;
                long oldPosition = position();
                Map<String, UsbLibrary.Track> existing = new HashMap<>();
                for (UsbLibrary.Track track : tracks) existing.put(track.id, track);
                for (int i = 0; i < found.size(); i++) {
                    UsbLibrary.Track cached = existing.get(found.get(i).id);
                    if (cached != null) found.set(i, cached);
                }
                tracks = found;
                index = -1;
                for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).id.equals(currentId)) { index = i; break; }
                if (index < 0 && callPausedSource.equals("usb")) callPausedSource = "";
                if (index < 0 && player != null) {
                    pauseUsb(true);
                    releasePlayer();
                }
                // A first selection restores the saved position. An unprepared player keeps the
                // position it had. A prepared player keeps its own position, and pendingPosition
                // stays unchanged.
                if (oldIndex < 0) pendingPosition = prefs.getLong("position", 0);
                else if (!prepared) pendingPosition = oldPosition;
                scanning = false;
                libraryDirty = true;
                status = tracks.isEmpty() ? "Подключите USB-накопитель с музыкой"
                        : "USB · " + tracks.size() + " треков";
                publish();
            });
        });
    }

    /**
     * Handles only transport keys and returns false for keys it does not own, so they can reach
     * other apps. USB owns a key when it is the source and, for wheel keys, holds focus. Direct
     * radio owns a key when it owns the route. A paused-by-wheel radio may also be resumed. Down
     * events are consumed but acted on only on up.
     */
    public boolean mediaKey(KeyEvent event, boolean oemPriority) {
        int key = event.getKeyCode();
        boolean transport = key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || key == KeyEvent.KEYCODE_MEDIA_STOP;
        if (!transport) return false;
        boolean usbKey = source.equals("usb") && (!oemPriority || focus);
        boolean directRadioTab = directRadio && source.equals("radio");
        boolean ownsRadio = directRadioTab && radio.ownsRoute();
        // FM, поставленное на паузу колесом, может быть возобновлено им же.
        boolean resumeRadio = directRadioTab && radioPausedByWheel
                && (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_PLAY)
                && !calls.active() && (pendingSourceReleases > 0
                || !ownsRadio && radio.canResumeFromWheel() && !audio.isMusicActive());
        if (!usbKey && !ownsRadio && !resumeRadio)
            return false;
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        long now = SystemClock.elapsedRealtime();
        // The same key again within 220 ms is swallowed, so one press reported twice acts once.
        if (lastKey == key && now - lastKeyTime < 220) return true;
        lastKey = key; lastKeyTime = now;
        if (resumeRadio) {
            afterSourceRelease(() -> {
                if (radioPausedByWheel && source.equals("radio") && !calls.active()
                        && radio.canResumeFromWheel() && !audio.isMusicActive()) {
                    radioPausedByWheel = false;
                    clusterPauseUntil = 0; error = ""; radio.resumeFromWheel();
                }
            });
        } else if (key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) skip(key == KeyEvent.KEYCODE_MEDIA_NEXT ? 1 : -1);
        else if (key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_STOP || (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && isPlaying()))
            {
                // Computed before pause(), because pause clears radioPausedByWheel and isPlaying
                // would change; STOP never counts as a wheel pause.
                boolean wheelPause = ownsRadio
                        && key != KeyEvent.KEYCODE_MEDIA_STOP
                        && isPlaying();
                pause();
                radioPausedByWheel = wheelPause;
            }
        else play();
        publish();
        return true;
    }

    /**
     * Tries a vendor-specific settings screen first, then the generic Bluetooth settings action,
     * and sets an error only if both fail.
     */
    private void openBluetooth() {
        Intent bluetooth = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent stock = new Intent(bluetooth)
                .setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.bluetooth.WMBluetoothSettings"));
        try {
            startActivity(stock);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            try {
                startActivity(bluetooth);
            } catch (ActivityNotFoundException | SecurityException ignoredAgain) {
                error = "Не удалось открыть настройки Bluetooth";
            }
        }
    }

    /**
     * Uses the other radio package's launch intent; a missing package or a refused start becomes a
     * user-visible error.
     */
    private void openStockRadio() {
        Intent radio = getPackageManager().getLaunchIntentForPackage("com.ivi.radio");
        if (radio == null) {
            error = "Штатное радио не найдено";
            return;
        }
        try {
            startActivity(radio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            error = "Не удалось открыть штатное радио";
        }
    }

    /**
     * Switches to radio with playback, then sets a pending scan; publish starts the scanner once
     * the radio plays at 87500 or above, or reports a timeout after 8000 ms. Radio is started here
     * if it is not already playing.
     */
    private void requestRadioScan() {
        if (!allowPlayback()) return;
        changeSource("radio");
        if (scanPending || radioScanner.scanning || radioScanner.owned) return;
        if (!radio.ready || !radioScanner.available) {
            error = "Автопоиск пока недоступен: дождитесь подключения FM";
            return;
        }
        scanPending = true;
        scanRequestedAt = SystemClock.elapsedRealtime();
        if (!radio.playing) afterSourceRelease(() -> { if (!calls.active()) radio.play(); });
    }

    private void stopRadioScan() {
        scanPending = false;
        if (radioScanner != null) radioScanner.stop();
    }

    private int savedRadioFrequency;

    /**
     * Returns 0 until the radio is ready. Stock radio prefers the scanner's tuner reading when
     * there is one, because it tracks tuning done elsewhere.
     */
    private int currentRadioFrequency() {
        if (!radio.ready) return 0;
        if (!directRadio && radioScanner.available && radioScanner.frequency > 0) return radioScanner.frequency;
        return radio.frequency;
    }

    /**
     * Besides building the snapshot, it advances the scan request, clears the wheel flag once
     * radio plays again with no release pending, and saves the radio frequency. All failures are
     * caught and logged, so callers never see an exception.
     */
    public void publish() {
        // Do not publish a snapshot before every subsystem has been created.
        if (bt == null || radio == null || radioScanner == null || cluster == null || destroyed) return;
        try {
        if (scanPending) {
            if (!source.equals("radio")) {
                stopRadioScan();
            } else if (radio.available && radio.playing && radio.frequency >= 87500 && radioScanner.available) {
                scanPending = false;
                radioScanner.begin();
            } else if (SystemClock.elapsedRealtime() - scanRequestedAt > 8000) {
                scanPending = false;
                error = "FM не начало воспроизведение. Включите станцию и повторите автопоиск";
            }
        }
        boolean playing = isPlaying();
        if (radioPausedByWheel && source.equals("radio") && playing && pendingSourceReleases == 0)
            radioPausedByWheel = false;
        int frequency = currentRadioFrequency();
        // Only a playing, in-band frequency on a 100 step is saved, and only when it differs from
        // the stored one. The title divides by 1000, so 101700 shows as "FM 101.7".
        if (source.equals("radio") && playing && frequency >= 87500 && frequency <= 108000
                && frequency % 100 == 0 && frequency != savedRadioFrequency) {
            savedRadioFrequency = frequency;
            prefs.edit().putInt("radioFrequency", frequency).apply();
        }
        String title = index >= 0 && index < tracks.size() ? tracks.get(index).title : "Выберите музыку";
        String artist = index >= 0 && index < tracks.size() ? tracks.get(index).artist : "USB-накопитель";
        String album = index >= 0 && index < tracks.size() ? tracks.get(index).album : "";
        long position = position();
        long total = duration();
        if (source.equals("bluetooth")) {
            title = bt.title;
            artist = bt.artist;
            album = bt.album;
            position = bt.position;
            total = bt.duration;
        } else if (source.equals("radio")) {
            title = frequency > 0
                    ? String.format(Locale.getDefault(), "FM %.1f", frequency / 1000.0)
                    : "FM-радио";
            artist = "FM-радио";
            album = "";
            position = 0;
            total = 0;
        }
        boolean clusterPlaying = showPlaybackOnCluster(playing);
        if (directRadio && source.equals("radio")) {
            // Direct radio gives the cluster its neighbouring frequencies only while it is shown
            // as playing; otherwise 0 is sent for both.
            RadioStep previous = clusterPlaying ? radioStep(frequency, -1) : null;
            RadioStep next = clusterPlaying ? radioStep(frequency, 1) : null;
            cluster.updateRadio(frequency, clusterPlaying,
                    previous == null ? 0 : previous.frequency, next == null ? 0 : next.frequency);
        } else cluster.update(source, title, artist, clusterPlaying, position, total);
        // Flags a phone that reports playing while its audio is not routed here, outside calls.
        boolean routeProblem = !calls.active() && bt.connected && bt.remotePlaying && !bt.routed;
        String btStatus = !bt.connected ? "Подключите телефон"
                : bt.playing ? "Bluetooth · Воспроизведение"
                : routeProblem ? "Звук Bluetooth не выведен" : "Bluetooth · На паузе";
        String moduleError = source.equals("bluetooth") ? (bt.error.isEmpty() ? bt.routeError : bt.error)
                : source.equals("radio") ? radio.error : "";
        JSONObject state = new JSONObject()
                .put("source", source).put("playing", playing)
                .put("title", title).put("artist", artist).put("album", album)
                .put("position", position).put("duration", total)
                .put("usbScanning", scanning).put("bluetoothConnected", bt.connected)
                .put("deviceName", bt.deviceName).put("frequency", frequency)
                .put("bluetoothNeedsOutput", routeProblem)
                .put("callActive", calls.active())
                .put("shuffle", shuffle).put("repeat", repeat)
                .put("status", source.equals("usb") ? status
                        : source.equals("radio") ? (radio.playing ? "FM · Прямой эфир"
                        : radio.available ? "FM · На паузе" : "Подключение FM…") : btStatus)
                .put("preparing", preparing)
                .put("currentTrackId", index >= 0 && index < tracks.size() ? tracks.get(index).id : "")
                .put("error", error.isEmpty() ? moduleError : error);
        state.put("presets", new JSONArray(presets))
                .put("radioFavoritesOnly", radioFavoritesOnly);
        state.put("version", version).put("bluetoothRouted", bt.routed);
        state.put("radioStarted", radioStarted).put("radioReady", radio.ready)
                .put("radioStarting", radio.starting)
                .put("directRadio", directRadio);
        state.put("radioScanning", radioScanner.scanning)
                .put("radioScanPending", scanPending || (radioScanner.owned && !radioScanner.scanning))
                .put("radioScanOwned", radioScanner.owned)
                .put("radioStations", new JSONArray(radioScanner.stations));
        // Scan progress replaces the normal radio status; pending or held-but-not-running shows
        // the preparing text.
        if (source.equals("radio") && (scanPending || radioScanner.scanning || radioScanner.owned))
            state.put("status", scanPending || (radioScanner.owned && !radioScanner.scanning)
                    ? "Подготовка FM к автопоиску…" : "Автопоиск FM · звук временно прерван");
        if (source.equals("radio") && error.isEmpty() && !radioScanner.error.isEmpty())
            state.put("error", radioScanner.error);
        // During a call the error is hidden and the status always shows the call message, whatever
        // the source state.
        if (calls.active()) {
            state.put("error", "").put("status", CALL_PAUSE);
        }
        state.put("capabilities", new JSONObject()
                .put("usb", checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                .put("bluetooth", bt.available)
                .put("radio", radio.available)
                .put("radioScan", radioScanner.available)
                .put("cluster", cluster.available)
                .put("wheel", input.available));
        JSONArray diagnostics = new JSONArray();
        if (!bt.error.isEmpty()) diagnostics.put(bt.error);
        if (radioStarted && !radio.error.isEmpty()) diagnostics.put(radio.error);
        if (radioStarted && !radioScanner.error.isEmpty()) diagnostics.put(radioScanner.error);
        // The cluster error is reported only when the cluster should have shown playing and is
        // unavailable; stock radio is excluded.
        if (clusterPlaying && (directRadio || !source.equals("radio")) && !cluster.available)
            diagnostics.put(cluster.error);
        state.put("diagnostics", diagnostics);
        // The track list is sent only after a change or a new observer, which keeps the one-second
        // snapshots small.
        if (libraryDirty) {
            JSONArray library = new JSONArray();
            for (UsbLibrary.Track track : tracks) library.put(track.json());
            state.put("tracks", library);
            libraryDirty = false;
        }
        // Session metadata and state are set only for USB, the only source the session's callbacks
        // control.
        if (source.equals("usb")) {
            session.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, total).build());
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_SEEK_TO)
                    .setState(preparing ? PlaybackState.STATE_BUFFERING
                            : playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            position, playing ? 1f : 0f).build());
        }
        String json = state.toString();
        // Iterates over a copy, so an observer may add or remove observers from inside its
        // callback.
        for (Observer observer : new ArrayList<>(observers)) observer.changed(json);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(1, notification(playing ? title : "На паузе · " + title));
        } catch (Exception error) {
            Log.e("WeltAudio", "publish", error);
        }
    }

    /**
     * Distinct request codes 1, 2 and 3 keep the three transport PendingIntents apart, because
     * extras do not count when equal intents are matched and FLAG_UPDATE_CURRENT would otherwise
     * overwrite one with another.
     */
    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_music)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text).setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, "Назад", transportIntent("previous", 1))
                .addAction(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        isPlaying() ? "Пауза" : "Воспроизвести", transportIntent("toggle", 2))
                .addAction(android.R.drawable.ic_media_next, "Далее", transportIntent("next", 3));
        // The media style with the session token is added only for USB, matching the session's
        // USB-only callbacks.
        if (source.equals("usb") && session != null)
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }

    private PendingIntent transportIntent(String action, int request) {
        return PendingIntent.getService(this, request,
                new Intent(this, PlaybackService.class).putExtra("transport", action),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The position is saved while the player is still readable. destroyed is set before handlers
     * are cleared and the executor stopped, so callbacks already posted or in flight return early.
     * The subsystems are then closed and the session released.
     */
    @Override public void onDestroy() {
        savePosition();
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        unregisterReceiver(storage);
        unregisterReceiver(noisy);
        releasePlayer();
        audio.abandonAudioFocus(focusListener);
        input.close();
        cluster.close();
        calls.close();
        bt.close();
        radioScanner.close();
        radio.close();
        session.release();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Progress of one voice pause. mode stays null until a target is chosen; a non-null message
     * means finished, with confirmed telling success; issuedAt stays 0 until the pause is sent;
     * stable counts consecutive fresh silent samples, and lastSample keeps one sample from being
     * counted twice.
     */
    static final class VoicePause {
        final boolean radioOnly;
        final VoiceRequest request;
        String mode, message;
        boolean stockRadio, confirmed;
        int stable;
        long issuedAt, lastSample;
        VoicePause(boolean radioOnly, VoiceRequest request) {
            this.radioOnly = radioOnly;
            this.request = request;
        }
        void finish(boolean success, String text) {
            confirmed = success;
            message = text;
        }
    }

    /**
     * Polled before acting and inside deferred work, so a voice request can be cancelled at any
     * point.
     */
    interface VoiceRequest { boolean active(); }
}
