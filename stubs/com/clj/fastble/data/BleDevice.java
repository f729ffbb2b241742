// Replaces the FastBle library (com.clj.fastble), which no registry here serves: written from BleModule's calls.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A remote device, with the RSSI and advertisement record it was last seen with (none when it was
 * connected by address).
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
