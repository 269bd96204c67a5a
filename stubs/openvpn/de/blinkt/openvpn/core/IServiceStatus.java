// Stand-in for the OpenVPN engine's IServiceStatus binder interface, not the real library: a
// plain Java interface with a local-only Stub, no AIDL.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IServiceStatus extends IInterface {

    void setCachedPassword(String uuid, int type, String password) throws RemoteException;

    abstract static class Stub extends Binder implements IServiceStatus {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IServiceStatus";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Returns the binder's local interface; null for a null or a foreign binder. */
        public static IServiceStatus asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IServiceStatus) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
