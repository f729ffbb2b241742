// Stand-in for the uni-app runtime (the host program that loads this module): only what BleModule uses.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Base class of native modules; the host sets mUniSDKInstance and forwards its activity's results.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
