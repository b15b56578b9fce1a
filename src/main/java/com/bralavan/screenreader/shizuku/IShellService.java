/*
 * Binder contract for a remote shell service with two calls, exec and destroy. Stub is the server
 * side: it checks the interface token and decodes each transaction code into a call on the
 * subclass. Proxy is the client side and writes arguments in the same order Stub reads them.
 * asInterface returns the local object when caller and service share a process, and a Proxy
 * otherwise. _Parcel frames the Bundle result with a presence flag so that null can cross the
 * boundary.
 */
package com.bralavan.screenreader.shizuku;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IShellService extends IInterface {
    String DESCRIPTOR = "com.bralavan.screenreader.shizuku.IShellService";

    void destroy() throws RemoteException;

    Bundle exec(String command, int timeoutMs) throws RemoteException;

    /**
     * No-op implementation that has no binder and returns null from exec.
     */
    static class Default implements IShellService {
        public IBinder asBinder() {
            return null;
        }

        public void destroy() {
        }

        public Bundle exec(String shellCommand, int timeoutMs) {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IShellService {
        /** Proxy and Stub both use these codes. */
        static final int TRANSACTION_destroy = 16777115;
        static final int TRANSACTION_exec = 2;

        public static class Proxy implements IShellService {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public Bundle exec(String shellCommand, int timeoutMs) throws RemoteException {
                Bundle bundle;
                // Writes the interface token, the command and then the timeout; onTransact must
                // read them in exactly this order.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(shellCommand);
                    _data.writeInt(timeoutMs);
                    this.mRemote.transact(Stub.TRANSACTION_exec, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply before the result is
                    // read.
                    _reply.readException();
                    bundle = (Bundle) _Parcel.readParcelable(_reply, Bundle.CREATOR);
                    return bundle;
                } finally {
                    // Both parcels are returned to the pool in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void destroy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_destroy, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so in-process
            // callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IShellService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iIn = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iIn != null && (iIn instanceof IShellService)) {
                return (IShellService) iIn;
            }
            return new Proxy(iBinder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check applies only to call codes, so a caller using another descriptor is
            // rejected before any work is dispatched.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != TRANSACTION_exec) {
                if (code != TRANSACTION_destroy) {
                    // Codes this interface does not define go to Binder's default handling, which
                    // also answers the standard system codes.
                    return super.onTransact(code, data, reply, flags);
                }
                destroy();
                reply.writeNoException();
                return true;
            } else {
                // The command is read before the timeout, mirroring the order Proxy.exec writes
                // them.
                Bundle _result = exec(data.readString(), data.readInt());
                reply.writeNoException();
                _Parcel.writeParcelable(reply, _result);
                return true;
            }
        }
    }

    public static class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // A leading int of 0 means null; any other value is followed by the object's own data.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }

        public static void writeParcelable(Parcel parcel, Bundle bundle) {
            // The return-value flag marks the Bundle as a reply value being written back to the
            // caller.
            writeTypedObject(parcel, bundle, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }

        public static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readTypedObject(parcel, creator);
        }
    }
}
