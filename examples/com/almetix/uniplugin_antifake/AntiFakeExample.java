package com.almetix.uniplugin_antifake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.almetix.uniplugin_antifake.activity.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Does the uni-app host's part for AntiFakeModule in Robolectric (the Android host here): a host
 * page (an activity) owns the module, JS calls launchAntiFake({"isDebug": true}), and the page
 * hands the activity result on to the module. The system's part: a GL ES 2 device with a back
 * camera starts CameraActivity from the module's Intent; the example prints what the screen shows,
 * presses its close button and hands the screen's own result back. Prints the module's log too.
 * Run (see README): mvn -q -B test -Dtest=AntiFakeExample
 */
@RunWith(RobolectricTestRunner.class)
public class AntiFakeExample {

    /** The host page: passes activity results to its module, as the uni-app host does. */
    public static class HostActivity extends Activity {
        AntiFakeModule module;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            System.out.println("result to module: request " + requestCode + ", code " + resultCode + ", data " + data);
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
        // The device: GL ES 2 and a back camera.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        module.launchAntiFake(JSON.parseObject("{\"isDebug\": true}"));

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        System.out.println("started " + started.intent.getComponent().getClassName()
                + " (request " + started.requestCode + ", debugger=" + started.intent.getBooleanExtra("debugger", false) + ")");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CameraActivity screen = controller.get();
        System.out.println("filter label: " + ((TextView) screen.findViewById(R.id.tv_current_filter)).getText());
        List<String> chain = new ArrayList<>();
        for (GPUImageFilter filter : screen.filterGroup.getFilters()) chain.add(filter.getClass().getSimpleName());
        System.out.println("filter chain (saved mode " + screen.filterMode + ", table "
                + screen.getResources().getResourceEntryName(screen.lookupImageIds[screen.filterMode]) + "): " + chain);

        screen.findViewById(R.id.close_iv).performClick();
        System.out.println("close pressed, finishing: " + screen.isFinishing());
        controller.pause().stop().destroy();
        // The screen's own result goes back to the host, which hands it to the module.
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
