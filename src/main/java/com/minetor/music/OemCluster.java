/*
 * Shows a now-playing card for USB or Bluetooth music, or for FM radio, on display 1 through an
 * Android Presentation, but only after a remote service bound by explicit intent admits it. The
 * public update calls pick a channel id (music, radio or empty), and a change of channel tears
 * down the old registration first. activate registers the callback binder, then sends init and
 * registration packets and waits. Replies come in on the callback binder, are parsed into Packet
 * and handled by receive on the main thread. A "show" command marks the card admitted and starts
 * window checks that build the Presentation and report ScreenState show after the first real
 * frame. All mutable state is confined to the main looper through onMain and the main Handler.
 */
package com.minetor.music;

import android.app.Presentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

/** Multidisplay player card on the instrument cluster display. */
public final class OemCluster {
    /**
     * Initial wait for an admission reply before re-registering; retryAdmission doubles it up to
     * the maximum, e.g. 6000, 12000, 24000, then 30000 ms.
     */
    private static final int ADMISSION_TIMEOUT_MS = 6000;
    private static final int MAX_ADMISSION_TIMEOUT_MS = 30000;
    /**
     * Period of the recurring check rescheduled from showAdmitted's finally block, so an admitted
     * card is re-verified every 4 s.
     */
    private static final int DISPLAY_CHECK_MS = 4000;
    /**
     * Interface tokens: DESCRIPTOR is written into every outgoing parcel and must equal the bound
     * binder's descriptor; CALLBACK is enforced on incoming callback transactions.
     */
    private static final String DESCRIPTOR = "com.wm.msdcomsdk.ICSAidlInterface";
    private static final String CALLBACK = "com.wm.msdcomsdk.ICSCallbackAidlInterface";
    /**
     * Channel ids; cid holds one of these or empty, and receive drops packets whose cid differs.
     */
    private static final String MUSIC_CID = "com.minetor.music.cluster.music";
    private static final String RADIO_CID = "com.minetor.music.cluster.radio";
    /**
     * Broadcast cluster id; receive accepts packets addressed to it as well as those addressed to
     * clusterId.
     */
    private static final String ALL = "com.wm.cluster_id.all";
    /**
     * Id of the display the card is placed on; display listener events for other ids are ignored.
     */
    private static final int METER_DISPLAY = 1;
    /**
     * Window size in pixels; the dial face fills the top 400x400, so the window extends 80 px
     * below it.
     */
    private static final int WINDOW_WIDTH = 400;
    private static final int WINDOW_HEIGHT = 480;
    private static final int ACCENT = Color.rgb(0x83, 0xe1, 0xcf);
    private static final int TEXT = Color.rgb(0xf0, 0xf9, 0xf7);
    private static final int SECONDARY = Color.rgb(0xb8, 0xd2, 0xcf);

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final DisplayManager displays;
    /**
     * Status text that other threads read, hence volatile; it becomes empty only once a drawn
     * frame has been reported to the service.
     */
    public volatile String error = "Приборка: ожидание воспроизведения";
    /**
     * Empty cid means no card is wanted; clusterId is a fresh random id per registration attempt
     * and is empty whenever not registered.
     */
    private String cid = "";
    private String clusterId = "";
    private boolean started;
    private boolean bound;
    private boolean closed;
    private IBinder service;
    /**
     * Pre-incremented in send, so the first packet carries id 1.
     */
    private int msgId;
    /**
     * registered is set once callRegistration(1) succeeds; awaitingRegistration lasts until the
     * first registration reply; admitted lasts from a show command until hide, destroy or a
     * rejection.
     */
    private boolean registered;
    private boolean awaitingRegistration;
    private boolean admitted;
    private int admissionTimeoutMs = ADMISSION_TIMEOUT_MS;
    /**
     * Uptime at which checkWindow is due, or Long.MAX_VALUE when none is pending, so
     * scheduleWindowCheck can keep only the earliest request.
     */
    private long nextWindowCheck = Long.MAX_VALUE;
    /**
     * True only after ScreenState show was sent for the current window; every dismiss resets it.
     */
    public volatile boolean available;
    private String source = "";
    private String title = "";
    private String artist = "";
    private String previousStation = "";
    private String nextStation = "";
    private long position;
    private long duration;
    /**
     * Theme from the server (1 round, 0 the other shape); kept across presentations so a recreated
     * dial uses the last theme.
     */
    private boolean roundFace = true;
    /**
     * The view fields below are non-null only while presentation is non-null, because dismiss
     * clears them together; refresh depends on this.
     */
    private Presentation presentation;
    private DialFace dial;
    private TextView sourceView;
    private TextView titleView;
    private TextView artistView;
    private TextView previousStationView;
    private TextView nextStationView;
    private DialProgress progressView;
    private TextView timeView;

