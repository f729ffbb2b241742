/*
 * Parses hex text two digits at a time into bytes, and gives an empty array for anything it cannot
 * parse.
 */
package com.pelrevex.plugin.ble2.utils;

public class ByteTool {
    /**
     * Hex text such as "0A1bff" to bytes; text that is not whole hex pairs gives an empty array.
     */
    public static byte[] Hex2Bytes(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed as 0 to 255 and narrowed, so "ff" becomes (byte) -1; "0A1" (odd
            // length) and "0G" (not hex) never get here.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
