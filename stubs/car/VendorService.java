/*
 * Common part of the stand-ins for the car's vendor services: a local Binder with the vendor's
 * interface descriptor that checks each call's interface token, writes the no-exception header and
 * lets the subclass answer. Every stand-in of one car shares one lock, since the app calls them from
 * its own worker threads while the head unit acts on the main thread.
 */
package car;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.PrintStream;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

abstract class VendorService extends Binder {
    final Object car;
    final PrintStream out;
    private final String descriptor;

    VendorService(Object car, PrintStream out, String descriptor) {
        this.car = car;
        this.out = out;
        this.descriptor = descriptor;
        attachInterface(null, descriptor);
    }

    /** Answers one call whose token was checked; false for a code the service does not know. */
    abstract boolean answer(int code, Parcel data, Parcel reply) throws RemoteException;

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(descriptor);
        synchronized (car) {
            int start = reply == null ? 0 : reply.dataPosition();
            if (reply != null) reply.writeNoException();
            if (answer(code, data, reply)) return true;
            if (reply != null) reply.setDataPosition(start);
            return false;
        }
    }

    /** Makes ServiceManager.getService(name) find this binder, as the car's system does. */
    void publishAs(String name) {
        ShadowServiceManager.addBinderService(name, IInterface.class, (IInterface) () -> this);
        Map<String, Object> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        ReflectionHelpers.setField(services.get(name), "cachedBinder", this);
    }

    /** Sends a one-way call to a listener the app registered; a dead one is dropped by the caller. */
    static boolean notify(IBinder listener, String token, int code, Parcel body) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(token);
            data.appendFrom(body, 0, body.dataSize());
            return listener.transact(code, data, null, FLAG_ONEWAY);
        } catch (RemoteException | RuntimeException gone) {
            return false;
        } finally {
            data.recycle();
        }
    }

    void say(String line) { out.println(line); }
}
