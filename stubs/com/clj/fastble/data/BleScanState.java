// Replaces the FastBle library (com.clj.fastble), which no registry here serves: written from BleModule's calls.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
