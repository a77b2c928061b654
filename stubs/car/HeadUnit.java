/*
 * Stand-in for the car's head unit: the Android host's part that the app does not hold itself. It is
 * not the car's software, only what Robolectric lacks to run the app as the car's launcher does: it
 * creates PlaybackService, answers the app's bindService with it, hands startService intents to
 * onStartCommand, starts MainActivity and lets its page finish loading. Then each typed line goes
 * through the page's bridge (WeltNative.command) or moves the clock, and the state the service last
 * pushed to the page is printed on one line.
 */
package car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.minetor.music.MainActivity;
import com.minetor.music.MediaButtonReceiver;
import com.minetor.music.PlaybackService;
import com.minetor.music.VoiceMediaControlService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class HeadUnit {
    /** The page's commands (NOTES, "The page"); any other first word is an unknown line. */
    private static final Set<String> COMMANDS = new HashSet<>(Arrays.asList("source", "play", "pause",
            "toggle", "next", "previous", "seek", "scanUsb", "selectTrack", "shuffle", "repeat", "tune",
            "seekRadio", "presetSave", "presetLoad", "setRadioFavoritesOnly", "scanRadio", "stopRadioScan",
            "openBluetooth", "openStockRadio", "refresh"));

    /** The uid of another app on the car, the caller of the voice line. */
    private static final int OTHER_APP = 10099;

    public final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;
    private ServiceController<PlaybackService> service;
    private ActivityController<MainActivity> activity;
    private int startId;
    private ShadowActivity.PermissionsRequest answered;

    private final SourceSwitch route;
    private final Tuner tuner;
    private final Phone phone;
    private final WheelKeys wheel;
    private final Multidisplay multidisplay;
    /** Windows on the cluster display that its window manager has made visible. */
    private final Set<ViewRootImpl> clusterWindows = new HashSet<>();
    private ServiceController<VoiceMediaControlService> voice;

    public HeadUnit(PrintStream out) { this(out, false); }

    /** Installs the car's vendor services; stockRadio installs the stock radio app (com.ivi.radio) too. */
    public HeadUnit(PrintStream out, boolean stockRadio) {
        this.out = out;
        route = new SourceSwitch(this, out, app.getPackageName());
        tuner = new Tuner(this, out);
        phone = new Phone(this, out, route);
        wheel = new WheelKeys(this, out);
        route.publishAs("yf.sourceswitch");
        tuner.publishAs("com.yftech.RadioService");
        phone.publishAs("com.yftech.btservice.Bluetooth");
        wheel.publishAs("Service.Input");
        multidisplay = new Multidisplay(this, out);
        bindable(new Intent("com.wm.multidisplay.server.MultiDisplayService").setClassName("com.wm.multidisplay",
                "com.wm.multidisplay.server.MultiDisplayService"), multidisplay);
        out.println("cluster display " + ShadowDisplayManager.addDisplay("w400dp-h480dp") + " on");
        bindable(new Intent("com.nforetek.bt.service.NfServiceAvrcp").setClassName("com.nforetek.bt",
                "com.nforetek.bt.service.NfServiceAvrcp"), phone.new Avrcp());
        if (stockRadio) {
            StockRadio radio = new StockRadio(this, out, tuner, route);
            ComponentName service = new ComponentName(StockRadio.PACKAGE, "com.ivi.radio.service.PlayService");
            ComponentName screen = new ComponentName(StockRadio.PACKAGE, "com.ivi.radio.RadioActivity");
            ShadowPackageManager packages = shadowOf(app.getPackageManager());
            packages.addServiceIfNotPresent(service);
            packages.addActivityIfNotPresent(screen);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(screen, launcher);
            bindable(new Intent("com.minetor.music.bind.radio.WIDGET").setComponent(service), radio.widget);
            bindable(new Intent("com.minetor.music.bind.radio.VOICE").setComponent(service), radio.voice);
            out.println("stock radio app installed");
        }
    }

    /** Launches the app as the car's launcher does and prints the page's URL. */
    public void launch() {
        MediaFramework.install();
        service = Robolectric.buildService(PlaybackService.class).create();
        // PlaybackService.onBind runs once, with an empty Intent, and each bindService from the
        // app gets that same binder. Android would instead pass the intent the app bound with to
        // onBind.
        bindable(new Intent(app, PlaybackService.class), service.get().onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        pass(0);
        // The page finishing its load, which no JavaScript engine does here.
        webView().getWebViewClient().onPageFinished(page(), webView().getLastLoadedUrl());
        pass(0);
        out.println("page " + webView().getLastLoadedUrl());
    }

    /** Answers bindService for this intent (its action and component) with binder. */
    private void bindable(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Closes the app: the activity and the service are destroyed, the preferences stay. */
    public void close() {
        if (voice != null) voice.destroy();
        voice = null;
        activity.pause().stop().destroy();
        service.destroy();
        pass(0);
    }

    public PlaybackService service() { return service.get(); }
    public Multidisplay multidisplay() { return multidisplay; }
    public MainActivity activity() { return activity.get(); }

    private WebView page() {
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    public ShadowWebView webView() { return shadowOf(page()); }

    /** The JSON the service last pushed through window.WeltApp.update(...), or "" before any. */
    public String state() {
        String script = webView().getLastEvaluatedJavascript();
        int start = script == null ? -1 : script.indexOf("update(");
        return start < 0 ? "" : script.substring(start + 7, script.lastIndexOf(");"));
    }

    /** Runs one typed line; false once the run is to end. */
    public boolean line(String line) {
        String text = line.trim();
        if (text.isEmpty()) return true;
        String[] parts = text.split("\\s+", 2);
        String word = parts[0], rest = parts.length > 1 ? parts[1] : "";
        try {
            if (word.equals("quit")) return false;
            if (!car(word, rest)) {
                out.println("unknown line: " + text);
                return true;
            }
        } catch (RuntimeException wrong) {
            out.println("cannot run " + text + ": " + wrong);
            return true;
        }
        out.println(state());
        return true;
    }

    /** Does what one line asks of the car; false for a line it does not know. */
    private boolean car(String word, String rest) {
        if (word.equals("wait")) pass((long) (Double.parseDouble(rest) * 1000));
        else if (word.equals("restart")) { close(); launch(); }
        else if (COMMANDS.contains(word)) {
            ((MainActivity.Bridge) webView().getJavascriptInterface("WeltNative"))
                    .command(word, rest.isEmpty() ? "{}" : rest);
            pass(0);
        } else if (word.equals("grant") || word.equals("deny")) answerPermission(word.equals("grant"));
        else if (word.equals("key")) {
            int code = Integer.parseInt(rest);
            // Both events go straight to the activity and not through the system's key routing.
            // Using & rather than && means the up event is dispatched even when the down event was
            // not taken.
            boolean taken = activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))
                    & activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            pass(0);
            out.println("key " + code + (taken ? " taken by the app" : " passed on"));
        } else if (word.equals("button")) {
            int code = Integer.parseInt(rest);
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // The broadcast is addressed directly to the app's MediaButtonReceiver, so the
                // system does not pick which app gets the media button.
                app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .setComponent(new ComponentName(app, MediaButtonReceiver.class))
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
            }
            pass(0);
            out.println("media button " + code + " broadcast");
        } else if (word.equals("session")) session(rest);
        else if (word.equals("notify")) {
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(1);
            int index = Arrays.asList("previous", "toggle", "next").indexOf(rest);
            if (index < 0) throw new IllegalArgumentException("notify previous|toggle|next");
            try { shown.actions[index].actionIntent.send(); }
            catch (PendingIntent.CanceledException e) { throw new IllegalStateException(e); }
            pass(0);
            out.println("notification action " + shown.actions[index].title + " tapped");
        } else if (word.equals("focus")) {
            int change = rest.equals("gain") ? AudioManager.AUDIOFOCUS_GAIN
                    : rest.equals("transient") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    : rest.equals("duck") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    : rest.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : 0;
            ShadowAudioManager.AudioFocusRequest request =
                    shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
            if (change == 0) throw new IllegalArgumentException("focus gain|transient|duck|loss");
            if (request == null) out.println("the app has asked for no audio focus");
            else {
                // The app's focus listener is called directly with the typed change on this
                // thread. No system focus stack decides who holds focus.
                request.listener.onAudioFocusChange(change);
                pass(0);
                out.println("audio focus " + rest + " given to the app");
            }
        } else if (word.equals("eject") || word.equals("mount")) {
            app.sendBroadcast(new Intent(word.equals("eject") ? Intent.ACTION_MEDIA_EJECT : Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file:///storage/usb")));
            pass(0);
            out.println("storage " + (word.equals("eject") ? "ejected" : "mounted"));
        } else if (word.equals("phone")) {
            if (rest.equals("link") || rest.equals("unlink")) phone.link(rest.equals("link"));
            else {
                int key = Arrays.asList("play", "pause", "next").indexOf(rest);
                if (key < 0) throw new IllegalArgumentException("phone link|unlink|play|pause|next");
                phone.key(new int[]{134, 133, 136}[key], "the phone");
            }
            pass(0);
        } else if (word.equals("call")) {
            if (!rest.equals("start") && !rest.equals("end")) throw new IllegalArgumentException("call start|end");
            phone.call(rest.equals("start"));
            pass(1000);
        } else if (word.equals("wheel")) {
            wheel.press(Integer.parseInt(rest));
            pass(0);
        } else if (word.equals("air")) {
            tuner.air(Arrays.stream(rest.split("\\s+")).mapToInt(Integer::parseInt).toArray());
        } else if (word.equals("voice")) voice(rest.split("\\s+"));
        else if (word.equals("back")) {
            activity.get().onBackPressed();
            ValueCallback<String> page = webView().getLastEvaluatedJavascriptCallback();
            // Nothing runs the page's JavaScript here, so the typed word is the page's answer to
            // the back request: "back true" answers "true" and anything else answers "false".
            if (page != null) page.onReceiveValue(rest.equals("true") ? "true" : "false");
            pass(0);
            out.println(activity.get().isFinishing() ? "back: the activity finished" : "back: the activity stays");
        } else return false;
        return true;
    }

    /**
     * A call on VoiceMediaControlService's endpoint from another app, not the signed
     * com.minetor.wake client: code, then the int target (2, 4, 6) or the long request id (3, 5).
     */
    private void voice(String[] words) {
        int code = Integer.parseInt(words[0]);
        if (voice == null) voice = Robolectric.buildService(VoiceMediaControlService.class).create();
        // As at launch, the endpoint comes from onBind with an empty Intent, not from a real bind.
        IBinder endpoint = voice.get().onBind(new Intent());
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken("com.minetor.music.voice.MediaControl");
        if (words.length > 1 && (code == 3 || code == 5)) data.writeLong(Long.parseLong(words[1]));
        else if (words.length > 1) data.writeInt(Integer.parseInt(words[1]));
        // The Binder calling uid is set by hand for this one transaction. The finally block
        // restores it so that later calls on this thread count as the app's own.
        ShadowBinder.setCallingUid(OTHER_APP);
        try {
            if (!endpoint.transact(code, data, reply, 0)) out.println("voice: declined");
            else {
                reply.readException();
                out.println("voice: " + reply.readString());
            }
        } catch (RemoteException | RuntimeException refused) {
            out.println("voice: refused, " + refused.getMessage());
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
            reply.recycle();
            data.recycle();
        }
        pass(0);
    }

    /** Answers the pending READ_EXTERNAL_STORAGE request as the system's dialog would. */
    private void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        if (request == null || request == answered) {
            out.println("no permission request is pending");
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (granted) shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            else shadowOf(app).denyPermissions(request.requestedPermissions[i]);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pass(0);
        out.println("permission " + (granted ? "granted" : "denied"));
    }

    /**
     * Another app's controller using the media session's transport controls: the system's media
     * session service, which Robolectric lacks, hands each to the session's callback binder.
     */
    private void session(String rest) {
        MediaSession session = ReflectionHelpers.getField(service.get(), "session");
        Object system = ReflectionHelpers.getField(session, "mCbStub");
        String[] words = rest.split("\\s+");
        // The controller's package, pid 0 and uid 10099 are fixed values handed to the session's
        // callback binder. No real caller stands behind them.
        ClassParameter<?>[] caller = {ClassParameter.from(String.class, "com.example.controller"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 10099)};
        if (words[0].equals("seek")) {
            ClassParameter<?>[] seek = Arrays.copyOf(caller, 4);
            seek[3] = ClassParameter.from(long.class, Long.parseLong(words[1]));
            ReflectionHelpers.callInstanceMethod(system, "onSeekTo", seek);
        } else if (Arrays.asList("play", "pause", "next", "previous").contains(words[0])) {
            ReflectionHelpers.callInstanceMethod(system, "on" + Character.toUpperCase(words[0].charAt(0))
                    + words[0].substring(1), caller);
        } else throw new IllegalArgumentException("session play|pause|next|previous|seek <ms>");
        pass(0);
        out.println("media session " + rest);
    }

    /**
     * Lets ms of the app's time pass in small steps; in each the other threads run what they were
     * given, the main looper runs what is due and recorded startService intents reach
     * PlaybackService.onStartCommand.
     */
    public void pass(long ms) {
        long left = ms;
        do {
            long step = Math.min(left, 100);
            for (int round = 0; round < 3; round++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // The main looper and loopers of dead threads are skipped here. An idle on a
                    // looper that is quitting throws, and that is ignored.
                    if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
                    try { shadowOf(looper).idle(); } catch (RuntimeException quitting) { }
                }
                try {
                    // PlaybackService's own worker (scans, metadata) finishes what it was given.
                    ((ExecutorService) ReflectionHelpers.getField(service.get(), "io")).submit(() -> { }).get();
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception shutDown) { }
                shadowOf(Looper.getMainLooper()).idle();
                Intent started;
                // Opened screens are only printed and dropped, and none of them is started. A head
                // unit would bring the screen up.
                while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                    out.println("screen opened: " + (started.getComponent() != null
                            ? started.getComponent().flattenToShortString() : started.getAction()));
                }
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    // Only PlaybackService's intents reach onStartCommand, with flags 0 and
                    // startId counting 1, 2, 3 across the run. Intents for any other service are
                    // dropped.
                    if (PlaybackService.class.getName().equals(started.getComponent().getClassName()))
                        service.get().onStartCommand(started, 0, ++startId);
                }
            }
            showClusterWindows();
            // The clock moves at most 100 ms per step, so "wait 0.25" gives steps of 100, 100 and
            // 50. pass(0) still makes one step of 0.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
            left -= step;
        } while (left > 0);
    }

    /**
     * The cluster display's window manager: a window added there becomes visible, so it draws its
     * frames; the card's texts are printed when it is shown, and its removal is told.
     */
    private void showClusterWindows() {
        List<ViewRootImpl> roots = new ArrayList<>(ReflectionHelpers.<List<ViewRootImpl>>getField(
                WindowManagerGlobal.getInstance(), "mRoots"));
        for (ViewRootImpl root : roots) {
            View view = root.getView();
            if (view == null || view.getDisplay() == null || view.getDisplay().getDisplayId() != 1
                    || !clusterWindows.add(root)) continue;
            // Each cluster root is made visible by hand, only the first time it is seen. Roots
            // that leave mRoots are then dropped from clusterWindows.
            root.dispatchAppVisibility(true);
            List<String> texts = new ArrayList<>();
            texts(view, texts);
            out.println("cluster card shown: " + String.join(" | ", texts));
        }
        if (clusterWindows.retainAll(roots)) out.println("cluster card removed");
    }

    private static void texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
    }

    /** The start: launches the app, then runs the typed lines of standard input. */
    public static void main(String[] args) {
        if (Arrays.asList(args).contains("--stock-radio")) System.setProperty("car.stockRadio", "true");
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Console {
        @Test public void run() throws Exception {
            HeadUnit car = new HeadUnit(System.out, Boolean.getBoolean("car.stockRadio"));
            car.launch();
            System.out.println(car.state());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && car.line(line)) { }
            car.close();
        }

    }
}
