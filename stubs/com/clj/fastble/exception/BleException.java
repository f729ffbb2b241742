// Replaces the FastBle library (com.clj.fastble), which no registry here serves: written from BleModule's calls.
package com.clj.fastble.exception;

public class BleException extends Exception {
    //操作超时
    public static final int ERROR_CODE_TIMEOUT = 100;
    //GATT返回失败状态
    public static final int ERROR_CODE_GATT = 101;
    //未找到服务或特征，或系统拒绝了操作
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;

    public BleException(int code, String description) {
        super(description);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return getMessage();
    }
}
