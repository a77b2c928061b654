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
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.minetor.music.MainActivity;
import com.minetor.music.PlaybackService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public final class HeadUnit {
    /** The page's commands (NOTES, "The page"); any other first word is an unknown line. */
    private static final Set<String> COMMANDS = new HashSet<>(Arrays.asList("source", "play", "pause",
            "toggle", "next", "previous", "seek", "scanUsb", "selectTrack", "shuffle", "repeat", "tune",
            "seekRadio", "presetSave", "presetLoad", "setRadioFavoritesOnly", "scanRadio", "stopRadioScan",
            "openBluetooth", "openStockRadio", "refresh"));

    public final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;
    private ServiceController<PlaybackService> service;
    private ActivityController<MainActivity> activity;
    private int startId;

    public HeadUnit(PrintStream out) { this.out = out; }

    /** Launches the app as the car's launcher does and prints the page's URL. */
    public void launch() {
        service = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.get().onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        pass(0);
        // The page finishing its load, which no JavaScript engine does here.
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        WebView view = (WebView) content.getChildAt(0);
        shadowOf(view).getWebViewClient().onPageFinished(view, webView().getLastLoadedUrl());
        pass(0);
        out.println("page " + webView().getLastLoadedUrl());
    }

    /** Closes the app: the activity and the service are destroyed, the preferences stay. */
    public void close() {
        activity.pause().stop().destroy();
        service.destroy();
        pass(0);
    }

    public PlaybackService service() { return service.get(); }
    public MainActivity activity() { return activity.get(); }

    public ShadowWebView webView() {
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0));
    }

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
        if (word.equals("quit")) return false;
        if (word.equals("wait")) pass((long) (Double.parseDouble(rest) * 1000));
        else if (word.equals("restart")) { close(); launch(); }
        else if (COMMANDS.contains(word)) {
            ((MainActivity.Bridge) webView().getJavascriptInterface("WeltNative"))
                    .command(word, rest.isEmpty() ? "{}" : rest);
            pass(0);
        } else {
            out.println("unknown line: " + text);
            return true;
        }
        out.println(state());
        return true;
    }

    /**
     * Lets ms of the app's time pass in small steps; in each the other threads get a moment of
     * real time, the main looper runs what is due and recorded startService intents reach
     * PlaybackService.onStartCommand.
     */
    public void pass(long ms) {
        long left = ms;
        do {
            long step = Math.min(left, 100);
            for (int round = 0; round < 3; round++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
                    try { shadowOf(looper).idle(); } catch (RuntimeException quitting) { }
                }
                try { Thread.sleep(3); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                shadowOf(Looper.getMainLooper()).idle();
                Intent started;
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    if (PlaybackService.class.getName().equals(started.getComponent().getClassName()))
                        service.get().onStartCommand(started, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
            left -= step;
        } while (left > 0);
    }

    /** The start: launches the app, then runs the typed lines of standard input. */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Console {
        @Test public void run() throws Exception {
            HeadUnit car = new HeadUnit(System.out);
            car.launch();
            System.out.println(car.state());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && car.line(line)) { }
            car.close();
        }

    }
}
