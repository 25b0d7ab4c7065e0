/*
 * Drives one GATT connection through a fixed chain of callbacks: connect() opens it, a successful
 * connection starts service discovery, discovery turns on TX notifications by writing the client
 * configuration descriptor, and that write's result gives READY or ERROR. The callbacks fill rx
 * and state, which write() then reads, so bytes go out only after the chain has ended in READY.
 * Notified TX values go straight to the data listener. Each state, set by callbacks or by the
 * public methods, passes through setState to the status listener.
 */
package com.calremex.tcmptappy.commlink.ble.delegate;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * The BLE link to one Tappy: its serial service carries bytes both ways, RX from the phone and TX
 * notified by the Tappy. Every change of state goes to the status listener.
 */
public class TappyBleDelegate {
    public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_CHARACTERISTIC_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final String address;
    private final TappyBleStatusChangedListener statusListener;
    private final TappyBleDataReceivedListener dataListener;
    /**
     * Written from GATT callbacks and from callers, so it is volatile; it starts DISCONNECTED
     * until connect() runs.
     */
    private volatile int state = TappyBleState.DISCONNECTED;
    /**
     * Kept after disconnect() so connect() can reuse it; only close() sets it back to null.
     */
    private BluetoothGatt gatt;
    /**
     * Set during discovery; null until then, and possibly after a failed discovery.
     */
    private BluetoothGattCharacteristic rx;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any failed status reports ERROR, whatever newState says.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                setState(TappyBleState.ERROR);
            } else if(newState == BluetoothProfile.STATE_CONNECTED) {
                // CONNECTED comes before discovery, so the link cannot be written to yet.
                setState(TappyBleState.CONNECTED);
                // If discovery cannot start, ERROR follows right after CONNECTED.
                if(!gatt.discoverServices()) {
                    setState(TappyBleState.ERROR);
                }
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                setState(TappyBleState.DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERIAL_SERVICE_UUID);
            // Each lookup goes to null when the one before it did, so a missing service,
            // characteristic or descriptor all reach the ERROR branch below.
            BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX_CHARACTERISTIC_UUID);
            rx = service == null ? null : service.getCharacteristic(RX_CHARACTERISTIC_UUID);
            BluetoothGattDescriptor configuration = tx == null ? null : tx.getDescriptor(CLIENT_CONFIGURATION_UUID);
            if(status != BluetoothGatt.GATT_SUCCESS || rx == null || configuration == null) {
                setState(TappyBleState.ERROR);
                return;
            }
            // Turns on notifications on the phone's side only; the descriptor write tells the
            // Tappy to send them, and its result is what reports READY.
            gatt.setCharacteristicNotification(tx, true);
            configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(configuration);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The only descriptor this class writes is the client configuration, so its outcome
            // decides READY or ERROR.
            setState(status == BluetoothGatt.GATT_SUCCESS ? TappyBleState.READY : TappyBleState.ERROR);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Values from other characteristics are ignored.
            if(TX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                dataListener.onDataReceived(characteristic.getValue());
            }
        }
    };

    /**
     * Touches no Bluetooth; nothing happens until connect().
     */
    public TappyBleDelegate(Context context, String address, TappyBleStatusChangedListener statusListener, TappyBleDataReceivedListener dataListener) {
        this.context = context;
        this.address = address;
        this.statusListener = statusListener;
        this.dataListener = dataListener;
    }

    /**
     * @return one of TappyBleState's codes
     */
    public int getState() {
        return state;
    }

    /**
     * Opens the link, or opens it again on the same GATT after a disconnect.
     */
    public void connect() {
        // Reported first, so the listener sees CONNECTING even when the reconnect below fails at
        // once.
        setState(TappyBleState.CONNECTING);
        if(gatt == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // autoConnect is false, so this makes a direct connection attempt.
            gatt = manager.getAdapter().getRemoteDevice(address).connectGatt(context, false, callback);
        } else if(!gatt.connect()) {
            setState(TappyBleState.ERROR);
        }
    }

    /**
     * @return whether the bytes were written, which takes a READY link
     */
    public boolean write(byte[] data) {
        // Also keeps rx, which is null before discovery, from being used.
        if(state != TappyBleState.READY) {
            return false;
        }
        rx.setValue(data);
        // True means the write was started; its completion is not waited for.
        return gatt.writeCharacteristic(rx);
    }

    /**
     * The link's drop then reports DISCONNECTED.
     */
    public void disconnect() {
        // Keeps the GATT object, so a later connect() goes through gatt.connect().
        if(gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        if(gatt != null) {
            gatt.close();
            gatt = null;
        }
        // Reported even when there was no GATT to close.
        setState(TappyBleState.CLOSED);
    }

    /**
     * State is stored before the listener is told, so a listener that calls getState() sees the
     * new value.
     */
    private void setState(int newState) {
        state = newState;
        statusListener.onNewStatus(newState);
    }
}
