/*
 * Drives CameraActivity under Robolectric on a device that reports GL ES 2 and two cameras. It
 * checks the GPUImage chain of lookup, contrast and sharpen filters, the back camera preview
 * across pause and resume, and the debug filter picker. The chosen lookup mode is stored as
 * filter_mode in the AntifakeSp preferences and read back when the activity starts. setUp
 * registers the camera info before start() builds any activity.
 */
package com.almetix.uniplugin_antifake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.uniplugin_antifake.activity.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;

// A small screen: the 200x267 preview view is best served by the 320x240 preview size.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w200dp-h300dp")
public class CameraActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Host set-up: a GL ES 2 device with a front camera (0) and a back camera (1).
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 reads as 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            // Front is index 0 and back is index 1; the preview test expects index 1 to be opened.
            ShadowCamera.addCameraInfo(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 0 : 1, info);
        }
        // The file the activity reads filter_mode from, so tests can seed and check it.
        prefs = app.getSharedPreferences("AntifakeSp", Context.MODE_PRIVATE);
    }

    private static ActivityController<CameraActivity> start(boolean debug) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("debugger", debug);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // Idles the main looper so work posted during set-up, such as starting the preview after
        // layout, runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Camera camera(CameraActivity activity) {
        // Reads the private camera field of the activity's camera wrapper to reach the
        // android.hardware.Camera it drives.
        return ReflectionHelpers.getField(activity.camera, "camera");
    }

    private static boolean lookupIs(CameraActivity activity, int mode) {
        // Compares the first filter's lookup bitmap pixel by pixel with the resource image for the
        // given mode.
        Bitmap expected = BitmapFactory.decodeResource(activity.getResources(), activity.lookupImageIds[mode]);
        return ((GPUImageLookupFilter) activity.filterGroup.getFilters().get(0)).getBitmap().sameAs(expected);
    }

    @Test
    public void previewRunsThroughDefaultFilterChainWhileResumed() {
        ActivityController<CameraActivity> controller = start(false);
        CameraActivity activity = controller.get();
        // With no stored filter_mode the activity uses mode 10, the last of the 11 picker entries.
        assertEquals(10, activity.filterMode);
        assertTrue(lookupIs(activity, 10));
        assertEquals(3, activity.filterGroup.getFilters().size());
        assertTrue(activity.filterGroup.getFilters().get(1) instanceof GPUImageContrastFilter);
        assertTrue(activity.filterGroup.getFilters().get(2) instanceof GPUImageSharpenFilter);

        // Resumed after the first layout: the back camera previews at the size fitting the view.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = camera(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(320, camera.getParameters().getPreviewSize().width);
        List<Object> frames = new ArrayList<>();
        activity.camera.setOnPreviewFrameListener((data, width, height) -> frames.add(data.length + ":" + width + "x" + height));
        // 320*240*3/2 = 115200 bytes, one 4:2:0 frame at the preview size; the listener receives
        // that buffer along with the size.
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertEquals("[115200:320x240]", frames.toString());

        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        // camera(activity) is read again afterwards instead of reusing the released object.
        controller.resume();
        // Laid out already: the preview restarts at once.
        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }

    @Test
    public void closeFinishes() {
        CameraActivity activity = start(false).get();
        activity.findViewById(R.id.close_iv).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void debugPickerAppliesAndStoresChosenFilter() {
        // commit() writes synchronously, so the value is in place before the activity reads it.
        prefs.edit().putInt("filter_mode", 3).commit();
        CameraActivity activity = start(true).get();
        TextView label = activity.findViewById(R.id.tv_current_filter);
        // The label numbers filters from 1, so stored mode 3 shows as 4.
        assertEquals("滤镜 4", label.getText().toString());
        assertTrue(lookupIs(activity, 3));

        label.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.filter_lv);
        assertEquals(11, list.getAdapter().getCount());
        // Clicking the row view built for position 5 picks mode 5.
        list.getAdapter().getView(5, null, list).performClick();

        // The pick closes the dialog, updates the label, swaps the lookup image and stores the
        // mode.
        assertFalse(dialog.isShowing());
        assertEquals("滤镜 6", label.getText().toString());
        assertTrue(lookupIs(activity, 5));
        assertEquals(5, prefs.getInt("filter_mode", -1));
        // A fresh activity restores the stored mode.
        CameraActivity next = start(true).get();
        assertEquals(5, next.filterMode);
        assertTrue(lookupIs(next, 5));
    }
}
