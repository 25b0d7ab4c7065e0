package com.calremex.tcmptappy.commlink.ble.delegate;

public interface TappyBleDataReceivedListener {
    /**
     * The bytes of one notification from the Tappy, which need not hold a whole message.
     */
    void onDataReceived(byte[] data);
}
