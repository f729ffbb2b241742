// Stand-in for the uni-app runtime (the host program that loads this module): only what BleModule uses.
package io.dcloud.feature.uniapp.bridge;

/**
 * A JS callback, implemented by the host for each callback that JS passes in.
 */
public interface UniJSCallback {
    //回调一次，之后释放
    void invoke(Object data);

    //回调，之后继续监听
    void invokeAndKeepAlive(Object data);
}
