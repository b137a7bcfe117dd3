package com.almetix.uniplugin_antifake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Does the uni-app host's part for AntiFakeModule in Robolectric (the Android host here): a host
 * page (an activity) owns the module, JS calls launchAntiFake({"isDebug": true}), and the page
 * hands the activity result on to the module. Prints the started screen and the module's log.
 * Run (see README): mvn -q -B test -Dtest=AntiFakeExample
 */
@RunWith(RobolectricTestRunner.class)
public class AntiFakeExample {

    /** The host page: passes activity results to its module, as the uni-app host does. */
    public static class HostActivity extends Activity {
        AntiFakeModule module;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void run() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ShadowLog.stream = System.out;
        AntiFakeModule module = new AntiFakeModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        host.module = module;

        module.launchAntiFake(JSON.parseObject("{\"isDebug\": true}"));

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        System.out.println("started " + started.intent.getComponent().getClassName()
                + " (request " + started.requestCode + ", debugger=" + started.intent.getBooleanExtra("debugger", false) + ")");
        // The started screen answers; the host hands its result to the module.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("respond", "ok"));
    }
}
