/*
 * Carries a Tappy's name and Bluetooth address across the binder, writing both strings into a
 * Parcel and reading them back in the same order through CREATOR.
 */
package com.calremex.tcmptappy.tappy.ble;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Tappy reachable over BLE, as it crosses the service's binder: its name and its Bluetooth
 * address.
 */
public class ParcelableTappyBleDeviceDefinition implements Parcelable {
    private final String name;
    private final String address;

    /**
     * Neither value is checked; writeString and readString also carry null.
     */
    public ParcelableTappyBleDeviceDefinition(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        // The object holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * CREATOR reads the fields back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Name first, then address.
        dest.writeString(name);
        dest.writeString(address);
    }

    public static final Parcelable.Creator<ParcelableTappyBleDeviceDefinition> CREATOR = new Parcelable.Creator<ParcelableTappyBleDeviceDefinition>() {
        @Override
        public ParcelableTappyBleDeviceDefinition createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString() fills name and the
            // second fills address.
            return new ParcelableTappyBleDeviceDefinition(in.readString(), in.readString());
        }

        @Override
        public ParcelableTappyBleDeviceDefinition[] newArray(int size) {
            // Used when arrays or lists of definitions are read from a Parcel.
            return new ParcelableTappyBleDeviceDefinition[size];
        }
    };
}
