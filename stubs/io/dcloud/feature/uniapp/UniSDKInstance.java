// Stand-in for the uni-app runtime (the host program that loads this module): only what BleModule uses.
package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * The page instance the host gives each module; its context is the host's activity.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
