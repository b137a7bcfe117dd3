/*
 * Stand-in for the uni-app host SDK (io.dcloud): the page instance a module belongs to. Plain
 * stand-in; it only carries the Android context the host page runs in.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
