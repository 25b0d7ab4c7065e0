package com.calremex.tcmptappy.tappy.ble.service;

import static com.calremex.tcmptappy.tappy.ble.service.TappyBleServiceTest.idle;
import static com.calremex.tcmptappy.tappy.ble.service.TappyBleServiceTest.messageCallback;
import static com.calremex.tcmptappy.tappy.ble.service.TappyBleServiceTest.remote;
import static com.calremex.tcmptappy.tappy.ble.service.TappyBleServiceTest.statusCallback;

import android.content.Intent;
import android.os.RemoteException;

import com.calremex.tcmptappy.stubs.LoopbackTappy;
import com.calremex.tcmptappy.tappy.ble.ParcelableTappyBleDeviceDefinition;
import com.calremex.tcmptappy.tcmp.RawTCMPMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not part of the test run: TappyBleService in Robolectric, its host here,
 * bound as from another process, with one LoopbackTappy stand-in. It connects, sends one TCMP
 * packet and prints each status change and the message that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class TappyBleServiceStart {
    @Test
    public void start() throws RemoteException {
        ParcelableTappyBleDeviceDefinition tappy = new ParcelableTappyBleDeviceDefinition("Tappy", "00:11:22:33:44:55");
        new LoopbackTappy(tappy.getAddress());
        IBleTappyServiceIPC service = IBleTappyServiceIPC.Stub.asInterface(remote(Robolectric.buildService(TappyBleService.class).create().get().onBind(new Intent())));
        service.setOnTappyStatusChangedListener(statusCallback(status -> System.out.println("status: " + status)));
        service.setMessageReceivedCallback(messageCallback(message -> System.out.println("message: " + message)));

        service.connectDevice(tappy);
        idle();
        service.sendMessage(tappy, new RawTCMPMessage(new byte[]{0x00, 0x00}, (byte) 0xFF, new byte[0]).toByteArray());
        idle();
        service.close();
    }
}
