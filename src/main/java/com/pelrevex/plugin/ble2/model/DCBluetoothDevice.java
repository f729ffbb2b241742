/*
 * Turns either a system ScanResult or a FastBle BleDevice into one immutable value and renders it
 * as the JSONObject JS receives, under the keys name, macAddress, rssi and scanRecord. Both public
 * constructors pass their fields on to the private one, so the two sources always give the same
 * JSON shape.
 */
package com.pelrevex.plugin.ble2.model;

import android.bluetooth.le.ScanResult;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.data.BleDevice;

/**
 * A device as JS sees it, from a system scan result or from a FastBle device.
 */
public class DCBluetoothDevice {
    private final String name;
    private final String macAddress;
    private final int rssi;
    private final byte[] scanRecord;

    public DCBluetoothDevice(ScanResult result) {
        // A ScanResult may have no scan record; scanRecord then stays null and is put into the
        // JSON as null.
        this(result.getDevice().getName(), result.getDevice().getAddress(), result.getRssi(),
                result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
    }

    public DCBluetoothDevice(BleDevice device) {
        this(device.getName(), device.getMac(), device.getRssi(), device.getScanRecord());
    }

    private DCBluetoothDevice(String name, String macAddress, int rssi, byte[] scanRecord) {
        this.name = name;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("macAddress", macAddress);
        json.put("rssi", rssi);
        // The array itself goes into the JSONObject, so a caller can read it back as a byte[], as
        // startScanReportsTheDeviceThenStops does.
        json.put("scanRecord", scanRecord);
        return json;
    }
}
