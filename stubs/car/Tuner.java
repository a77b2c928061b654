/*
 * Stand-in for the car's FM tuner (com.yftech.RadioService, ILocalRadio): band, frequency in 10 kHz,
 * mute, enable and the running action. It receives a set of stations on air; a seek moves to the
 * next one it receives after a moment, and an auto-search lists them all after running a while, both
 * on the app's clock, then it goes idle.
 */
package car;

import android.os.Parcel;
import android.os.SystemClock;

import java.io.PrintStream;
import java.util.Locale;
import java.util.TreeSet;

final class Tuner extends VendorService {
    static final int BAND = 3, FREQUENCY = 16, MUTE = 23, ENABLE = 24;
    private static final long SEEK_MS = 600, SEARCH_MS = 3000;

    private final TreeSet<Integer> air = new TreeSet<>();
    private final TreeSet<Integer> found = new TreeSet<>();
    private int band = 0, frequency = 8750, mute = 1, enable = 0, action = 0;
    private long actionSince;

    Tuner(Object car, PrintStream out) {
        super(car, out, "com.yftech.radiomanager.ILocalRadio");
        air(new int[]{88300, 95500, 101700, 104900});
    }

    /** The stations it receives, in kHz. */
    void air(int[] khz) {
        synchronized (car) {
            air.clear();
            for (int station : khz) air.add(station / 10);
        }
        say("tuner: on air " + air.size() + " stations");
    }

    @Override boolean answer(int code, Parcel data, Parcel reply) {
        settle();
        if (code == 4) reply.writeInt(get(data.readInt()));
        else if (code == 3) reply.writeInt(set(data.readInt(), data.readInt()) ? 1 : 0);
        else if (code == 5) reply.writeInt(action(data.readInt()) ? 1 : 0);
        else if (code == 7) reply.writeInt(action);
        else if (code == 11) {
            data.readInt();
            reply.writeInt(found.size());
            for (int station : found) {
                reply.writeInt(1);
                reply.writeInt(0);
                reply.writeInt(station);
                reply.writeInt(0);
                reply.writeInt(0);
                reply.writeString("FM " + mhz(station));
            }
        } else return false;
        return true;
    }

    int get(int key) {
        return key == BAND ? band : key == FREQUENCY ? frequency : key == MUTE ? mute : key == ENABLE ? enable : 0;
    }

    boolean set(int key, int value) {
        if (key == BAND) band = value;
        else if (key == FREQUENCY && value >= 8750 && value <= 10800) frequency = value;
        else if (key == MUTE) mute = value;
        else if (key == ENABLE) enable = value;
        else return false;
        say("tuner: " + (key == BAND ? "band " + value : key == FREQUENCY ? "frequency " + mhz(frequency)
                : key == MUTE ? (value != 0 ? "muted" : "sound on") : (value != 0 ? "enabled" : "disabled")));
        return true;
    }

    /** 1 starts the auto-search, 0 stops it, 4 and 5 seek up and down, 12 stops a seek. */
    boolean action(int requested) {
        if ((requested == 1 || requested == 4 || requested == 5) && (action != 0 || band != 0)) return false;
        if (requested == 0 || requested == 12) {
            if (requested == 0 ? action != 1 : action != 4 && action != 5) return true;
            requested = 0;
        } else if (requested != 1 && requested != 4 && requested != 5) return false;
        action = requested;
        actionSince = SystemClock.elapsedRealtime();
        say("tuner: " + (requested == 1 ? "auto-search started" : requested == 4 ? "seeking up"
                : requested == 5 ? "seeking down" : "stopped"));
        return true;
    }

    /** Steps from frequency to the next station on air in direction, wrapping; the same if none. */
    int neighbour(int direction) {
        Integer next = direction > 0 ? air.higher(frequency) : air.lower(frequency);
        if (next == null && !air.isEmpty()) next = direction > 0 ? air.first() : air.last();
        return next == null ? frequency : next;
    }

    /** Finishes the running seek or search once its time has passed. */
    void settle() {
        long ran = SystemClock.elapsedRealtime() - actionSince;
        if ((action == 4 || action == 5) && ran >= SEEK_MS) {
            frequency = neighbour(action == 4 ? 1 : -1);
            action = 0;
            say("tuner: seek found " + mhz(frequency));
        } else if (action == 1 && ran >= SEARCH_MS) {
            found.clear();
            found.addAll(air);
            action = 0;
            say("tuner: auto-search found " + found.size() + " stations");
        }
    }

    static String mhz(int tenKhz) { return String.format(Locale.US, "%.1f MHz", tenKhz / 100.0); }
}
