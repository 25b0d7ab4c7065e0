/*
 * Defines a one-way Binder callback that passes a Tappy BLE device definition and raw message
 * bytes from one process to another. A receiver subclasses Stub and implements onMessageReceived.
 * A sender wraps the remote IBinder with asInterface, which returns the local object when it is in
 * the same process and a Proxy otherwise. The Proxy writes the interface token, a presence flag,
 * the parcelled device and the byte array, and Stub.onTransact reads them back in that same order,
 * so the two sides must change together.
 */
package com.calremex.tcmptappy.tappy.ble.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.calremex.tcmptappy.tappy.ble.ParcelableTappyBleDeviceDefinition;

public interface IBleTappyMessageCallback extends IInterface
{
    void onMessageReceived(ParcelableTappyBleDeviceDefinition deviceDefinition, byte[] messageData) throws RemoteException;
    abstract class Stub extends Binder implements IBleTappyMessageCallback
    {
        private static final String DESCRIPTOR = "com.calremex.tcmptappy.tappy.ble.service.IBleTappyMessageCallback";

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly when the caller is in the same process, so no Proxy or parcel is
            // used.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBleTappyMessageCallback asInterface(IBinder iBinder)
        {
            if(iBinder == null) {
                return null;
            }
            // A result that is null or of another type means the binder belongs to a different
            // process, so the call falls through to a Proxy that marshals each call.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if(iInterface instanceof IBleTappyMessageCallback) {
                return (IBleTappyMessageCallback)iInterface;
            } else {
                return new Proxy(iBinder);
            }
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onMessageReceived:
                    data.enforceInterface(DESCRIPTOR);
                    ParcelableTappyBleDeviceDefinition device;
                    // A non-zero int means a parcelled device follows and zero means null was
                    // sent, mirroring the 1/0 marker the Proxy writes.
                    if(0 != data.readInt()) {
                        device = ParcelableTappyBleDeviceDefinition.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    byte[] message = data.createByteArray();
                    this.onMessageReceived(device, message);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
        /**
         * Proxy and Stub must use the same code, or onTransact sends the call to the default
         * branch.
         */
        static final int TRANSACTION_onMessageReceived = IBinder.FIRST_CALL_TRANSACTION;

        private static class Proxy implements IBleTappyMessageCallback
        {
            private IBinder mRemote;
            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder()
            {
                return this.mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void onMessageReceived(ParcelableTappyBleDeviceDefinition deviceDefinition, byte[] messageData) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(deviceDefinition != null) {
                        data.writeInt(1);
                        deviceDefinition.writeToParcel(data,0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeByteArray(messageData);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, which is
                    // why no reply parcel is passed.
                    mRemote.transact(Stub.TRANSACTION_onMessageReceived, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws a RemoteException.
                    data.recycle();
                }
            }
        }
    }
}
