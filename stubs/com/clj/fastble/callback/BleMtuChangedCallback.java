// Replaces the FastBle library (com.clj.fastble), which no registry here serves: written from BleModule's calls.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
