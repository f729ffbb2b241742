// Replaces the FastBle library (com.clj.fastble), which no registry here serves: written from BleModule's calls.
package com.clj.fastble.scan;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What a scan looks for: service UUIDs (any of them, filtered by the system), a MAC, names (exact, or
 * contained with fuzzy), how long it runs (ms, 0 for no end) and connectGatt's autoConnect.
 */
public class BleScanRuleConfig {
    private UUID[] serviceUuids;
    private String[] deviceNames;
    private String deviceMac;
    private boolean autoConnect;
    private boolean fuzzy;
    private long scanTimeOut = 10000;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public List<ScanFilter> getScanFilters() {
        if (serviceUuids == null) {
            return null;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        return filters;
    }

    public boolean matches(BleDevice device) {
        if (deviceMac != null && !deviceMac.equalsIgnoreCase(device.getMac())) {
            return false;
        }
        if (deviceNames == null) {
            return true;
        }
        String name = device.getName();
        for (String deviceName : deviceNames) {
            if (name != null && (fuzzy ? name.contains(deviceName) : name.equals(deviceName))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.deviceMac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        /**
         * In this stub, build gives back the one config the builder edits, so setter calls after
         * build still change a config already built; FastBle's build instead copies the builder's
         * values into a new config on each call.
         */
        public BleScanRuleConfig build() {
            return config;
        }
    }
}
