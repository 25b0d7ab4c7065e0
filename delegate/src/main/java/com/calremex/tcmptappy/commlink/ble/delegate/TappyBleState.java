/*
 * Plain int codes for connection states; no state uses the value 1.
 */
package com.calremex.tcmptappy.commlink.ble.delegate;

public interface TappyBleState {
    int ERROR = 0;
    int DISCONNECTED = 2;
    int CONNECTING = 3;
    int CONNECTED = 4;
    int READY = 5;
    int CLOSED = 6;
}
