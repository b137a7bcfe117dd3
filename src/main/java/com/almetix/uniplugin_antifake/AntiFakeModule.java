/*
 * Exposes a uni-app JS method that opens CameraActivity for a result, and logs that activity's
 * reply. launchAntiFake passes the isDebug option on as the "debugger" extra, and onActivityResult
 * matches the reply by REQUEST_CODE.
 */
package com.almetix.uniplugin_antifake;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.almetix.uniplugin_antifake.activity.CameraActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class AntiFakeModule extends UniModule {
    public static int REQUEST_CODE = 1000;
    @UniJSMethod(uiThread = true)
    public void launchAntiFake(JSONObject options) {
        Log.d("AntiFakeModule", "launchAntiFake");

        // Only an Activity context can start an activity for a result; with any other context the
        // call does nothing.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), CameraActivity.class);
            // Missing options or a missing isDebug key both give false.
            intent.putExtra("debugger",options != null && options.getBooleanValue("isDebug")); // Put the parameter to be passed
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reply without the "respond" extra, or with another request code, goes to the base
        // handler.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            //在这里根据响应码区分处理
           Log.e("AntiFakeModule","原生页面返回----"+data.getStringExtra("respond"));
        } else {
            //其他结果码
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
