/*
 * Binder interface for vCard work: registering and removing IVCardListener callbacks, setting a
 * sender id, asking for a card between two ids, and saving a DralaToVCard. Proxy turns each call
 * into a Parcel holding the interface token and then the arguments, sends it under that method's
 * transaction code and waits for the reply. Stub.onTransact reads the same fields in the same
 * order, calls the implementation and writes a no-exception header. Only saveVCard returns a
 * value, carried as an int. asInterface returns the local Stub when the binder lives in the same
 * process and a Proxy otherwise.
 */
package com.dralato.talkcat.service.dralato;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for vCard calls. The transaction codes do not follow the declaration order;
 * the Stub and the Proxy both go by the constants below.
 */
public interface IVCard extends IInterface {
    public void addVCardListener(IVCardListener listener) throws RemoteException;

    public void getVCard(String from, String to) throws RemoteException;

    public void removeVCardListener(IVCardListener listener) throws RemoteException;

    public boolean saveVCard(String from, DralaToVCard vCard) throws RemoteException;

    public void setFrom(String from) throws RemoteException;

    /**
     * Extended by the object that implements IVCard; attachInterface in the constructor lets
     * queryLocalInterface return it to same-process callers.
     */
    public static abstract class Stub extends Binder implements IVCard {
        private static final String DESCRIPTOR = "com.dralato.talkcat.service.dralato.IVCard";
        static final int TRANSACTION_addVCardListener = 1;
        static final int TRANSACTION_getVCard = 5;
        static final int TRANSACTION_removeVCardListener = 2;
        static final int TRANSACTION_saveVCard = 4;
        static final int TRANSACTION_setFrom = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder from another process is wrapped in a new Proxy on
         * every call, so two results for the same listener are different objects.
         */
        public static IVCard asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IVCard) {
                return (IVCard)iInterface;
            }
            return new IVCard.Stub.Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            IVCardListener listener;
            String from;
            switch (code) {
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
                // INTERFACE_TRANSACTION answers with the descriptor, letting a caller check what
                // the binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addVCardListener: {
                    // Each case first checks the interface token; a mismatch throws
                    // SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the Proxy yields a null listener, which addVCardListener
                    // then receives.
                    listener = IVCardListener.Stub.asInterface(data.readStrongBinder());
                    this.addVCardListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeVCardListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // A listener from another process arrives as a new Proxy here, so an
                    // implementation must match it against the added one by asBinder(), not by
                    // object identity.
                    listener = IVCardListener.Stub.asInterface(data.readStrongBinder());
                    this.removeVCardListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setFrom: {
                    data.enforceInterface(DESCRIPTOR);
                    // setFrom gets whatever string was sent, null included.
                    from = data.readString();
                    this.setFrom(from);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveVCard: {
                    data.enforceInterface(DESCRIPTOR);
                    from = data.readString();
                    DralaToVCard dralaToVCard = null;
                    // Flag int 1 means a parcelled DralaToVCard follows. Flag 0 means the caller
                    // sent null, so saveVCard receives null.
                    if (data.readInt() != 0) {
                        // createFromParcel reads exactly what writeToParcel wrote in the Proxy;
                        // any change to DralaToVCard's parcel layout must keep both in step.
                        dralaToVCard = DralaToVCard.CREATOR.createFromParcel(data);
                    }
                    boolean saved = this.saveVCard(from, dralaToVCard);
                    reply.writeNoException();
                    // The boolean travels as 1 or 0 after the no-exception header; the Proxy reads
                    // it back as nonzero.
                    reply.writeInt(saved ? 1 : 0);
                    return true;
                }
                // Falls through to the code after the switch, which reads from and then to, the
                // order getVCard in the Proxy writes them.
                case TRANSACTION_getVCard: 
            }
            data.enforceInterface(DESCRIPTOR);
            from = data.readString();
            String to = data.readString();
            this.getVCard(from, to);
            reply.writeNoException();
            return true;
        }

        private static class Proxy
        implements IVCard {
            private IBinder mRemote;

            /**
             * Holds the remote binder; every method obtains two Parcels and recycles both in
             * finally, even when transact throws.
             */
            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public void addVCardListener(IVCardListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder rather than failing here.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_addVCardListener, data, reply, 0);
                    // readException rethrows on this side an exception the remote implementation
                    // reported in the reply.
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

            @Override
            public void getVCard(String from, String to) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(from);
                    data.writeString(to);
                    // The call blocks until the remote onTransact returns, though no card comes
                    // back in the reply.
                    this.mRemote.transact(Stub.TRANSACTION_getVCard, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeVCardListener(IVCardListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_removeVCardListener, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean saveVCard(String from, DralaToVCard dralaToVCard) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(from);
                    // The presence flag goes before the card body. This layout must mirror the saveVCard
                    // case of onTransact.
                    if (dralaToVCard != null) {
                        data.writeInt(1);
                        dralaToVCard.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(Stub.TRANSACTION_saveVCard, data, reply, 0);
                    reply.readException();
                    // The result int must be read after readException, matching the Stub's write
                    // order.
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setFrom(String from) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(from);
                    this.mRemote.transact(Stub.TRANSACTION_setFrom, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

}
