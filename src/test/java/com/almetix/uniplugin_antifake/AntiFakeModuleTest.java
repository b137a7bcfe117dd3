/*
 * Tests AntiFakeModule under Robolectric. launchAntiFake must start CameraActivity for result from
 * the Activity held by mUniSDKInstance, turning the isDebug option into the debugger extra.
 * onActivityResult must log only results that have its request code and carry a respond extra.
 */
package com.almetix.uniplugin_antifake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.almetix.uniplugin_antifake.activity.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class AntiFakeModuleTest {
    private Activity host;
    private AntiFakeModule module;

    @Before
    public void setUp() {
        // A real created Activity, so the module's startActivityForResult is recorded on its
        // shadow.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new AntiFakeModule();
        // The module takes its host context from this field.
        module.mUniSDKInstance = new UniSDKInstance(host);
    }

    private static JSONObject options(boolean debug) {
        JSONObject options = new JSONObject();
        options.put("isDebug", debug);
        return options;
    }

    @Test
    public void launchStartsCameraActivityWithDebuggerExtra() {
        for (boolean debug : new boolean[]{true, false}) {
            module.launchAntiFake(options(debug));
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(AntiFakeModule.REQUEST_CODE, started.requestCode);
            // The default is the opposite of the expected value, so an absent extra fails the
            // check.
            assertEquals(debug, started.intent.getBooleanExtra("debugger", !debug));
        }
    }

    @Test
    public void launchWithoutDebugFlagStartsCameraWithDebuggerOff() {
        // Both an empty options object and null options default to debugger off.
        for (JSONObject options : new JSONObject[]{new JSONObject(), null}) {
            module.launchAntiFake(options);
            assertFalse(shadowOf(host).getNextStartedActivityForResult().intent.getBooleanExtra("debugger", true));
        }
    }

    @Test
    public void launchWithoutActivityContextStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Neither an Application context nor a null instance starts anything or throws.
        module.mUniSDKInstance = new UniSDKInstance(app);
        module.launchAntiFake(options(true));
        module.mUniSDKInstance = null;
        module.launchAntiFake(options(true));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void onlyResultWithRespondIsHandled() {
        // Of these four results, only the first has both the request code and a respond extra.
        module.onActivityResult(AntiFakeModule.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("respond", "ok"));
        module.onActivityResult(AntiFakeModule.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        module.onActivityResult(AntiFakeModule.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        module.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("respond", "other"));
        // ShadowLog keeps android.util.Log output per tag; handled results are logged with this
        // prefix followed by the respond value.
        List<String> handled = ShadowLog.getLogsForTag("AntiFakeModule").stream()
                .map(item -> item.msg).filter(msg -> msg.startsWith("原生页面返回")).collect(Collectors.toList());
        assertEquals(List.of("原生页面返回----ok"), handled);
    }
}