    public OemCluster(Context context) {
        // The application context is kept so the binding and the presentation do not hold the
        // caller's context.
        this.context = context.getApplicationContext();
        displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    /** Registers the display listener and binds the Multidisplay service. */
    public void start() {
        onMain(() -> {
            // A second start, or any start after close, does nothing.
            if (closed || started) return;
            started = true;
            // Listener callbacks arrive on the main handler, the same thread that owns all other
            // state.
            if (displays != null) displays.registerDisplayListener(displayListener, main);
            bind();
        });
    }

    private void bind() {
        // When binding fails, bound stays false, so showWithCid tries binding again on each later
        // update with an active channel.
        if (closed || bound) return;
        try {
            Intent intent = new Intent("com.wm.multidisplay.server.MultiDisplayService");
            intent.setComponent(new ComponentName("com.wm.multidisplay",
                    "com.wm.multidisplay.server.MultiDisplayService"));
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) error = "Служба Multidisplay не найдена";
        } catch (Exception exception) {
            fail(exception);
        }
    }

    /**
     * Records track state; only a playing usb, bluetooth or bt source (case-insensitive) selects
     * the music channel, and anything else clears the channel and releases the card. Negative
     * times are clamped to 0.
     */
    public void update(String sourceName, String itemTitle, String itemArtist, boolean playing,
                       long positionMs, long durationMs) {
        onMain(() -> {
            if (closed) return;
            source = sourceName == null ? "" : sourceName.toLowerCase(Locale.ROOT);
            title = itemTitle == null ? "" : itemTitle;
            artist = itemArtist == null ? "" : itemArtist;
            position = Math.max(0L, positionMs);
            duration = Math.max(0L, durationMs);
            boolean active = playing && ("usb".equals(source) || "bluetooth".equals(source) || "bt".equals(source));
            showWithCid(active ? MUSIC_CID : "");
        });
    }

    /**
     * Frequencies outside 87500..108000 kHz blank the title and clear the channel; neighbour
     * labels get an arrow joined by a non-breaking space, e.g. 101700 gives "‹ 101,7".
     */
    public void updateRadio(int frequencyKhz, boolean playing, int previousKhz, int nextKhz) {
        onMain(() -> {
            if (closed) return;
            boolean valid = frequencyKhz >= 87500 && frequencyKhz <= 108000;
            title = valid ? fmFrequency(frequencyKhz) : "";
            previousStation = RadioPlayback.validFrequency(previousKhz)
                    ? "‹\u00A0" + fmFrequency(previousKhz) : "";
            nextStation = RadioPlayback.validFrequency(nextKhz)
                    ? fmFrequency(nextKhz) + "\u00A0›" : "";
            showWithCid(playing && valid ? RADIO_CID : "");
        });
    }

    private static String fmFrequency(int frequencyKhz) {
        // One decimal with a comma separator: 87500 becomes 87.5, then "87,5".
        return String.format(Locale.ROOT, "%.1f", frequencyKhz / 1000.0).replace('.', ',');
    }

