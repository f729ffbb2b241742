/*
 * Holds one answer in three final fields; the two-argument constructor leaves data null, for
 * answers that are only a flag and a text.
 */
package com.pelrevex.plugin.ble2.model;

/**
 * Every answer the module gives JS. The host turns it into JSON, so the fields are public:
 * success is the flag, message the text or event word ("onScanning", "请先初始化" ...), data the payload.
 */
public class Result<T> {
    public final boolean success;
    public final String message;
    public final T data;

    public Result(boolean success, String message) {
        this(success, message, null);
    }

    public Result(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
