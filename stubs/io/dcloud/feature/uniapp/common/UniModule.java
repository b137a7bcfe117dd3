/*
 * Stand-in for the uni-app host SDK (io.dcloud): the base class of native modules that JS calls.
 * Plain stand-in; the host sets mUniSDKInstance and hands activity results on to the module.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    /** The page instance the module belongs to; set by the host. */
    public UniSDKInstance mUniSDKInstance;

    /** Results the module does not handle itself end here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