    /**
     * A different channel releases the old registration before storing the new one, so only one
     * card is ever registered; the same channel only refreshes the text.
     */
    private void showWithCid(String value) {
        if (!value.equals(cid)) {
            release();
            cid = value;
        }
        if (cid.isEmpty()) return;
        // activate returns early until the service is connected; onServiceConnected calls it again
        // later.
        if (!bound) bind();
        activate();
        refresh();
    }

    private void activate() {
        // Skips when an attempt is already registered, no binder is connected, or no channel is
        // wanted.
        if (!clusterId.isEmpty() || service == null || cid.isEmpty()) return;
        // A fresh id per attempt makes replies to an earlier attempt fail the clusterId match in
        // receive.
        clusterId = "a" + UUID.randomUUID().toString();
        awaitingRegistration = true;
        error = "Приборка: ожидание разрешения Multidisplay";
        // The retry timer is armed before the remote calls, so a registration that throws is still
        // retried.
        main.postDelayed(retryAdmission, admissionTimeoutMs);
        try {
            callRegistration(1);
            // registered is set before the packets go out, so if a send throws, release will still
            // unregister.
            registered = true;
            send("init_conn", "", "", new Bundle());
            send("cluster_reg", "", clusterId, new Bundle());
        } catch (Exception exception) {
            fail(exception);
        }
    }

    private void receive(final Packet packet) {
        // Runs on the main thread; drops packets after close, before registration, for another
        // channel, or addressed to neither this cluster nor the broadcast id.
        if (closed || !registered || !cid.equals(packet.cid)
                || (!clusterId.equals(packet.cluster) && !ALL.equals(packet.cluster))) return;
        try {
            boolean registration = "cluster_reg_successful".equals(packet.order)
                    || "cluster_reg_exist".equals(packet.order);
            // A theme change may come on a registration reply or a from_server packet; data other
            // than 0 or 1 is ignored.
            if ((registration || "from_server".equals(packet.order)) && packet.raw != null
                    && "theme_changed".equals(packet.raw.getString("InfoType"))) {
                int theme = packet.raw.getInt("data", -1);
                if (theme == 0 || theme == 1) {
                    roundFace = theme == 1;
                    if (dial != null) dial.setRound(roundFace);
                }
            }
            // Only the first registration reply restarts the admission timer and requests "show";
            // later registration replies match neither branch and are ignored.
            if (registration && awaitingRegistration) {
                awaitingRegistration = false;
                main.removeCallbacks(retryAdmission);
                main.postDelayed(retryAdmission, admissionTimeoutMs);
                send("apply", "show", clusterId, new Bundle());
            } else if ("authorization".equals(packet.order) || "operation".equals(packet.order)) {
                if ("show".equals(packet.cmd)) {
                    main.removeCallbacks(retryAdmission);
                    awaitingRegistration = false;
                    // A successful admission resets the back-off for later attempts.
                    admissionTimeoutMs = ADMISSION_TIMEOUT_MS;
                    admitted = true;
                    // The first check runs after 300 ms instead of waiting a full check period.
                    scheduleWindowCheck(300);
                } else if ("hide".equals(packet.cmd) || "destroy".equals(packet.cmd)
                        || (packet.cmd != null && packet.cmd.startsWith("reject:"))) {
                    cancelWindowCheck();
                    main.removeCallbacks(retryAdmission);
                    awaitingRegistration = false;
                    admitted = false;
                    dismiss();
                    // Only reject:nfd arms another attempt; other rejections and hide or destroy
                    // wait for the next channel change.
                    if ("reject:nfd".equals(packet.cmd)) {
                        main.postDelayed(retryAdmission, admissionTimeoutMs);
                    }
                    error = packet.cmd.startsWith("reject:")
                            ? "Multidisplay отклонил " + packet.cmd.substring(7)
                            : "Приборка скрыта системой автомобиля";
                }
            }
        } catch (Exception exception) {
            fail(exception);
        }
    }

