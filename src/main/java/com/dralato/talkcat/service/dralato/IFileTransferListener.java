/*
 * Binder callback through which the service reports a received voice clip: audioRevDone carries
 * the saved file path and the message row id. Stub unpacks calls in onTransact for the listener's
 * own process, Proxy packs them for a listener in another process, and asInterface picks between
 * the local object and a new Proxy.
 */
package com.dralato.talkcat.service.dralato;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFileTransferListener extends IInterface {
    public void audioRevDone(String audioPath, long messageId) throws RemoteException;

    public static abstract class Stub extends Binder implements IFileTransferListener {
        private static final String DESCRIPTOR = "com.dralato.talkcat.service.dralato.IFileTransferListener";
        /**
         * Stub and Proxy must use the same code; Proxy writes the token, path and id in the order
         * onTransact reads them.
         */
        static final int TRANSACTION_audioRevDone = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IFileTransferListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // In-process callers get the Stub itself and skip parceling.
            if (iInterface != null && iInterface instanceof IFileTransferListener) {
                return (IFileTransferListener)iInterface;
            }
            return new IFileTransferListener.Stub.Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Falls through to the code after the switch, which handles this call.
                case TRANSACTION_audioRevDone: 
            }
            // enforceInterface throws a SecurityException when the token written by the caller is
            // not this descriptor.
            data.enforceInterface(DESCRIPTOR);
            this.audioRevDone(data.readString(), data.readLong());
            reply.writeNoException();
            return true;
        }

        private static class Proxy
        implements IFileTransferListener {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public void audioRevDone(String fileUrl, long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(fileUrl);
                    data.writeLong(id);
                    // Flags 0 make a blocking call, so the service's broadcast loop waits until
                    // each listener returns.
                    this.mRemote.transact(Stub.TRANSACTION_audioRevDone, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

    }

}
