/*
 * Stand-in for the car's steering-wheel key service (Service.Input, IInputManager): it keeps the
 * listeners the app registers and delivers each wheel key to them.
 */
package car;

import android.os.IBinder;
import android.os.Parcel;
import android.view.KeyEvent;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

final class WheelKeys extends VendorService {
    private final List<IBinder> listeners = new ArrayList<>();

    WheelKeys(Object car, PrintStream out) { super(car, out, "com.yftech.inputmanager.IInputManager"); }

    @Override boolean answer(int code, Parcel data, Parcel reply) {
        if (code != 1 && code != 2) return false;
        IBinder listener = data.readStrongBinder();
        data.readInt();
        if (code == 1) listeners.add(listener); else listeners.remove(listener);
        reply.writeInt(1);
        return true;
    }

    void press(int keyCode) {
        List<IBinder> told;
        synchronized (car) { told = new ArrayList<>(listeners); }
        Parcel body = Parcel.obtain();
        body.writeInt(1);
        new KeyEvent(KeyEvent.ACTION_UP, keyCode).writeToParcel(body, 0);
        int reached = 0;
        for (IBinder listener : told) if (notify(listener, "com.yftech.inputmanager.IInputListener", 1, body)) reached++;
        body.recycle();
        say("wheel: key " + keyCode + " sent to " + reached + " listener(s)");
    }
}
