/*
 * Defines a one-way Binder callback that reports an integer status code for a Tappy BLE device
 * across processes. A receiver subclasses Stub and implements onTappyBleStatus, and asInterface
 * hands a caller either that local object or a Proxy around a remote binder. The Proxy writes the
 * interface token, a 1/0 presence flag, the optional device and then the status int, and
 * onTransact reads them in that order before dispatching. Codes other than the interface query and
 * the status call are passed to Binder's default handling.
 */
package com.calremex.tcmptappy.tappy.ble.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.calremex.tcmptappy.tappy.ble.ParcelableTappyBleDeviceDefinition;

public interface IBleTappyStatusCallback extends IInterface
{
    void onTappyBleStatus(ParcelableTappyBleDeviceDefinition device, int statusCode) throws RemoteException;

    public abstract static class Stub extends Binder implements IBleTappyStatusCallback {
        private static final String DESCRIPTOR = "com.calremex.tcmptappy.tappy.ble.service.IBleTappyStatusCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBleTappyStatusCallback asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            }

            // A null or unrelated local interface means the binder lives in another process, so a
            // Proxy is returned.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(iin instanceof IBleTappyStatusCallback) {
                return (IBleTappyStatusCallback)iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onTappyBleStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelableTappyBleDeviceDefinition device;
                    // The leading int tells whether a device was written: zero yields a null
                    // device, matching the Proxy's null branch.
                    if(0 != data.readInt()) {
                        device = ParcelableTappyBleDeviceDefinition.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    // The status code is read last because the Proxy writes it after the device.
                    // Reading it earlier would take bytes that belong to the device.
                    int statusCode = data.readInt();
                    this.onTappyBleStatus(device,statusCode);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * This value must match in both the Proxy's transact call and the Stub's switch.
         */
        static final int TRANSACTION_onTappyBleStatus = IBinder.FIRST_CALL_TRANSACTION;

        private static class Proxy implements IBleTappyStatusCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onTappyBleStatus(ParcelableTappyBleDeviceDefinition device, int statusCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(device != null) 
                    {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } 
                    else 
                    {
                        data.writeInt(0);
                    }
                    data.writeInt(statusCode);
                    // Because the call is one-way, the caller does not block, and a failure inside
                    // the receiver is not reported back to the caller.
                    mRemote.transact(Stub.TRANSACTION_onTappyBleStatus, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
