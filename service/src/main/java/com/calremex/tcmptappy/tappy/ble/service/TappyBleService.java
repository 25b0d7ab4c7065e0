/*
 * Serves BLE links to bound clients, keeping one TappyLink per address in a shared map. Outgoing
 * packets are framed and written through the link's TappyBleDelegate; incoming notification chunks
 * are unframed per link, and each whole frame is tried as a RawTCMPMessage to choose the message
 * or unparsable callback. Status changes of every link go to the one registered status callback.
 * Each callback is a single volatile field that clients set or clear through the binder, and a
 * missing callback means the event is dropped.
 */
package com.calremex.tcmptappy.tappy.ble.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.calremex.tcmptappy.commlink.ble.delegate.TappyBleDelegate;
import com.calremex.tcmptappy.commlink.ble.delegate.TappyBleState;
import com.calremex.tcmptappy.tappy.ble.ParcelableTappyBleDeviceDefinition;
import com.calremex.tcmptappy.tcmp.MalformedPayloadException;
import com.calremex.tcmptappy.tcmp.RawTCMPMessage;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one BLE link per Tappy, by address, and serves them to clients through
 * IBleTappyServiceIPC. On the BLE stream each TCMP packet travels in a frame: 0x7E, the packet
 * with each 0x7E or 0x7D byte sent as 0x7D and that byte XOR 0x20, then 0x7E.
 */
public class TappyBleService extends Service {
    private static final String TAG = "TappyBleService";
    private static final byte FRAME_FLAG = 0x7E;
    private static final byte ESCAPE = 0x7D;

    /**
     * Binder calls arrive on binder threads; iterating values() here while another call adds a
     * link does not throw ConcurrentModificationException.
     */
    private final Map<String, TappyLink> links = new ConcurrentHashMap<>();
    private volatile IBleTappyMessageCallback messageCallback;
    private volatile IBleTappyMessageCallback unparsableCallback;
    private volatile IBleTappyStatusCallback statusCallback;

    /**
     * Holds a device's delegate and the state of the frame being received, which spans
     * notification chunks because a chunk need not end on a frame boundary.
     */
    private class TappyLink {
        /**
         * The definition first given for this address; its name is what callbacks report.
         */
        final ParcelableTappyBleDeviceDefinition device;
        final TappyBleDelegate delegate;
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        /**
         * True when the last byte was 0x7D, kept across chunks: 0x7D at the end of one chunk and
         * 0x5E at the start of the next still give 0x7E.
         */
        boolean escaped;

        TappyLink(ParcelableTappyBleDeviceDefinition device) {
            this.device = device;
            this.delegate = new TappyBleDelegate(TappyBleService.this, device.getAddress(), this::onNewStatus, this::onDataReceived);
        }

        void onNewStatus(int newStatus) {
            // Read once, so the null check and the call use the same callback even if a client
            // clears it in between.
            IBleTappyStatusCallback callback = statusCallback;
            if(callback != null) {
                try {
                    callback.onTappyBleStatus(device, newStatus);
                } catch (RemoteException e) {
                    // A failing client is only logged; the link's state change has already
                    // happened.
                    Log.e(TAG, "Status callback failed", e);
                }
            }
        }

        /**
         * Synchronized on the link, so two calls never interleave their updates to frame and
         * escaped.
         */
        synchronized void onDataReceived(byte[] data) {
            for(byte b : data) {
                if(b == FRAME_FLAG) {
                    // Back-to-back flags, as between two framed packets, give an empty frame,
                    // which is skipped; bytes received before any flag are collected too and go
                    // out at the next flag.
                    if(frame.size() > 0) {
                        onFrameReceived(frame.toByteArray());
                    }
                    frame.reset();
                    // A 0x7D right before a flag is dropped.
                    escaped = false;
                } else if(b == ESCAPE) {
                    // The escape byte itself is never stored.
                    escaped = true;
                } else {
                    // 0x7D 0x5E gives 0x5E ^ 0x20 = 0x7E, and 0x7D 0x5D gives 0x7D; write(int)
                    // keeps the low 8 bits, so the sign extension of b does not matter.
                    frame.write(escaped ? b ^ 0x20 : b);
                    escaped = false;
                }
            }
        }

        /**
         * The message is parsed only to test it; both callbacks get the unframed packet bytes, for
         * example [1, 2, 3], which is under 8 bytes, goes to the unparsable callback.
         */
        void onFrameReceived(byte[] packet) {
            IBleTappyMessageCallback callback;
            try {
                new RawTCMPMessage(packet);
                callback = messageCallback;
            } catch (MalformedPayloadException e) {
                callback = unparsableCallback;
            }
            if(callback != null) {
                try {
                    callback.onMessageReceived(device, packet);
                } catch (RemoteException e) {
                    Log.e(TAG, "Message callback failed", e);
                }
            }
        }
    }

    /**
     * Each delegate's close reports CLOSED through its link, then the map is emptied so a later
     * connectDevice builds a new link.
     */
    private void closeLinks() {
        for(TappyLink link : links.values()) {
            link.delegate.close();
        }
        links.clear();
    }

