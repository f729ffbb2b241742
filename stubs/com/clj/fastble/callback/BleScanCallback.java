// Replaces the FastBle library (com.clj.fastble), which no registry here serves: written from BleModule's calls.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    //每个新发现的设备回调一次
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    //每条符合规则的广播回调一次
    public abstract void onLeScan(BleDevice bleDevice);
}
