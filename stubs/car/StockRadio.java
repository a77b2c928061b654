/*
 * Stand-in for the car's stock radio app (com.ivi.radio): its PlayService answers the two bindings
 * the app makes, the widget controller and the voice tuning, and plays through the same tuner and
 * audio route as the car's own radio.
 */
package car;

import android.os.Parcel;

import java.io.PrintStream;

import org.json.JSONObject;

final class StockRadio {
    static final String PACKAGE = "com.ivi.radio";
    final Widget widget;
    final Voice voice;
    private final Tuner tuner;
    private final SourceSwitch route;
    private boolean playing;

    StockRadio(Object car, PrintStream out, Tuner tuner, SourceSwitch route) {
        this.tuner = tuner;
        this.route = route;
        widget = new Widget(car, out);
        voice = new Voice(car, out);
    }

    private void play(boolean on, PrintStream out) {
        playing = on;
        if (on) {
            route.set("RADIO", PACKAGE);
            tuner.set(Tuner.BAND, 0);
            tuner.set(Tuner.ENABLE, 1);
            tuner.set(Tuner.MUTE, 0);
        } else {
            tuner.set(Tuner.MUTE, 1);
            if ("RADIO".equals(route.route())) route.set("", "");
        }
        out.println("stock radio: " + (on ? "playing " + Tuner.mhz(tuner.get(Tuner.FREQUENCY)) : "paused"));
    }

    private static void station(Parcel reply, int tenKhz) {
        reply.writeInt(1);
        reply.writeString("FM " + Tuner.mhz(tenKhz));
        reply.writeLong(0);
        reply.writeString("");
        reply.writeString("");
        reply.writeInt(tenKhz);
        reply.writeInt(0);
    }

    /** com.ivi.radio.widgetaidl.IPlayerController. */
    final class Widget extends VendorService {
        Widget(Object car, PrintStream out) { super(car, out, "com.ivi.radio.widgetaidl.IPlayerController"); }

        @Override boolean answer(int code, Parcel data, Parcel reply) {
            tuner.settle();
            if (code == 1 || code == 2) play(code == 1, out);
            else if (code == 3 || code == 4) {
                tuner.set(Tuner.FREQUENCY, tuner.neighbour(code == 4 ? 1 : -1));
                say("stock radio: stepped " + (code == 4 ? "up" : "down"));
            } else if (code == 5) station(reply, tuner.get(Tuner.FREQUENCY));
            else if (code == 6 || code == 7) station(reply, tuner.neighbour(code == 7 ? 1 : -1));
            else if (code == 11) reply.writeInt(playing && "RADIO".equals(route.route()) ? 1 : 0);
            else return false;
            return true;
        }
    }

    /** com.ivi.radio.IRadioControl: code 2 tunes to {"code":"101.5"} and plays. */
    final class Voice extends VendorService {
        Voice(Object car, PrintStream out) { super(car, out, "com.ivi.radio.IRadioControl"); }

        @Override boolean answer(int code, Parcel data, Parcel reply) {
            if (code != 2) return false;
            String result;
            try {
                int tenKhz = (int) Math.round(Double.parseDouble(new JSONObject(data.readString()).getString("code")) * 100);
                result = tuner.set(Tuner.FREQUENCY, tenKhz) ? "{\"result\":\"ok\"}" : "{\"result\":\"fail\"}";
                if (!playing) play(true, out);
            } catch (Exception wrong) {
                result = "{\"result\":\"fail\"}";
            }
            reply.writeString(result);
            return true;
        }
    }
}
