/*
 * Asks a system binder service for the current audio source identifier and keeps the binder
 * between calls. current connects by reflection on ServiceManager when the cached binder is
 * missing or dead, checks the interface descriptor, then sends transaction 5 and returns the reply
 * string. Any failure clears the cache before rethrowing, so the next call reconnects; clear
 * forces the same.
 */
package com.minetor.music;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * Читатель текущего аудиоисточника системной службы.
 */
public final class OemSourceStatus {
    private static final String SERVICE = "yf.sourceswitch";
    private static final String DESCRIPTOR = "com.yftech.mainmanager.ISourceManager";
    private IBinder remote;

    /** Возвращает строковый идентификатор источника OEM; при любой ошибке пробрасывает исключение. */
    public String current() throws Exception {
        try {
            if (remote == null || !remote.isBinderAlive()) {
                Class<?> manager = Class.forName("android.os.ServiceManager");
                Method getService = manager.getDeclaredMethod("getService", String.class);
                remote = (IBinder) getService.invoke(null, SERVICE);
                if (remote == null || !remote.isBinderAlive()) {
                    throw new RemoteException("Служба аудиоисточников недоступна");
                }
                // A binder with the wrong descriptor is not kept, because the outer catch nulls it
                // before the exception leaves.
                if (!DESCRIPTOR.equals(remote.getInterfaceDescriptor())) {
                    throw new RemoteException("Несовместимая служба аудиоисточников");
                }
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                if (!remote.transact(5, data, reply, 0)) {
                    throw new RemoteException("Текущий аудиоисточник недоступен");
                }
                // readException rethrows a service-side exception. A null or empty string is also
                // treated as a failure, so current never returns an empty value.
                reply.readException();
                String source = reply.readString();
                if (source == null || source.length() == 0) {
                    throw new RemoteException("Текущий аудиоисточник неизвестен");
                }
                return source;
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception failure) {
            remote = null;
            throw failure;
        }
    }

    public void clear() { remote = null; }
}
