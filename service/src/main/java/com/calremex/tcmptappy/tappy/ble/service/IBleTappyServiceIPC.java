/*
 * Defines the Binder contract between client processes and the BLE Tappy service. On the client
 * side, each call goes through Proxy, which writes the interface token and then the arguments into
 * a Parcel and transacts with a fixed code. On the service side, Stub.onTransact reads the
 * arguments back in the same order and dispatches to the abstract methods the service implements.
 * Callback objects travel as binders, so the service can call back into the client through
 * IBleTappyMessageCallback and IBleTappyStatusCallback. Caller and service must agree on the
 * descriptor string, the transaction codes and the field order of each call.
 */
package com.calremex.tcmptappy.tappy.ble.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.calremex.tcmptappy.tappy.ble.ParcelableTappyBleDeviceDefinition;

import java.util.List;

/**
 * Binder interface to the BLE Tappy service. Every method is one-way except getTappyStatusSync,
 * which blocks for an int reply. getTappyStatus delivers the same kind of answer through a
 * callback instead.
 */
public interface IBleTappyServiceIPC extends IInterface
{
    /**
     * Targets a single device; the proxy writes a presence flag and the device fields ahead of the
     * byte array, and the stub reads them back in that order.
     */
    void sendMessage(ParcelableTappyBleDeviceDefinition device, byte[] messageData) throws RemoteException;
    /**
     * Carries only the message bytes and no device definition.
     */
    void broadcastMessage(byte[] messageData) throws RemoteException;
    /**
     * The callback crosses the process boundary as a binder, so the service can invoke
     * onMessageReceived back in the client's process.
     */
    void setMessageReceivedCallback(IBleTappyMessageCallback messageReceivedCallback) throws RemoteException;
    void unregisterMessageReceivedCallback() throws RemoteException;
    /**
     * Takes the same callback type as setMessageReceivedCallback but has its own transaction code
     * (+4 against +2), so the service receives the two registrations through separate methods.
     */
    void setUnparsableMessageReceivedCallback(IBleTappyMessageCallback messageReceivedCallback) throws RemoteException;
    void unregisterUnparsableMessageReceivedCallback() throws RemoteException;
    /**
     * The int comes from the service's reply parcel, after readException has rethrown any
     * exception the service wrote there.
     */
    int getTappyStatusSync(ParcelableTappyBleDeviceDefinition deviceDefinition) throws RemoteException;
    void getTappyStatus(ParcelableTappyBleDeviceDefinition device, IBleTappyStatusCallback callback) throws RemoteException;
    void setOnTappyStatusChangedListener(IBleTappyStatusCallback statusCallback) throws RemoteException;
    void unregisterOnTappyStatusChangedListener() throws RemoteException;
    /**
     * The whole list is sent in one transaction, and the stub rebuilds each element with
     * ParcelableTappyBleDeviceDefinition.CREATOR.
     */
    void setConnectedDevices(List<ParcelableTappyBleDeviceDefinition> connectedTappys) throws RemoteException;
    /**
     * One-way, so the call returns before the service acts and no success or failure comes back to
     * the caller.
     */
    void connectDevice(ParcelableTappyBleDeviceDefinition deviceDefinition) throws RemoteException;
    void disconnectDevice(ParcelableTappyBleDeviceDefinition deviceDefinition) throws RemoteException;
    /**
     * Carries nothing but the interface token.
     */
    void disconnectAll() throws RemoteException;
    void close() throws RemoteException;

    /**
     * The service side subclasses this and implements the fifteen interface methods; onTransact
     * turns each incoming code into one of those calls.
     */
    public abstract static class Stub extends Binder implements IBleTappyServiceIPC {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact. Both processes must use the same string, or each call is rejected.
         */
        private static final String DESCRIPTOR = "com.calremex.tcmptappy.tappy.ble.service.IBleTappyServiceIPC";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface can
            // find it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object for same-process callers so no parceling happens. A remote
         * binder gets a Proxy, and a null binder yields null.
         */
        public static IBleTappyServiceIPC asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            }

