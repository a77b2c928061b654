/*
 * Exposes a binder endpoint through which one authorized client starts one media command at a
 * time, then polls or cancels it by request ID. A submitted command is posted to the main thread,
 * where begin binds PlaybackService and poll re-runs every 200 ms. poll asks the playback service
 * to act, then watches its snapshots until the result is seen three times in a row, a pause handle
 * reports an outcome, or the 10-second deadline passes. Each request keeps its latest JSON
 * response string, which callers read back.
 */
package com.minetor.music;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import org.json.JSONObject;

/** Synchronous binder bridge through which the signed wake-word client issues and polls media commands. */
public final class VoiceMediaControlService extends Service {
    private static final String DESCRIPTOR = "com.minetor.music.voice.MediaControl";
    private static final long DEADLINE_MS = 10_000L;
    private static final long POLL_MS = 200L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object requests = new Object();
    /**
     * Seeded from the uptime clock and pre-incremented, so IDs rise within a process and an older
     * ID gets unknown_request once a newer request is active.
     */
    private long nextId = SystemClock.elapsedRealtime();
    private PlaybackService playback;
    private boolean bound;
    /**
     * Only the newest request is kept; poll and cancel match it by ID, and every queued
     * main-thread step checks it through current.
     */
    private volatile Request active;
    private volatile boolean destroyed;

    private static final class Request {
        final long id, deadline;
        final int operation, target;
        volatile boolean cancelled, terminal;
        PlaybackService.VoicePause pause;
        /**
         * Count of consecutive confirming samples; reaching three completes the request.
         */
        int stable;
        /**
         * lastPowerSample starts at -1 so the first fresh power sample always counts as new.
         */
        long submittedAt, lastPowerSample = -1L;
        boolean submitted;
        volatile String response;
        Request(long id, int operation, int target) {
            this.id = id;
            this.operation = operation;
            this.target = target;
            deadline = SystemClock.elapsedRealtime() + DEADLINE_MS;
            response = json("pending", this, "Выполняю медиакоманду", false);
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            if (destroyed) return;
            playback = ((PlaybackService.LocalBinder) service).service();
        }
        @Override public void onServiceDisconnected(ComponentName name) { playback = null; }
    };

