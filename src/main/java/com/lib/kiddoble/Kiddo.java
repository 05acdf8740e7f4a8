package com.lib.kiddoble;

/**
 * A band known by its Bluetooth address.
 */
public class Kiddo {

    private final String deviceAddress;

    public Kiddo(final String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