    private TappyLink linkOf(ParcelableTappyBleDeviceDefinition device) {
        // Looks up by address alone; a null device gives null, which callers treat as an unknown
        // device.
        return device == null ? null : links.get(device.getAddress());
    }

    /**
     * The capacity is only the minimum, as each escaped byte adds one: the 10-byte test packet
     * with payload 0x7E 0x7D comes out as 7E 00 07 F9 00 01 02 7D 5E 7D 5D 47 1C 7E, 14 bytes.
     */
    private static byte[] frame(byte[] packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(packet.length + 2);
        out.write(FRAME_FLAG);
        for(byte b : packet) {
            if(b == FRAME_FLAG || b == ESCAPE) {
                out.write(ESCAPE);
                out.write(b ^ 0x20);
            } else {
                out.write(b);
            }
        }
        out.write(FRAME_FLAG);
        return out.toByteArray();
    }

    private final IBleTappyServiceIPC.Stub binder = new IBleTappyServiceIPC.Stub() {
        @Override
        public void sendMessage(ParcelableTappyBleDeviceDefinition device, byte[] messageData) {
            // Unknown devices are ignored.
            TappyLink link = linkOf(device);
            if(link != null) {
                // The bytes are framed as given, without any TCMP check; write's false result, as
                // for a link that is not READY, is ignored and the message is lost.
                link.delegate.write(frame(messageData));
            }
        }

        @Override
        public void broadcastMessage(byte[] messageData) {
            // Framed once and the same array written to every link; links that are not READY drop
            // it.
            byte[] framed = frame(messageData);
            for(TappyLink link : links.values()) {
                link.delegate.write(framed);
            }
        }

        @Override
        public void setMessageReceivedCallback(IBleTappyMessageCallback messageReceivedCallback) {
            // A new callback replaces the one before; there is only one of each kind.
            messageCallback = messageReceivedCallback;
        }

        @Override
        public void unregisterMessageReceivedCallback() {
            messageCallback = null;
        }

        @Override
        public void setUnparsableMessageReceivedCallback(IBleTappyMessageCallback messageReceivedCallback) {
            unparsableCallback = messageReceivedCallback;
        }

        @Override
        public void unregisterUnparsableMessageReceivedCallback() {
            unparsableCallback = null;
        }

        @Override
        public int getTappyStatusSync(ParcelableTappyBleDeviceDefinition deviceDefinition) {
            TappyLink link = linkOf(deviceDefinition);
            // A device with no link reports DISCONNECTED, like one whose link has dropped.
            return link == null ? TappyBleState.DISCONNECTED : link.delegate.getState();
        }

        @Override
        public void getTappyStatus(ParcelableTappyBleDeviceDefinition device, IBleTappyStatusCallback callback) throws RemoteException {
            // Answers at once on the calling thread; a RemoteException from the client's callback
            // goes back to the caller.
            callback.onTappyBleStatus(device, getTappyStatusSync(device));
        }

        @Override
        public void setOnTappyStatusChangedListener(IBleTappyStatusCallback callback) {
            statusCallback = callback;
        }

        @Override
        public void unregisterOnTappyStatusChangedListener() {
            statusCallback = null;
        }

        @Override
        public void setConnectedDevices(List<ParcelableTappyBleDeviceDefinition> connectedTappys) {
            // A null list counts as empty, which disconnects every link.
            Set<String> addresses = new HashSet<>();
            List<ParcelableTappyBleDeviceDefinition> devices = connectedTappys == null ? Collections.emptyList() : connectedTappys;
            for(ParcelableTappyBleDeviceDefinition device : devices) {
                addresses.add(device.getAddress());
            }
            for(TappyLink link : links.values()) {
                if(!addresses.contains(link.device.getAddress())) {
                    // Disconnected links stay in the map, so they can later reconnect on their
                    // existing GATT.
                    link.delegate.disconnect();
                }
            }
            for(ParcelableTappyBleDeviceDefinition device : devices) {
                connectDevice(device);
            }
        }

        /**
         * A link that is open stays as it is; one that has dropped connects again.
         */
        @Override
        public void connectDevice(ParcelableTappyBleDeviceDefinition deviceDefinition) {
            // Only a new link or one in DISCONNECTED gets connect(); links in any other state,
            // ERROR included, are left as they are.
            TappyLink link = links.get(deviceDefinition.getAddress());
            if(link == null) {
                link = new TappyLink(deviceDefinition);
                links.put(deviceDefinition.getAddress(), link);
            } else if(link.delegate.getState() != TappyBleState.DISCONNECTED) {
                return;
            }
            link.delegate.connect();
        }

        @Override
        public void disconnectDevice(ParcelableTappyBleDeviceDefinition deviceDefinition) {
            TappyLink link = linkOf(deviceDefinition);
            if(link != null) {
                // The link stays in the map and reports DISCONNECTED when the drop arrives.
                link.delegate.disconnect();
            }
        }

        @Override
        public void disconnectAll() {
            for(TappyLink link : links.values()) {
                link.delegate.disconnect();
            }
        }

        @Override
        public void close() {
            // The service and its binder stay usable; later connectDevice calls create fresh
            // links.
            closeLinks();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Closes the links before the service goes down.
        closeLinks();
        super.onDestroy();
    }
}