            // Returns non-null only for a binder in this process that was attached under the same
            // descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(iin instanceof IBleTappyServiceIPC) {
                return (IBleTappyServiceIPC)iin;
            }
            // Any other binder is treated as remote, so each call on the result is marshalled
            // through a Parcel.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, whereas the Proxy returns the remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every case except INTERFACE_TRANSACTION calls enforceInterface first, which throws
            // SecurityException when the token written by the proxy does not match DESCRIPTOR.
            switch (code) {
                // Answers descriptor queries from remote callers.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Reads the device flag, then the device, then the byte array, in the order
                // Proxy.sendMessage writes them.
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelableTappyBleDeviceDefinition deviceDefinition;
                    // The Proxy writes 1 before a non-null device and 0 for null, so a null device
                    // reaches the implementation as null.
                    if(0 != data.readInt()) {
                        deviceDefinition = ParcelableTappyBleDeviceDefinition.CREATOR.createFromParcel(data);
                    } else {
                        deviceDefinition = null;
                    }
                    // A null array written by the proxy comes back as null here, not as an empty
                    // array.
                    byte[] messageData = data.createByteArray();
                    // Remote calls reach onTransact on a binder thread in the service process, so
                    // implementations can run concurrently with other incoming calls.
                    this.sendMessage(deviceDefinition,messageData);
                    return true;
                }
                case TRANSACTION_broadcastMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // The array is the only payload after the token, matching
                    // Proxy.broadcastMessage.
                    byte[] messageData = data.createByteArray();
                    this.broadcastMessage(messageData);
                    return true;
                }
                case TRANSACTION_setMessageReceivedCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the caller becomes a null callback through asInterface,
                    // and the implementation receives that null.
                    IBleTappyMessageCallback callback = IBleTappyMessageCallback.Stub.asInterface(data.readStrongBinder());
                    // readStrongBinder returns the client's binder, and asInterface wraps it in a
                    // Proxy, so calling it sends a transaction back to the client.
                    this.setMessageReceivedCallback(callback);
                    return true;
                }
                case TRANSACTION_unregisterMessageReceivedCallback: {
                    // Carries nothing beyond the interface token.
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterMessageReceivedCallback();
                    return true;
                }
                case TRANSACTION_setUnparsableMessageReceivedCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Decoded the same way as setMessageReceivedCallback but routed to the
                    // separate unparsable-message registration.
                    IBleTappyMessageCallback callback = IBleTappyMessageCallback.Stub.asInterface(data.readStrongBinder());
                    this.setUnparsableMessageReceivedCallback(callback);
                    return true;
                }
                case TRANSACTION_unregisterUnparsableMessageReceivedCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Carries only the interface token, like the other unregister calls.
                    this.unregisterUnparsableMessageReceivedCallback();
                    return true;
                }
                case TRANSACTION_getTappyStatusSync: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelableTappyBleDeviceDefinition device;
                    if(0 != data.readInt()) {
                        device = ParcelableTappyBleDeviceDefinition.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    // This is the only case that writes a reply. writeNoException must come before
                    // the result, because the proxy calls readException before readInt.
                    int result = this.getTappyStatusSync(device);
                    // For a one-way caller the reply parcel would be null, so writing to it here
                    // depends on the proxy passing a real reply parcel with flags 0.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;

                }
                // Unlike the sync variant, nothing is written to reply; the status reaches the
                // client later through the decoded callback, which can be null when the caller
                // passed none.
                case TRANSACTION_getTappyStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelableTappyBleDeviceDefinition device;
                    if(0 != data.readInt()) {
                        device = ParcelableTappyBleDeviceDefinition.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    // The callback binder follows the device fields, matching the proxy's write
                    // order.
                    IBleTappyStatusCallback callback = IBleTappyStatusCallback.Stub.asInterface(data.readStrongBinder());
                    this.getTappyStatus(device,callback);
                    return true;
                }
                case TRANSACTION_setOnTappyStatusChangedListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Decoded exactly as in getTappyStatus, but handed to the listener
                    // registration instead of a one-off query.
                    IBleTappyStatusCallback statusCallback = IBleTappyStatusCallback.Stub.asInterface(data.readStrongBinder());
                    this.setOnTappyStatusChangedListener(statusCallback);
                    return true;
                }
                case TRANSACTION_unregisterOnTappyStatusChangedListener: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterOnTappyStatusChangedListener();
                    return true;
                }
                case TRANSACTION_setConnectedDevices: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null list written by the proxy arrives as null, and an empty list arrives
                    // as an empty list.
                    List<ParcelableTappyBleDeviceDefinition> devices = data.createTypedArrayList(ParcelableTappyBleDeviceDefinition.CREATOR);
                    // Each element is a fresh object rebuilt from the parcel, so changes the
                    // service makes to the list do not reach the caller's list.
                    this.setConnectedDevices(devices);
                    return true;
                }
                case TRANSACTION_connectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelableTappyBleDeviceDefinition device;
                    if(0 != data.readInt()) {
                        device = ParcelableTappyBleDeviceDefinition.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    // A null device flag reaches connectDevice as null; the stub does not filter
                    // it out.
                    this.connectDevice(device);
                    return true;
                }
                case TRANSACTION_disconnectDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelableTappyBleDeviceDefinition device;
                    if(0 != data.readInt()) {
                        device = ParcelableTappyBleDeviceDefinition.CREATOR.createFromParcel(data);
                    } else {
                        device = null;
                    }
                    // Decoded exactly like connectDevice; only the transaction code and the target
                    // method differ.
                    this.disconnectDevice(device);
                    return true;
                }
                case TRANSACTION_disconnectAll: {
                    data.enforceInterface(DESCRIPTOR);
                    // Carries only the token, so the implementation acts without any device
                    // argument.
                    this.disconnectAll();
                    return true;
                }
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);
                    // close goes over the same one-way path as every other void method, so the
                    // caller gets no confirmation that the service finished closing.
                    this.close();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are positional from FIRST_CALL_TRANSACTION. Add new methods at the end, since
         * inserting or reordering shifts the codes and breaks any peer built against the old
         * numbering.
         */
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * For example, FIRST_CALL_TRANSACTION is 1, so broadcastMessage travels as code 2 and
         * close as code 15.
         */
        static final int TRANSACTION_broadcastMessage = IBinder.FIRST_CALL_TRANSACTION+1;
        static final int TRANSACTION_setMessageReceivedCallback = IBinder.FIRST_CALL_TRANSACTION+2;
        static final int TRANSACTION_unregisterMessageReceivedCallback = IBinder.FIRST_CALL_TRANSACTION+3;
        static final int TRANSACTION_setUnparsableMessageReceivedCallback = IBinder.FIRST_CALL_TRANSACTION+4;
        static final int TRANSACTION_unregisterUnparsableMessageReceivedCallback = IBinder.FIRST_CALL_TRANSACTION+5;
        /**
         * getTappyStatusSync is code 7, the only code whose case writes a reply.
         */
        static final int TRANSACTION_getTappyStatusSync = IBinder.FIRST_CALL_TRANSACTION+6;
        static final int TRANSACTION_getTappyStatus = IBinder.FIRST_CALL_TRANSACTION+7;
        static final int TRANSACTION_setOnTappyStatusChangedListener = IBinder.FIRST_CALL_TRANSACTION+8;
        static final int TRANSACTION_unregisterOnTappyStatusChangedListener = IBinder.FIRST_CALL_TRANSACTION+9;
        /**
         * setConnectedDevices is code 11; both sides must give it the same offset.
         */
        static final int TRANSACTION_setConnectedDevices = IBinder.FIRST_CALL_TRANSACTION+10;
        static final int TRANSACTION_connectDevice = IBinder.FIRST_CALL_TRANSACTION+11;
        static final int TRANSACTION_disconnectDevice = IBinder.FIRST_CALL_TRANSACTION+12;
        static final int TRANSACTION_disconnectAll = IBinder.FIRST_CALL_TRANSACTION+13;
        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION+14;

        /**
         * Holds the remote binder and turns each interface call into one transaction; it has no
         * state of its own beyond that binder.
         */
        private static class Proxy implements IBleTappyServiceIPC {
            /**
             * Set once in the constructor and used for every transaction made by this proxy.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so asInterface on it yields another Proxy
                // rather than a local object.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void sendMessage(ParcelableTappyBleDeviceDefinition device, byte[] messageData) throws RemoteException {
                // Every one-way proxy method follows the same pattern: obtain a parcel, write the
                // token and then the arguments, transact, and recycle in finally.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data,0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeByteArray(messageData);
                    // One-way, so null is passed for the reply and the call returns without
                    // waiting on the service. Errors inside the service are not reported to the
                    // caller.
                    mRemote.transact(Stub.TRANSACTION_sendMessage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void broadcastMessage(byte[] messageData) throws RemoteException {
                // Same pattern as sendMessage with no device section, matching the stub's
                // broadcast case.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token and the byte array are sent, so the stub reads nothing else.
                    data.writeByteArray(messageData);
                    mRemote.transact(Stub.TRANSACTION_broadcastMessage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setMessageReceivedCallback(IBleTappyMessageCallback messageReceivedCallback) throws RemoteException {
                // The parcel is recycled in finally even if writeStrongBinder or transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder so the service can call back into this process.
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder(messageReceivedCallback != null?messageReceivedCallback.asBinder():null);
                    mRemote.transact(Stub.TRANSACTION_setMessageReceivedCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterMessageReceivedCallback() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The parcel carries only the token, so the stub reads nothing after
                    // enforceInterface.
                    mRemote.transact(Stub.TRANSACTION_unregisterMessageReceivedCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setUnparsableMessageReceivedCallback(IBleTappyMessageCallback messageReceivedCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same encoding as setMessageReceivedCallback, but sent under a different
                    // transaction code.
                    data.writeStrongBinder(messageReceivedCallback != null?messageReceivedCallback.asBinder():null);
                    mRemote.transact(Stub.TRANSACTION_setUnparsableMessageReceivedCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterUnparsableMessageReceivedCallback() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The parcel carries only the token.
                    mRemote.transact(Stub.TRANSACTION_unregisterUnparsableMessageReceivedCallback, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int getTappyStatusSync(ParcelableTappyBleDeviceDefinition deviceDefinition) throws RemoteException {
                Parcel data = Parcel.obtain();
                // A reply parcel is needed because this call waits for a result.
                Parcel reply = Parcel.obtain();
                // Declared outside the try so it can be returned after the finally block has
                // recycled both parcels.
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if(deviceDefinition != null)
                    {
                        data.writeInt(1);
                        deviceDefinition.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a blocking call: the calling thread waits until the
                    // service returns.
                    mRemote.transact(Stub.TRANSACTION_getTappyStatusSync, data, reply, 0);
                    // Rethrows an exception written by the service before the result is read.
                    reply.readException();
                    // Reads the one int the stub wrote after writeNoException.
                    result = reply.readInt();
                }
                finally {
                    // Both parcels go back to the pool whether or not transact or readException
                    // threw.
                    reply.recycle();
                    data.recycle();
                }
                // Returns only if transact and readException both succeeded; otherwise the
                // exception propagates after cleanup.
                return result;
            }

            @Override
            public void getTappyStatus(ParcelableTappyBleDeviceDefinition device, IBleTappyStatusCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same presence-flag encoding as sendMessage, so a null device reaches the
                    // service as null.
                    if(device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data,0);
                    } else {
                        data.writeInt(0);
                    }
                    // Written after the device so the stub reads the device first.
                    data.writeStrongBinder(callback != null?callback.asBinder():null);
                    // One-way: the status is not returned here, and the service is expected to
                    // report it through the callback binder.
                    mRemote.transact(Stub.TRANSACTION_getTappyStatus,data,null,IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setOnTappyStatusChangedListener(IBleTappyStatusCallback statusCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is written as a null binder and reaches the service as a
                    // null callback, not as an unregister call.
                    data.writeStrongBinder(statusCallback != null?statusCallback.asBinder():null);
                    mRemote.transact(Stub.TRANSACTION_setOnTappyStatusChangedListener, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterOnTappyStatusChangedListener() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The parcel carries only the token, like the other unregister calls.
                    mRemote.transact(Stub.TRANSACTION_unregisterOnTappyStatusChangedListener, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setConnectedDevices(List<ParcelableTappyBleDeviceDefinition> connectedTappys) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedList writes the element count first, or -1 for a null list.
                    data.writeTypedList(connectedTappys);
                    mRemote.transact(Stub.TRANSACTION_setConnectedDevices, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void connectDevice(ParcelableTappyBleDeviceDefinition deviceDefinition) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written with the same flag-then-fields layout the stub's connectDevice case
                    // reads.
                    if(deviceDefinition != null) {
                        data.writeInt(1);
                        deviceDefinition.writeToParcel(data,0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_connectDevice, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void disconnectDevice(ParcelableTappyBleDeviceDefinition deviceDefinition) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Identical encoding to connectDevice; the two calls differ only in
                    // transaction code.
                    if(deviceDefinition != null) {
                        data.writeInt(1);
                        deviceDefinition.writeToParcel(data,0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_disconnectDevice, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void disconnectAll() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The parcel carries only the token, matching the stub's disconnectAll case.
                    mRemote.transact(Stub.TRANSACTION_disconnectAll, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent one-way like the other void calls, so a RemoteException here can only
                    // come from the transaction itself, not from the service's close.
                    mRemote.transact(Stub.TRANSACTION_close, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
