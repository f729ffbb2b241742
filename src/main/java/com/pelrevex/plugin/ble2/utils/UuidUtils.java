/*
 * Widens a four-character short UUID string onto the Bluetooth base UUID; any other string passes
 * through unchanged.
 */
package com.pelrevex.plugin.ble2.utils;

public class UuidUtils {
    /**
     * A 16-bit UUID of 4 hex digits ("fee9") to the full form on the Bluetooth base UUID
     * (0000fee9-0000-1000-8000-00805f9b34fb); any other value is returned as given.
     */
    public static String uuid16To128(String uuid) {
        // Only the length is checked, and a null uuid throws NullPointerException.
        return uuid.length() == 4 ? "0000" + uuid.toLowerCase() + "-0000-1000-8000-00805f9b34fb" : uuid;
    }
}
