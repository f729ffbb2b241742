// Stand-in for the uni-app runtime (the host program that loads this module): its activity.
package io.dcloud.feature.uniapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The host's activity: it loads a module on itself and forwards its permission and activity results
 * to it, as the runtime does.
 */
public class UniHostActivity extends Activity {
    private UniModule module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
    }

    public <T extends UniModule> T load(T module) {
        module.mUniSDKInstance = new UniSDKInstance(this);
        this.module = module;
        return module;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        module.onActivityResult(requestCode, resultCode, data);
    }
}