    private final IBinder endpoint = new Binder() {
        {
            // The descriptor is attached with no local owner, so queryLocalInterface yields null
            // and every call goes through onTransact.
            attachInterface(null, DESCRIPTOR);
        }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The caller check runs before the code is examined, so even interface queries from an
            // unauthorized UID raise SecurityException.
            enforceCaller();
            // Calls without a reply parcel, or whose flags VoiceMediaPolicy.synchronous rejects,
            // are declined, since every answer travels back in the reply.
            if (reply == null || !VoiceMediaPolicy.synchronous(flags)) return false;
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Code 1 reports capabilities; 2 selects a source, 4 sets Bluetooth power and 6
            // pauses, each with an int target; 3 reads and 5 cancels a request by long ID.
            if (code < 1 || code > 6) return false;
            data.enforceInterface(DESCRIPTOR);
            String response;
            if (code == 1) {
                // Capability discovery takes no arguments.
                if (data.dataAvail() != 0) throw new IllegalArgumentException("Capabilities take no arguments");
                response = "{\"status\":\"success\",\"protocolVersion\":1,\"sourceSelection\":true,"
                        + "\"bluetoothPower\":true,\"pause\":true}";
            } else if (code == 2 || code == 4 || code == 6) {
                // An exact byte count rejects missing or trailing data: one int is 4 bytes, and
                // the request ID below is an 8-byte long.
                if (data.dataAvail() != 4) throw new IllegalArgumentException("Expected one typed target");
                int target = data.readInt();
                VoiceMediaPolicy.validate(code, target);
                synchronized (requests) {
                    Request existing = active;
                    // A live request blocks new ones until it ends or its deadline passes; an
                    // expired but unfinished request is simply replaced.
                    if (existing != null && !existing.terminal && SystemClock.elapsedRealtime() < existing.deadline) {
                        response = json("blocked", existing,
                                "Другая медиакоманда ещё выполняется", false);
                    } else {
                        final Request request = new Request(++nextId, code, target);
                        active = request;
                        // Moving the work to the main thread lets the binder thread return at once
                        // with the accepted response, which carries the requestId to poll with.
                        main.post(new Runnable() {
                            @Override public void run() { begin(request); }
                        });
                        response = json("accepted", request, "Запрос передан плееру", false);
                    }
                }
            } else {
                if (data.dataAvail() != 8) throw new IllegalArgumentException("Expected request ID");
                long id = data.readLong();
                Request request = active;
                if (request == null || request.id != id) response = "{\"status\":\"unknown_request\"}";
                else if (code == 5) {
                    synchronized (requests) {
                        // Cancelling an already finished request changes nothing and returns its
                        // final response.
                        if (!request.terminal) {
                            request.cancelled = true;
                            request.terminal = true;
                            request.response = json("cancelled", request, "Отменено", false);
                        }
                        response = request.response;
                    }
                }
                else response = request.response;
            }
            // The no-exception marker goes first because the client reads the standard reply
            // header before the string.
            reply.writeNoException();
            reply.writeString(response);
            return true;
        }
    };

    @Override public IBinder onBind(Intent intent) { return endpoint; }

    /**
     * Passes only if VoiceMediaPolicy.authorized accepts the calling UID and its packages against
     * the installed wake client's UID and signing certificates; a missing package or missing
     * application info becomes SecurityException.
     */
    private void enforceCaller() {
        int uid = Binder.getCallingUid();
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo receiver = packageManager.getPackageInfo("com.minetor.wake", PackageManager.GET_SIGNATURES);
            byte[][] certificates = null;
            Signature[] signatures = receiver.signatures;
            if (signatures != null) {
                certificates = new byte[signatures.length][];
                for (int i = 0; i < signatures.length; i++) {
                    certificates[i] = signatures[i] == null ? null : signatures[i].toByteArray();
                }
            }
            if (receiver.applicationInfo == null || !VoiceMediaPolicy.authorized(uid, packageManager.getPackagesForUid(uid),
                    receiver.applicationInfo.uid, certificates))
                throw new SecurityException("Voice client is not authorized");
        } catch (PackageManager.NameNotFoundException e) {
            throw new SecurityException("Voice client is unavailable", e);
        }
    }

    private void begin(final Request request) {
        if (!current(request)) return;
        if (SystemClock.elapsedRealtime() >= request.deadline) {
            finish(request, "fail", "Время запроса истекло");
            return;
        }
        try {
            // Binding happens once and is reused across requests; startService keeps
            // PlaybackService running apart from this binding.
            if (!bound) {
                Intent service = new Intent(this, PlaybackService.class);
                startService(service);
                bound = bindService(service, connection, BIND_AUTO_CREATE);
                if (!bound) throw new IllegalStateException("Плеер недоступен");
            }
            // playback may still be null here because onServiceConnected arrives later; poll then
            // just reschedules itself.
            poll(request);
        } catch (RuntimeException e) {
            finish(request, "fail", "Не удалось открыть Weltmeister Audio");
        }
    }

    private boolean current(Request request) {
        return !destroyed && active == request && !request.cancelled && !request.terminal;
    }

    /**
     * Used as the answer of each VoiceRequest given to PlaybackService, combining current with the
     * deadline.
     */
    private boolean mayAct(Request request) {
        return current(request) && SystemClock.elapsedRealtime() < request.deadline;
    }

    private void poll(final Request request) {
        if (!current(request)) return;
        if (SystemClock.elapsedRealtime() >= request.deadline) {
            finish(request, "fail", request.operation == VoiceMediaPolicy.PAUSE
                    ? "Пауза не подтверждена"
                    : "Не удалось подтвердить воспроизведение или состояние Bluetooth");
            return;
        }
        try {
            if (playback != null) {
                if (request.operation == VoiceMediaPolicy.PAUSE) {
                    // The pause is requested once and its handle reused; later ticks only re-check
                    // it until it carries a message, whose confirmed flag picks the status.
                    if (request.pause == null) {
                        request.pause = playback.pauseVoiceMedia(request.target == VoiceMediaPolicy.ONLY_RADIO,
                                new PlaybackService.VoiceRequest() {
                                    @Override public boolean active() { return mayAct(request); }
                                });
                    }
                    playback.checkVoicePause(request.pause);
                    if (request.pause.message != null) {
                        finish(request, request.pause.confirmed ? "confirmed" : "fail", request.pause.message);
                        return;
                    }
                    synchronized (requests) {
                        if (current(request)) {
                            request.response = json("pending", request, "Ожидаю подтверждение паузы", false);
                        }
                    }
                    main.postDelayed(new Runnable() {
                        @Override public void run() { poll(request); }
                    }, POLL_MS);
                    return;
                }
                if (!request.submitted) {
                    // Only source selection checks readiness: 0 submits now, 1 leaves the request
                    // unsubmitted to retry on the next tick, and any other value ends it as
                    // blocked with VoiceMediaPolicy.reason.
                    int readiness = request.operation == VoiceMediaPolicy.SOURCE
                            ? playback.voiceSourceReadiness(request.target) : VoiceMediaPolicy.READY;
                    if (readiness != VoiceMediaPolicy.READY && readiness != VoiceMediaPolicy.WAIT) {
                        finish(request, "blocked", VoiceMediaPolicy.reason(readiness));
                        return;
                    }
                    if (readiness == VoiceMediaPolicy.READY) {
                        request.submitted = true;
                        request.submittedAt = SystemClock.elapsedRealtime();
                        if (request.operation == VoiceMediaPolicy.SOURCE) {
                            playback.selectVoiceSource(request.target, new PlaybackService.VoiceRequest() {
                                @Override public boolean active() { return mayAct(request); }
                            });
                        } else {
                            playback.setVoiceBluetoothPower(request.target == 1,
                                    new PlaybackService.VoiceRequest() {
                                        @Override public boolean active() { return mayAct(request); }
                                    });
                        }
                    }
                }
                if (request.submitted) {
                    JSONObject snapshot = playback.voiceSnapshot();
                    if (request.operation == VoiceMediaPolicy.POWER) {
                        long powerSampleAt = snapshot.optLong("powerSampleAt", -1L);
                        // 12 and 10 are the adapter's on and off power states.
                        boolean samePower = snapshot.optInt("powerState", -1)
                                == (request.target == 1 ? 12 : 10);
                        long age = SystemClock.elapsedRealtime() - powerSampleAt;
                        // A power sample counts only if taken after submission and at most 2000 ms
                        // old; a repeated sample leaves the count unchanged, so success needs
                        // three distinct fresh samples showing the target state.
                        if (powerSampleAt < request.submittedAt || age < 0L || age > 2_000L) {
                            request.stable = 0;
                        } else if (powerSampleAt > request.lastPowerSample) {
                            request.stable = samePower ? request.stable + 1 : 0;
                            request.lastPowerSample = powerSampleAt;
                        }
                    } else {
                        boolean confirmed = VoiceMediaPolicy.source(request.target).equals(snapshot.optString("source"))
                                && snapshot.optBoolean("playing")
                                && snapshot.optString("error").isEmpty();
                        // Source match, playing and empty error must hold on consecutive ticks;
                        // any miss restarts the count, so success comes at least about 400 ms
                        // after the first confirming tick.
                        request.stable = confirmed ? request.stable + 1 : 0;
                    }
                    if (request.stable >= 3) {
                        finish(request, "confirmed", request.operation == VoiceMediaPolicy.POWER
                                        ? request.target == 1 ? "Bluetooth включён"
                                        : "Bluetooth выключен"
                                        : "Воспроизведение подтверждено плеером");
                        return;
                    }
                    // Written under the lock and only while current, so this pending text cannot
                    // overwrite a cancellation that raced with the tick.
                    synchronized (requests) {
                        if (current(request)) {
                            request.response = json("pending", request,
                                    snapshot.optString("error").isEmpty() ? "Открываю источник" : snapshot.optString("error"), false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the playback side ends the request rather than retrying.
            finish(request, "fail", "Плеер не подтвердил выполнение команды");
            return;
        }
        // Also reached while playback is unbound or readiness is 1, so polling continues until
        // finish runs or the deadline check fails the request.
        main.postDelayed(new Runnable() {
            @Override public void run() { poll(request); }
        }, POLL_MS);
    }

    /**
     * The first outcome wins: a later finish, or one after cancel or unbind, changes nothing.
     */
    private void finish(Request request, String status, String message) {
        synchronized (requests) {
            if (!current(request)) return;
            request.response = json(status, request, message, "confirmed".equals(status));
            request.terminal = true;
        }
    }

    /**
     * Every response carries the ID, operation, target and current uptime; a JSON error falls back
     * to a bare fail status.
     */
    private static String json(String status, Request request, String message, boolean confirmed) {
        try {
            return new JSONObject().put("status", status).put("requestId", request.id)
                    .put("operation", request.operation).put("target", request.target)
                    .put("confirmed", confirmed)
                    .put("message", message).put("elapsedRealtime", SystemClock.elapsedRealtime()).toString();
        } catch (Exception e) { return "{\"status\":\"fail\"}"; }
    }

    @Override public boolean onUnbind(Intent intent) {
        synchronized (requests) {
            // Unbinding cancels a live request without writing a cancelled response, so its last
            // text stays as it was; returning false means onRebind is not called.
            if (active != null && !active.terminal) {
                active.cancelled = true;
                active.terminal = true;
            }
        }
        return false;
    }

    @Override public void onDestroy() {
        destroyed = true;
        // Dropping queued callbacks stops pending begin and poll steps, and the destroyed flag
        // keeps a late connection callback from storing the playback service.
        main.removeCallbacksAndMessages(null);
        if (active != null) active.cancelled = true;
        if (bound) {
            bound = false;
            try {
                unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        }
        playback = null;
        super.onDestroy();
    }
}
