/*
 * Runs TappyBleDelegate against Robolectric's Bluetooth shadows: with a LoopbackTappy it connects,
 * echoes written bytes back and closes, and without one it ends in ERROR.
 */
package com.calremex.tcmptappy.commlink.ble.delegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.calremex.tcmptappy.stubs.LoopbackTappy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TappyBleDelegateTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final List<Integer> states = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Every status change is recorded in order, and every notified chunk is appended to received.
     */
    private final TappyBleDelegate delegate = new TappyBleDelegate(RuntimeEnvironment.getApplication(), ADDRESS, states::add, received::writeBytes);

    @Test
    public void connectsWritesAndCloses() {
        // Answers connections at ADDRESS and echoes each RX write on TX, both posted to the main
        // looper.
        new LoopbackTappy(ADDRESS);
        // Fails because the delegate is still DISCONNECTED.
        assertFalse(delegate.write(new byte[]{1}));
        delegate.connect();
        // Runs the posted connection, which moves the delegate through discovery and the
        // descriptor write to READY.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(TappyBleState.CONNECTING, TappyBleState.CONNECTED, TappyBleState.READY), states);

        assertTrue(delegate.write(new byte[]{1, 2, 3}));
        shadowOf(Looper.getMainLooper()).idle();
        // The echoed chunk reaches the data listener only after idling runs the posted
        // notification.
        assertArrayEquals(new byte[]{1, 2, 3}, received.toByteArray());

        delegate.disconnect();
        // Checked without idling, so DISCONNECTED arrives during disconnect() itself.
        assertEquals(TappyBleState.DISCONNECTED, delegate.getState());
        delegate.close();
        assertEquals(TappyBleState.CLOSED, delegate.getState());
    }

    @Test
    public void deviceWithoutSerialServiceGivesError() {
        // No LoopbackTappy here, so the device has no serial service to discover.
        delegate.connect();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // CONNECTED is still reported before the missing service turns the link to ERROR.
        assertEquals(Arrays.asList(TappyBleState.CONNECTING, TappyBleState.CONNECTED, TappyBleState.ERROR), states);
    }
}
