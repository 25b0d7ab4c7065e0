/*
 * Callback that receives a connection status as a bare int.
 */
package com.calremex.tcmptappy.commlink.ble.delegate;

public interface TappyBleStatusChangedListener {
    void onNewStatus(int newStatus);
}
