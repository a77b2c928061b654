/*
 * Stand-in for the car's Bluetooth phone link (com.yftech.btservice.Bluetooth, IBtManager) and the
 * phone on it: adapter power, link state, the phone's name and address, a phone that plays its own
 * short list of tracks on the app's clock, the key actions, the call list and the listeners told of
 * call changes. Avrcp is the nFore AVRCP service, which only pauses the phone.
 */
package car;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

final class Phone extends VendorService {
    private static final String[][] TRACKS = {
        {"Утренняя трасса", "Ансамбль «Вектор»", "Поездка", "185000"},
        {"Северный ветер", "Ансамбль «Вектор»", "Поездка", "201000"},
        {"Огни города", "Квартет «Пульс»", "Ночь", "174000"},
    };
    private static final String ADDRESS = "00:1A:7D:DA:71:13";
    private final SourceSwitch route;
    private final List<IBinder> listeners = new ArrayList<>();
    private boolean power = true, linked, playing, calling;
    private int track;
    private long position, since;

    Phone(Object car, PrintStream out, SourceSwitch route) {
        super(car, out, "com.yftech.btmanager.IBtManager");
        this.route = route;
    }

    @Override boolean answer(int code, Parcel data, Parcel reply) {
        if (code == 1 || code == 2) {
            IBinder listener = data.readStrongBinder();
            data.readInt();
            if (code == 1) listeners.add(listener); else listeners.remove(listener);
            reply.writeInt(1);
        } else if (code == 7) {
            int what = data.readInt();
            reply.writeInt(what == 1 ? (power ? 12 : 10) : (what == 49 || what == 65) && power && linked ? 2 : 0);
        } else if (code == 8) {
            data.readInt();
            power = data.readInt() != 0;
            if (!power) playing = false;
            say("phone link: Bluetooth power " + (power ? "on" : "off"));
            reply.writeInt(1);
        } else if (code == 9) reply.writeString(data.readInt() == 49 && up() ? ADDRESS : "");
        else if (code == 12) reply.writeString(ADDRESS.equals(data.readString()) ? "Телефон водителя" : "");
        else if (code == 11) {
            int key = data.readInt();
            data.readString();
            boolean accepted = up() && (key == 134 || key == 133 || key == 136 || key == 137);
            if (accepted) key(key, "the app");
            reply.writeInt(accepted ? 1 : 0);
        } else if (code == 16) {
            if (!up()) reply.writeInt(0);
            else {
                reply.writeInt(1);
                metadata().writeToParcel(reply, 0);
            }
        } else if (code == 17) reply.writeTypedArray(calls(), 0);
        else return false;
        return true;
    }

    private boolean up() { return power && linked; }

    /** A key from the app (134 play, 133 pause, 136 next, 137 previous) or from the phone itself. */
    void key(int key, String from) {
        synchronized (car) {
            if (!up()) {
                say("phone: not linked");
                return;
            }
            long now = SystemClock.elapsedRealtime();
            position = position();
            since = now;
            if (key == 134) {
                playing = true;
                if (from.equals("the app")) route.set("BTAUDIO", "com.yftech.bt");
            } else if (key == 133) playing = false;
            else if (key == 136 || key == 137) {
                track = (track + (key == 136 ? 1 : TRACKS.length - 1)) % TRACKS.length;
                position = 0;
            }
            say("phone: " + (key == 134 ? "play" : key == 133 ? "pause" : key == 136 ? "next" : "previous")
                    + " from " + from + ", " + TRACKS[track][0] + (playing ? " playing" : " paused"));
        }
    }

    void link(boolean on) {
        synchronized (car) {
            linked = on;
            if (!on) playing = false;
        }
        say("phone: " + (on ? "linked" : "unlinked"));
    }

    /** The track's position, moving while it plays; at its end the phone goes on to the next. */
    private long position() {
        if (!playing) return position;
        long at = position + SystemClock.elapsedRealtime() - since;
        long length = Long.parseLong(TRACKS[track][3]);
        while (at >= length) {
            at -= length;
            track = (track + 1) % TRACKS.length;
            length = Long.parseLong(TRACKS[track][3]);
        }
        return at;
    }

    private Bundle metadata() {
        long at = position();
        position = at;
        since = SystemClock.elapsedRealtime();
        Bundle info = new Bundle();
        info.putInt("playState", playing ? 1 : 2);
        info.putString("title", TRACKS[track][0]);
        info.putString("artist", TRACKS[track][1]);
        info.putString("album", TRACKS[track][2]);
        info.putLong("curPostionTime", at);
        info.putLong("totalTime", Long.parseLong(TRACKS[track][3]));
        return info;
    }

    private Bundle[] calls() {
        if (!calling) return new Bundle[0];
        Bundle call = new Bundle();
        call.putInt("CallState", 0);
        return new Bundle[]{call};
    }

    /** A call starts or ends on the phone: the route goes to BTPHONE and back, listeners are told. */
    void call(boolean active) {
        List<IBinder> told;
        synchronized (car) {
            if (!up()) {
                say("phone: not linked");
                return;
            }
            calling = active;
            route.call(active);
            told = new ArrayList<>(listeners);
        }
        say("phone: call " + (active ? "started" : "ended") + ", " + told.size() + " listener(s) told");
        Bundle state = new Bundle();
        state.putInt("CallState", active ? 0 : 7);
        Parcel body = Parcel.obtain();
        body.writeInt(1);
        state.writeToParcel(body, 0);
        for (IBinder listener : told) notify(listener, "com.yftech.btmanager.IBtListener", 5, body);
        body.recycle();
    }

    /** The nFore AVRCP service: code 13 pauses the phone. */
    final class Avrcp extends VendorService {
        Avrcp() { super(Phone.this.car, Phone.this.out, "com.nforetek.bt.aidl.INfCommandAvrcp"); }

        @Override boolean answer(int code, Parcel data, Parcel reply) {
            if (code != 13) return false;
            boolean accepted = up() && playing;
            if (accepted) key(133, "AVRCP");
            reply.writeInt(accepted ? 1 : 0);
            return true;
        }
    }
}
