package com.calremex.tcmptappy.tappy.ble.service;

import static com.calremex.tcmptappy.commlink.ble.delegate.TappyBleState.CLOSED;
import static com.calremex.tcmptappy.commlink.ble.delegate.TappyBleState.CONNECTED;
import static com.calremex.tcmptappy.commlink.ble.delegate.TappyBleState.CONNECTING;
import static com.calremex.tcmptappy.commlink.ble.delegate.TappyBleState.DISCONNECTED;
import static com.calremex.tcmptappy.commlink.ble.delegate.TappyBleState.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.calremex.tcmptappy.stubs.LoopbackTappy;
import com.calremex.tcmptappy.tappy.ble.ParcelableTappyBleDeviceDefinition;
import com.calremex.tcmptappy.tcmp.RawTCMPMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class TappyBleServiceTest {
    private static final ParcelableTappyBleDeviceDefinition TAPPY = new ParcelableTappyBleDeviceDefinition("Tappy", "00:11:22:33:44:55");
    private static final ParcelableTappyBleDeviceDefinition OTHER = new ParcelableTappyBleDeviceDefinition("Other", "00:11:22:33:44:66");
    /**
     * Its payload 0x7E 0x7D must be escaped on the way out and restored on the way back.
     */
    private static final byte[] PACKET = new RawTCMPMessage(new byte[]{0x00, 0x01}, (byte) 0x02, new byte[]{0x7E, 0x7D}).toByteArray();

    /**
     * Each entry reads as the device name, a space, then the status code or the message bytes.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> unparsable = new ArrayList<>();
    private IBleTappyServiceIPC service;

    /**
     * A binder that is not local, so that asInterface gives a Proxy and every call is parceled.
     */
    static IBinder remote(IBinder local) {
        // A plain Binder has no local interface attached, so asInterface returns a Proxy whose
        // calls go through transact and are handed on to the local stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    static IBleTappyMessageCallback messageCallback(Consumer<String> received) {
        // Callbacks are wrapped the same way, so the service's calls to them parcel the device
        // definition too.
        return IBleTappyMessageCallback.Stub.asInterface(remote(new IBleTappyMessageCallback.Stub() {
            @Override
            public void onMessageReceived(ParcelableTappyBleDeviceDefinition device, byte[] messageData) {
                received.accept(device.getName() + " " + Arrays.toString(messageData));
            }
        }));
    }

    static IBleTappyStatusCallback statusCallback(Consumer<String> received) {
        return IBleTappyStatusCallback.Stub.asInterface(remote(new IBleTappyStatusCallback.Stub() {
            @Override
            public void onTappyBleStatus(ParcelableTappyBleDeviceDefinition device, int statusCode) {
                received.accept(device.getName() + " " + statusCode);
            }
        }));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void bind() throws RemoteException {
        new LoopbackTappy(TAPPY.getAddress());
        new LoopbackTappy(OTHER.getAddress());
        service = IBleTappyServiceIPC.Stub.asInterface(remote(Robolectric.buildService(TappyBleService.class).create().get().onBind(new Intent())));
        service.setOnTappyStatusChangedListener(statusCallback(statuses::add));
        service.setMessageReceivedCallback(messageCallback(messages::add));
        service.setUnparsableMessageReceivedCallback(messageCallback(unparsable::add));
    }

    @Test
    public void connectsAndPassesMessagesBothWays() throws RemoteException {
        service.connectDevice(TAPPY);
        idle();
        // The status callback sees the same three steps as the delegate.
        assertEquals(Arrays.asList("Tappy " + CONNECTING, "Tappy " + CONNECTED, "Tappy " + READY), statuses);
        assertEquals(READY, service.getTappyStatusSync(TAPPY));
        List<String> answer = new ArrayList<>();
        // getTappyStatus answers before the call returns.
        service.getTappyStatus(TAPPY, statusCallback(answer::add));
        assertEquals(Collections.singletonList("Tappy " + READY), answer);

        // The valid packet is echoed, unframed and passes RawTCMPMessage's checks; [1, 2, 3] is
        // framed and echoed too but fails the length check.
        service.sendMessage(TAPPY, PACKET);
        service.sendMessage(TAPPY, new byte[]{1, 2, 3});
        idle();
        assertEquals(Collections.singletonList("Tappy " + Arrays.toString(PACKET)), messages);
        assertEquals(Collections.singletonList("Tappy [1, 2, 3]"), unparsable);
    }

    @Test
    public void setConnectedDevicesAndBroadcast() throws RemoteException {
        service.setConnectedDevices(Collections.singletonList(TAPPY));
        idle();
        // TAPPY is not in the new list, so it is disconnected but stays linked, while OTHER gets a
        // new link.
        service.setConnectedDevices(Collections.singletonList(OTHER));
        idle();
        assertEquals(DISCONNECTED, service.getTappyStatusSync(TAPPY));
        assertEquals(READY, service.getTappyStatusSync(OTHER));

        // TAPPY's link is DISCONNECTED, so this reconnects it on its existing GATT.
        service.connectDevice(TAPPY);
        service.broadcastMessage(PACKET);
        idle();
        // Sorted, since the order in which the links are iterated is not what is checked.
        Collections.sort(messages);
        assertEquals(Arrays.asList("Other " + Arrays.toString(PACKET), "Tappy " + Arrays.toString(PACKET)), messages);
    }

    @Test
    public void disconnectsAndCloses() throws RemoteException {
        service.connectDevice(TAPPY);
        service.connectDevice(OTHER);
        idle();
        service.disconnectDevice(TAPPY);
        // Checked without idling, so the disconnect is reported during the call.
        assertEquals(DISCONNECTED, service.getTappyStatusSync(TAPPY));
        service.disconnectAll();
        assertEquals(DISCONNECTED, service.getTappyStatusSync(OTHER));
        statuses.clear();
        service.close();
        // close() reports CLOSED once for each link still in the map.
        assertEquals(Arrays.asList("Tappy " + CLOSED, "Other " + CLOSED), statuses);
    }

    @Test
    public void unregisteredCallbacksAndUnlinkedDevicesHearNothing() throws RemoteException {
        service.connectDevice(TAPPY);
        idle();
        // OTHER has no link, so the message is ignored and its status reads DISCONNECTED.
        service.sendMessage(OTHER, PACKET);
        assertEquals(DISCONNECTED, service.getTappyStatusSync(OTHER));
        service.unregisterMessageReceivedCallback();
        service.unregisterUnparsableMessageReceivedCallback();
        service.unregisterOnTappyStatusChangedListener();
        service.sendMessage(TAPPY, PACKET);
        service.sendMessage(TAPPY, new byte[]{1});
        service.disconnectDevice(TAPPY);
        idle();
        assertTrue(messages.isEmpty() && unparsable.isEmpty());
        // Only CONNECTING, CONNECTED and READY from the first connect were recorded; nothing after
        // the unregister calls reaches the lists.
        assertEquals(3, statuses.size());

        // A local stub that always throws RemoteException on status changes.
        service.setOnTappyStatusChangedListener(new IBleTappyStatusCallback.Stub() {
            @Override
            public void onTappyBleStatus(ParcelableTappyBleDeviceDefinition device, int statusCode) throws RemoteException {
                throw new RemoteException("client gone");
            }
        });
        service.connectDevice(TAPPY);
        idle();
        // The thrown exception is only logged, so TAPPY, disconnected above, still reconnects to
        // READY.
        assertEquals(READY, service.getTappyStatusSync(TAPPY));
    }
}
