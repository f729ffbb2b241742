// Replaces the FastBle library (com.clj.fastble), which no registry here serves: written from BleModule's calls.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {
    //每写完一包回调一次
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
