/*
 * Binder glue for two calls: sending a FIX message string and fetching the last server response.
 * Proxy, on the calling side, writes the interface token and arguments into a Parcel and
 * transacts. Stub, on the service side, checks the token, reads the arguments in the same order,
 * calls the abstract method, then writes the status and result. Both sides must agree on the
 * descriptor, the transaction codes and the argument order.
 */
package il.co.ralvirex.mituglib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Java form of the AIDL interface
 * { void sendFIXMsg(String pFIXMsg); String fetchLastServerResponse(boolean bRemove); },
 * as the AIDL compiler writes it (interface, Stub and Proxy).
 */
public interface IWhereBusServiceAidlInterface extends IInterface {
    void sendFIXMsg(String pFIXMsg) throws RemoteException;
    /**
     * bRemove crosses the binder as an int, 1 or 0.
     */
    String fetchLastServerResponse(boolean bRemove) throws RemoteException;

    abstract class Stub extends Binder implements IWhereBusServiceAidlInterface {
        /**
         * This string is written as the interface token by Proxy and checked by enforceInterface
         * in onTransact.
         */
        private static final String DESCRIPTOR = "il.co.ralvirex.mituglib.IWhereBusServiceAidlInterface";
        /**
         * The codes are assigned from FIRST_CALL_TRANSACTION in method order. Both processes must
         * use the same numbering.
         */
        static final int TRANSACTION_sendFIXMsg = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_fetchLastServerResponse = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Attaching the descriptor lets queryLocalInterface on this binder return the Stub
            // itself within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within the same process the Stub is returned directly and calls are not marshalled. A
         * remote binder is wrapped in a Proxy. A null binder gives null.
         */
        public static IWhereBusServiceAidlInterface asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWhereBusServiceAidlInterface)
                return (IWhereBusServiceAidlInterface) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query with the interface name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendFIXMsg:
                    // enforceInterface throws if the caller's token does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    sendFIXMsg(data.readString());
                    // The status is written first, so the proxy's readException finds it before
                    // any result.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_fetchLastServerResponse:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int is read as true.
                    String result = fetchLastServerResponse(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                default:
                    // Unknown codes go to Binder, which handles the standard system transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IWhereBusServiceAidlInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void sendFIXMsg(String pFIXMsg) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pFIXMsg);
                    mRemote.transact(TRANSACTION_sendFIXMsg, data, reply, 0);
                    // readException rethrows an exception that the service side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String fetchLastServerResponse(boolean bRemove) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(bRemove ? 1 : 0);
                    mRemote.transact(TRANSACTION_fetchLastServerResponse, data, reply, 0);
                    reply.readException();
                    // The result is read after the status, mirroring the write order in
                    // onTransact.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
