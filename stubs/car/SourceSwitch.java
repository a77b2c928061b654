/*
 * Stand-in for the car's audio-route switch (yf.sourceswitch, ISourceManager): it holds the current
 * route and the package that owns it. A radio claim makes it RADIO, a release makes it idle, the
 * phone's playback BTAUDIO, and a call BTPHONE until it ends, when the route before it comes back.
 */
package car;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.io.PrintStream;

final class SourceSwitch extends VendorService {
    private final String app;
    private String route = "", owner = "";
    private String beforeCall, ownerBeforeCall;

    SourceSwitch(Object car, PrintStream out, String app) {
        super(car, out, "com.yftech.mainmanager.ISourceManager");
        this.app = app;
    }

    @Override boolean answer(int code, Parcel data, Parcel reply) {
        if (code == 5) reply.writeString(route);
        else if (code == 17) reply.writeString(owner);
        else if (code == 2 || code == 3) {
            int source = data.readInt();
            data.readInt();
            data.readInt();
            Bundle extras = data.readBundle(getClass().getClassLoader());
            boolean granted = source == 3 && (code == 3 || beforeCall == null);
            if (granted && code == 2) set("RADIO", packageOf(Binder.getCallingUid()));
            else if (granted && "RADIO".equals(beforeCall != null ? beforeCall : route)) set("", "");
            reply.writeInt(granted ? 1 : 0);
        } else return false;
        return true;
    }

    private String packageOf(int uid) {
        String[] names = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().getPackagesForUid(uid);
        return names != null && names.length > 0 ? names[0] : app;
    }

    String route() { return route; }

    void set(String next, String by) {
        if (beforeCall != null) {
            beforeCall = next;
            ownerBeforeCall = by;
            return;
        }
        if (next.equals(route) && by.equals(owner)) return;
        route = next;
        owner = by;
        say("route: " + (next.isEmpty() ? "idle" : next + " for " + by));
    }

    void call(boolean active) {
        if (active && beforeCall == null) {
            beforeCall = route;
            ownerBeforeCall = owner;
            route = "BTPHONE";
            owner = "com.yftech.bt";
            say("route: BTPHONE for the call");
        } else if (!active && beforeCall != null) {
            route = beforeCall;
            owner = ownerBeforeCall;
            beforeCall = null;
            say("route: " + (route.isEmpty() ? "idle" : route) + " again after the call");
        }
    }
}