    private final Runnable checkWindow = new Runnable() {
        @Override
        public void run() {
            // The due marker is cleared first so the reschedule in showAdmitted's finally block is
            // not ignored as later than a pending check.
            nextWindowCheck = Long.MAX_VALUE;
            showAdmitted();
        }
    };

    /** Schedules a window check unless an earlier one is already pending. */
    private void scheduleWindowCheck(int delayMs) {
        // Example: with a check due at T+4000, a 300 ms request at T moves it to T+300; a 4000 ms
        // request while T+300 is pending is ignored.
        long due = SystemClock.uptimeMillis() + delayMs;
        if (due >= nextWindowCheck) return;
        cancelWindowCheck();
        nextWindowCheck = due;
        main.postAtTime(checkWindow, due);
    }

    private void cancelWindowCheck() {
        main.removeCallbacks(checkWindow);
        nextWindowCheck = Long.MAX_VALUE;
    }

    private void showAdmitted() {
        // This return comes before the try, so no further check is scheduled and the cycle stops
        // once the card is no longer admitted.
        if (!admitted || !registered || service == null) return;
        try {
            int mode = getDisplayMode();
            // A non-zero display mode from the service hides the card.
            if (mode != 0) {
                dismiss();
                error = "Приборка недоступна в режиме проекции";
                return;
            }
            Display meter = displays == null
                    ? null : displays.getDisplay(METER_DISPLAY);
            if (meter == null || !meter.isValid() || meter.getState() == Display.STATE_OFF) {
                dismiss();
                error = "Дисплей приборки недоступен";
                return;
            }
            // For an existing window, losing visibility clears available, and the draw listener
            // from observeDrawnWindow reports again after the next frame.
            if (presentation != null && presentation.isShowing()) {
                View root = presentation.getWindow().getDecorView();
                boolean visible = root.isShown()
                        && root.getWindowVisibility() == View.VISIBLE;
                if (!visible) available = false;
                // Request another draw until the shown state has been reported.
                if (!available) root.invalidate();
                return;
            }
            // Drops any stale presentation before building a new one on the current display
            // object.
            dismiss();
            createPresentation(meter);
            // Fills the new views before show, so the first frame already carries the track text.
            refresh();
            presentation.show();
            // ScreenState is sent once the window has actually drawn a frame.
            error = "Приборка: ожидание вывода виджета";
            observeDrawnWindow(presentation);
        } catch (Exception exception) {
            fail(exception);
            // Any failure also drops a half-built presentation; the finally block still schedules
            // the next check.
            dismiss();
        } finally {
            scheduleWindowCheck(DISPLAY_CHECK_MS);
        }
    }

