/*
 * Stand-in for the car's Multidisplay service (com.wm.multidisplay, ICSAidlInterface), which admits
 * cards onto the instrument cluster: it keeps each registered channel's callback, answers
 * cluster_reg with cluster_reg_successful and apply/show with an authorization to show, records
 * the ScreenState a card reports and its destroy, and reports the display mode (0 lets cards show).
 */
package car;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public final class Multidisplay extends VendorService {
    private static final String CALLBACK = "com.wm.msdcomsdk.ICSCallbackAidlInterface";
    private final Map<String, IBinder> channels = new HashMap<>();
    private final Map<String, String> clusters = new HashMap<>();
    private int mode, replies;
    /** The answer to the next apply/show instead of show, such as "reject:nfd"; null shows. */
    private String refusal;

    Multidisplay(Object car, PrintStream out) { super(car, out, "com.wm.msdcomsdk.ICSAidlInterface"); }

    @Override boolean answer(int code, Parcel data, Parcel reply) {
        if (code == 1 || code == 2) {
            String cid = data.readString();
            IBinder callback = data.readStrongBinder();
            if (code == 1) channels.put(cid, callback); else channels.remove(cid);
            say("multidisplay: " + (code == 1 ? "registered " : "unregistered ") + cid);
        } else if (code == 5) reply.writeInt(mode);
        else if (code == 4) {
            data.readInt();
            data.readString();
            data.readInt();
            data.readInt();
            String cid = data.readString(), to = data.readString(), cmd = data.readString(), order = data.readString();
            data.readString();
            data.readLong();
            data.readInt();
            data.readInt();
            Bundle value = data.readBundle(getClass().getClassLoader());
            if (order.equals("cluster_reg")) {
                clusters.put(cid, to);
                send(cid, "", "cluster_reg_successful");
            } else if (order.equals("apply") && cmd.equals("show")) {
                send(cid, refusal == null ? "show" : refusal, "authorization");
                say("multidisplay: " + (refusal == null ? "show admitted for " : refusal + " for ") + cid);
                refusal = null;
            } else if (order.equals("apply") && cmd.equals("destroy")) say("multidisplay: ScreenState destroy for " + cid);
            else if (order.equals("to_server") && value != null && value.getString("ScreenState") != null)
                say("multidisplay: ScreenState " + value.getString("ScreenState") + " for " + cid);
            reply.writeInt(1);
        } else return false;
        return true;
    }

    /** A packet from the server to the channel's callback (code 3). */
    private void send(String cid, String cmd, String order) {
        IBinder callback = channels.get(cid);
        if (callback == null) return;
        Parcel body = Parcel.obtain();
        body.writeInt(1);
        body.writeInt(++replies);
        body.writeString(cid);
        body.writeString(clusters.get(cid));
        body.writeString(cmd);
        body.writeString(order);
        body.writeString("");
        body.writeLong(0);
        body.writeInt(1);
        body.writeInt(1);
        body.writeBundle(new Bundle());
        notify(callback, CALLBACK, 3, body);
        body.recycle();
    }

    /** The display mode the cluster is in; 0 lets cards show, others (projection) hide them. */
    public void mode(int value) {
        synchronized (car) { mode = value; }
        say("multidisplay: display mode " + value);
    }

    /** Answers the next apply/show with this command, e.g. "reject:nfd". */
    public void refuseNext(String cmd) {
        synchronized (car) { refusal = cmd; }
    }
}