    /**
     * Reports ScreenState show only after the window is attached and has drawn a frame; it waits
     * for attach first, because a view tree observer is only useful on an attached window.
     */
    private void observeDrawnWindow(final Presentation expected) {
        final View root = expected.getWindow().getDecorView();
        if (!root.isAttachedToWindow()) {
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View value) {
                    value.removeOnAttachStateChangeListener(this);
                    // Continues only if this presentation is still the current one and still
                    // admitted.
                    if (presentation == expected && admitted) observeDrawnWindow(expected);
                }

                @Override
                public void onViewDetachedFromWindow(View value) {
                }
            });
            return;
        }

        root.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            // Keeps several consecutive frames from posting more than one check at a time.
            private boolean pending;

            @Override
            public void onDraw() {
                // The listener stays installed for the window's life and only acts again when
                // available has been cleared for this same presentation.
                if (pending || available || presentation != expected) return;
                pending = true;
                // Posting defers the checks until the current draw pass has finished.
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        pending = false;
                        // Everything is checked again, since a hide, release or display change may
                        // have happened between the draw and this post.
                        boolean visible = registered && admitted && service != null
                                && presentation == expected && expected.isShowing()
                                && root.isShown()
                                && root.getWindowVisibility() == View.VISIBLE
                                && root.getWidth() > 0 && root.getHeight() > 0;
                        if (!visible) return;
                        Display display = root.getDisplay();
                        if (display == null || !display.isValid()
                                || display.getDisplayId() != METER_DISPLAY
                                || display.getState() == Display.STATE_OFF) return;
                        try {
                            if (getDisplayMode() != 0) return;
                            Bundle info = new Bundle();
                            info.putString("ScreenState", "show");
                            send("to_server", "", clusterId, info);
                            available = true;
                            error = "";
                        } catch (Exception exception) {
                            fail(exception);
                        }
                    }
                });
            }
        });
        // Forces a draw so the listener fires even if nothing else changes on screen.
        root.invalidate();
    }

    /**
     * Builds the view tree in raw pixels inside the 400-wide dial; the layout depends on the
     * channel, so a channel change must go through release.
     */
    private void createPresentation(Display meter) {
        boolean radio = RADIO_CID.equals(cid);
        presentation = new Presentation(context, meter);
        presentation.requestWindowFeature(Window.FEATURE_NO_TITLE);
        presentation.setCancelable(false);
        Context ui = presentation.getContext();
        FrameLayout root = new FrameLayout(ui);
        dial = new DialFace(ui, roundFace);
        root.addView(dial, new FrameLayout.LayoutParams(WINDOW_WIDTH, 400, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        Typeface medium;
        try {
            // Falls back to the system medium sans font when the asset cannot be loaded.
            medium = Typeface.createFromAsset(ui.getAssets(), "fonts/Roboto-Medium.ttf");
        } catch (RuntimeException ignored) {
            medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        sourceView = text(ui, medium, 26, ACCENT, 1);
        sourceView.setLetterSpacing(0.07f);
        // Radio layout: the label, the previous station and the next station share the same row at
        // top 253, and the two neighbours are shifted 105 px to either side of the centred label.
        if (radio) {
            titleView = text(ui, medium, 88, TEXT, 1);
            TextView unitView = text(ui, medium, 25, SECONDARY, 1);
            previousStationView = text(ui, medium, 24, SECONDARY, 1);
            nextStationView = text(ui, medium, 24, SECONDARY, 1);
            unitView.setText("МГц");
            place(dial, sourceView, 210, 38, 88);
            place(dial, titleView, 316, 113, 131);
            place(dial, unitView, 72, 38, 253);
            place(dial, previousStationView, 110, 38, 253);
            place(dial, nextStationView, 110, 38, 253);
            previousStationView.setTranslationX(-105f);
            nextStationView.setTranslationX(105f);
        } else {
            titleView = text(ui, medium, 38, TEXT, 2);
            artistView = text(ui, medium, 25, SECONDARY, 1);
            timeView = text(ui, medium, 20, SECONDARY, 1);
            progressView = new DialProgress(ui);
            place(dial, sourceView, 245, 38, 63);
            place(dial, titleView, 308, 101, 109);
            place(dial, artistView, 296, 42, 215);
            place(dial, progressView, 182, 5, 279);
            place(dial, timeView, 200, 30, 295);
        }
        presentation.setContentView(root);
        Window window = presentation.getWindow();
        // Without a window the content stays set but the placement attributes are skipped.
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 1390;
        params.y = 0;
        params.width = WINDOW_WIDTH;
        params.height = WINDOW_HEIGHT;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = window.getAttributes().type;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        window.setAttributes(params);
    }

    /**
     * Centres the view horizontally inside the dial at a fixed top margin.
     */
    private static void place(FrameLayout root, View view, int width, int height, int top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width, height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = top;
        root.addView(view, params);
    }

    private static TextView text(Context context, Typeface font, int size, int color, int lines) {
        TextView view = new TextView(context);
        // Sizes are raw pixels, not scaled units; text beyond the given line count is cut with an
        // ellipsis.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setTextColor(color);
        view.setTypeface(font);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(lines);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private void refresh() {
        // Does nothing without a presentation; the radio branch uses only views built by the radio
        // layout, and the music branch uses only views built by the music layout.
        if (presentation == null) return;
        if (RADIO_CID.equals(cid)) {
            sourceView.setText("FM");
            titleView.setText(title);
            previousStationView.setText(previousStation);
            nextStationView.setText(nextStation);
            return;
        }
        // Any music source other than usb, including bt, is labelled BLUETOOTH.
        sourceView.setText("usb".equals(source) ? "USB" : "BLUETOOTH");
        titleView.setText(title.length() == 0 ? "Музыка" : title);
        artistView.setText(artist);
        boolean hasTime = duration > 0;
        // INVISIBLE rather than GONE keeps the layout stable when the duration is unknown.
        progressView.setVisibility(hasTime ? View.VISIBLE : View.INVISIBLE);
        timeView.setVisibility(hasTime ? View.VISIBLE : View.INVISIBLE);
        if (hasTime) {
            // The position is capped at the duration: 250000 against 200000 gives fraction 1.0 and
            // "3:20 / 3:20".
            long shown = Math.min(position, duration);
            progressView.setFraction((float) ((double) shown / duration));
            timeView.setText(clock(shown) + " / " + clock(duration));
        }
    }

    /**
     * Minutes are not folded into hours: 3725000 ms gives "62:05".
     */
    private static String clock(long milliseconds) {
        long seconds = milliseconds / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Code 1 registers and code 2 unregisters the current cid with the callback binder; a false
     * transact result or an exception in the reply is raised as RemoteException.
     */
    private void callRegistration(int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(cid);
            data.writeStrongBinder(callback);
            if (!service.transact(code, data, reply, 0)) {
                throw new RemoteException("Unsupported Multidisplay registration");
            }
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Transaction 5 returns an int mode; only 0 lets the card be shown.
     */
    private int getDisplayMode() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (!service.transact(5, data, reply, 0)) {
                throw new RemoteException("Unsupported getSubDispMode");
            }
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * From writeInt(1) onward the fields follow the order Packet reads incoming messages: flag,
     * message id, source cid, target cluster, cmd, order, a string, a long, two ints and the
     * bundle.
     */
    private void send(String order, String cmd, String to, Bundle value) throws RemoteException {
        if (service == null) throw new RemoteException("Multidisplay disconnected");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(0);
            data.writeString(cid);
            data.writeInt(1);
            data.writeInt(++msgId);
            data.writeString(cid);
            data.writeString(to);
            data.writeString(cmd);
            data.writeString(order);
            data.writeString("");
            data.writeLong(190L);
            data.writeInt(1);
            data.writeInt(1);
            data.writeBundle(value);
            if (!service.transact(4, data, reply, 0)) {
                throw new RemoteException("Unsupported sendParcelMsg");
            }
            reply.readException();
            // A zero result int is treated as the packet being refused.
            if (reply.readInt() == 0) throw new RemoteException("Multidisplay rejected packet");
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends destroy before unregistering, while the registration is still valid; each remote step
     * catches its own failure, so registered and clusterId are always cleared. cid is left for the
     * caller to set.
     */
    private void release() {
        cancelWindowCheck();
        main.removeCallbacks(retryAdmission);
        // The back-off is reset here; retryAdmission sets the doubled value after calling release.
        admissionTimeoutMs = ADMISSION_TIMEOUT_MS;
        admitted = false;
        awaitingRegistration = false;
        dismiss();
        error = "Приборка: ожидание воспроизведения";
        if (registered && service != null) {
            try {
                send("apply", "destroy", clusterId, new Bundle());
            } catch (Exception exception) {
                fail(exception);
            }
            try {
                callRegistration(2);
            } catch (Exception exception) {
                fail(exception);
            }
        }
        registered = false;
        clusterId = "";
    }

    private void dismiss() {
        // dismiss nulls every view, which turns refresh into a no-op; an exception from dismissing
        // on a vanished display is swallowed.
        available = false;
        if (presentation == null) return;
        try {
            presentation.dismiss();
        } catch (RuntimeException ignored) {
        }
        presentation = null;
        dial = null;
        sourceView = null; titleView = null; artistView = null; timeView = null;
        previousStationView = null; nextStationView = null;
        progressView = null;
    }

    private void fail(Exception exception) {
        // Records the exception class and message as status, without changing registration state.
        available = false;
        error = "Приборка: " + exception.getClass().getSimpleName()
                + ": " + exception.getMessage();
    }

    private void onMain(Runnable action) {
        // On the main thread the action runs at once, ahead of anything already queued; from other
        // threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    public void close() {
        onMain(() -> {
            // release runs before closed is set; removeCallbacksAndMessages then drops pending
            // retries, window checks and queued receive calls. Closing cannot be undone, because
            // start and the update methods check closed.
            if (closed) return;
            release();
            cid = "";
            closed = true;
            main.removeCallbacksAndMessages(null);
            if (displays != null && started) displays.unregisterDisplayListener(displayListener);
            if (bound) {
                try { context.unbindService(connection); } catch (RuntimeException ignored) {}
            }
            bound = false;
            service = null;
            available = false;
        });
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            if (closed) return;
            try {
                // A binder with another descriptor is rejected before it is stored.
                if (!DESCRIPTOR.equals(binder.getInterfaceDescriptor())) {
                    throw new IllegalStateException("Неизвестный контракт Multidisplay");
                }
                service = binder;
                activate();
            } catch (Exception exception) {
                // release comes first because it overwrites error; calling fail afterwards keeps
                // the failure message.
                release();
                fail(exception);
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Clearing service first makes release skip its remote calls on the lost binder.
            service = null;
            release();
            error = "Приборка: служба Multidisplay отключена";
        }
    };

    /**
     * Runs on a binder thread; only code 3 with a non-zero flag produces a Packet, which is handed
     * to the main thread. Codes 1 and 2 are read and ignored.
     */
    private final Binder callback = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                // Answers the descriptor query with CALLBACK, matching enforceInterface below.
                if (reply != null) reply.writeString(CALLBACK);
                return true;
            }
            if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(CALLBACK);
            if (code == 1) data.readInt();
            else if (code == 2) { data.readString(); data.readString(); }
            else if (data.readInt() != 0) {
                final Packet packet = new Packet(data);
                main.post(() -> receive(packet));
            }
            if (reply != null) reply.writeNoException();
            return true;
        }
    };

    /**
     * Reads fields in fixed order; the skipped reads only advance past values that are not used.
     */
    private static final class Packet {
        final String cid;
        final String cluster;
        final String cmd;
        final String order;
        final Bundle raw;

        Packet(Parcel data) {
            data.readInt();
            cid = data.readString();
            cluster = data.readString();
            cmd = data.readString();
            order = data.readString();
            data.readString();
            data.readLong();
            data.readInt();
            data.readInt();
            // Uses this class's loader so the bundle can be unparcelled on this side.
            raw = data.readBundle(OemCluster.class.getClassLoader());
        }
    }

    /**
     * Tears down the silent attempt and registers again with a new clusterId, restoring the
     * doubled timeout after release has reset it.
     */
    private final Runnable retryAdmission = new Runnable() {
        @Override public void run() {
            if (closed || cid.isEmpty() || service == null) return;
            int next = Math.min(admissionTimeoutMs * 2, MAX_ADMISSION_TIMEOUT_MS);
            Log.i("WeltCluster", "No admission reply for " + clusterId + ", registering again");
            release();
            admissionTimeoutMs = next;
            activate();
        }
    };

    /**
     * Addition or change of the target display triggers a check within 300 ms; removal hides the
     * card and keeps checking every 4 s.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int id) {
            if (id == METER_DISPLAY && admitted) scheduleWindowCheck(300);
        }
        @Override public void onDisplayRemoved(int id) {
            if (id != METER_DISPLAY || !admitted) return;
            dismiss();
            error = "Дисплей приборки отключён";
            scheduleWindowCheck(DISPLAY_CHECK_MS);
        }
        @Override public void onDisplayChanged(int id) {
            if (id == METER_DISPLAY && admitted) scheduleWindowCheck(300);
        }
    };

    /**
     * A pill-shaped track whose accent part covers the given fraction of the width.
     */
    private static final class DialProgress extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float fraction;

        DialProgress(Context context) {
            super(context);
        }

        void setFraction(float value) {
            // An unchanged value skips the redraw.
            if (value == fraction) return;
            fraction = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A radius of half the height gives fully rounded ends; the 5 px bar gets 2.5.
            float radius = getHeight() / 2f;
            paint.setColor(Color.rgb(70, 100, 102));
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
            if (fraction > 0f) {
                paint.setColor(ACCENT);
                canvas.drawRoundRect(0, 0, getWidth() * fraction, getHeight(), radius, radius, paint);
            }
        }
    }

    /**
     * Paints the dial background shape beneath its child views; setWillNotDraw(false) is needed,
     * or the FrameLayout would skip onDraw.
     */
    private static final class DialFace extends FrameLayout {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path contour = new Path();
        private boolean round;

        DialFace(Context context, boolean startRound) {
            super(context);
            setWillNotDraw(false);
            // A diagonal gradient across the 400x400 dial.
            fill.setShader(new LinearGradient(0, 0, WINDOW_WIDTH, WINDOW_WIDTH,
                    Color.rgb(26, 60, 62), Color.rgb(15, 32, 36), Shader.TileMode.CLAMP));
            rim.setColor(Color.rgb(75, 120, 117));
            rim.setStyle(Paint.Style.STROKE);
            rim.setStrokeWidth(2f);
            setRound(startRound);
        }

        void setRound(boolean value) {
            // The contour starts empty, so the constructor always builds it even though round
            // starts false.
            if (round == value && !contour.isEmpty()) return;
            round = value;
            contour.reset();
            contour.moveTo(200, 0);
            // Round draws eight cubic curves around a circle of radius 200 centred at (200,200);
            // otherwise a square with corner curves about 30 px deep.
            if (round) {
                contour.cubicTo(255, 0, 305, 22, 341, 58);
                contour.cubicTo(378, 95, 400, 145, 400, 200);
                contour.cubicTo(400, 255, 378, 305, 341, 341);
                contour.cubicTo(305, 378, 255, 400, 200, 400);
                contour.cubicTo(145, 400, 95, 378, 58, 341);
                contour.cubicTo(22, 305, 0, 255, 0, 200);
                contour.cubicTo(0, 145, 22, 95, 58, 58);
                contour.cubicTo(95, 22, 145, 0, 200, 0);
            } else {
                contour.cubicTo(314, 0, 340, 0, 370, 30);
                contour.cubicTo(400, 60, 400, 145, 400, 200);
                contour.cubicTo(400, 255, 400, 340, 370, 370);
                contour.cubicTo(345, 394, 296, 400, 200, 400);
                contour.cubicTo(104, 400, 54, 394, 30, 370);
                contour.cubicTo(0, 340, 0, 255, 0, 200);
                contour.cubicTo(0, 145, 0, 60, 30, 30);
                contour.cubicTo(60, 0, 86, 0, 200, 0);
            }
            contour.close();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The contour is painted over the default background, and child views are drawn on top
            // of it afterwards.
            super.onDraw(canvas);
            canvas.drawPath(contour, fill);
            canvas.drawPath(contour, rim);
        }
    }
}
