/*
 * Robolectric tests of MovableLayout dragging, clamping, option placement, click detection and
 * item callbacks, of LineView's tool filter, and of AppCacheDirUtil's directory choice. box builds
 * a layout in the shared parent and settles it. touch builds a single-pointer event of a chosen
 * tool type, dispatches it and idles the main looper, so each assertion sees the layout after
 * every posted task has run.
 */
package com.almetix.iapppdf;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.almetix.iapppdf.ui.viewer.LineView;
import com.almetix.iapppdf.ui.viewer.MovableLayout;
import com.almetix.uniplugin_iapppdf.AppCacheDirUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Controls for SDK callers; touches go through the parent, whose coordinates are raw. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity and parent.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RelativeLayout parent = new RelativeLayout(activity);

    /** A 100x50 image, scale 2, at (50, 60); an empty range is 300 x screenHeight. */
    private MovableLayout box(RectF range, int screenHeight) {
        activity.setContentView(parent);
        MovableLayout box = new MovableLayout(activity, parent, 300, screenHeight, new RectF(50, 60, 150, 110), range,
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), Color.WHITE, 2f, Color.BLUE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The margins put the box at (50, 60), the same corner as the image rect passed in.
        lp.setMargins(50, 60, 0, 0);
        parent.addView(box, lp);
        idle();
        // Called only after idle has let the layout pass run.
        box.calculateOptionViewHeight();
        return box;
    }

    private void press(int action, float x, float y) {
        touch(parent, action, x, y, TOOL_TYPE_FINGER);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        press(ACTION_DOWN, x0, y0);
        press(ACTION_MOVE, x1, y1);
        press(ACTION_UP, x1, y1);
    }

    @Test
    public void movableLayoutFollowsTheDragAndIsClampedAtEachEdge() {
        MovableLayout box = box(new RectF(10, 20, 290, 390), 1000);
        press(ACTION_DOWN, 100, 80);
        press(ACTION_MOVE, 130, 120);
        // Worked: moving from (100, 80) to (130, 120) is a shift of (30, 40), taking the box from
        // (50, 60) to (80, 100).
        assertEquals(List.of(80, 100), pos(box));
        // Far off the top-left, the box stops at the range's left and top.
        press(ACTION_MOVE, -900, -900);
        assertEquals(List.of(10, 20), pos(box));
        press(ACTION_MOVE, 2000, 2000);
        assertEquals(List.of(290, 390), List.of(box.getRight(), box.getBottom()));
        List<Integer> dropped = pos(box);
        press(ACTION_UP, 2000, 2000);
        // Lifting the finger leaves the box where the last move put it.
        assertEquals(dropped, pos(box));
    }

    @Test
    public void optionsShowBelowTheImageOrAboveWhenTheRoomUnderItIsShort() {
        MovableLayout box = box(new RectF(), 400);
        View image = box.getChildAt(0), confirm = box.findViewById(1), cancel = box.findViewById(2);
        // Options start hidden; the drag below makes them show.
        assertEquals(View.GONE, confirm.getVisibility());
        drag(100, 80, 110, 100);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(List.of(60, 80), pos(box));
        // With room under the image, confirm sits below it and cancel below confirm.
        assertTrue(confirm.getTop() >= image.getBottom() && cancel.getTop() > confirm.getTop());

        press(ACTION_DOWN, 100, 100);
        press(ACTION_MOVE, 100, 900);
        int droppedTop = box.getTop(), imageTop = box.getTop() + image.getTop();
        press(ACTION_UP, 100, 900);
        assertEquals(imageTop, box.getTop() + image.getTop());
        assertEquals(400, box.getBottom());
        assertSame(cancel, box.getChildAt(0));
        assertSame(image, box.getChildAt(3));
        // The drop pins the box's bottom at 400 and puts the options above the image by reordering
        // children. The box top rises while the image keeps its screen position.
        assertTrue(confirm.getBottom() <= image.getTop() && box.getTop() < droppedTop);
    }

    @Test
    public void pressReleasedInPlaceIsAClickAndADragIsNot() {
        MovableLayout box = box(new RectF(), 400);
        int[] clicks = {0};
        box.setOnClickListener(v -> clicks[0]++);
        // A 2-pixel move on both axes still counts as a click; 3 pixels along x alone does not.
        drag(100, 80, 102, 82);
        assertEquals(1, clicks[0]);
        drag(100, 80, 103, 80);
        assertEquals(1, clicks[0]);
    }

    @Test
    public void confirmAndCancelReportTheirIdAndTheImageFrame() {
        MovableLayout box = box(new RectF(), 400);
        List<Object> got = new ArrayList<>();
        box.setOnItemClickListener((id, frame) -> { got.add(id); got.add(frame); });
        drag(100, 80, 120, 90);
        for (int id = 1; id <= 2; id++) {
            View option = box.findViewById(id);
            // Parent coordinates: box offset plus option offset, 10 pixels inside the option.
            float x = box.getLeft() + option.getLeft() + 10, y = box.getTop() + option.getTop() + 10;
            press(ACTION_DOWN, x, y);
            press(ACTION_UP, x, y);
        }
        View image = box.getChildAt(0);
        float left = box.getLeft() + image.getLeft() + 2f, top = box.getTop() + image.getTop() + 2f;
        // The reported frame starts 2 pixels in from the image view's top-left and has the
        // bitmap's 100x50 size.
        RectF frame = new RectF(left, top, left + 100, top + 50);
        assertEquals(List.of(1, frame, 2, frame), got);
    }

    @Test
    public void lineViewReportsAStylusLineAndIgnoresAFinger() {
        LineView line = new LineView(activity, 3f, Color.RED);
        activity.setContentView(line);
        List<PointF> got = new ArrayList<>();
        line.setOnSaveLineListener((start, end) -> { got.add(new PointF(start.x, start.y)); got.add(new PointF(end.x, end.y)); });
        // Stylus pass first, then the same strokes with a finger, which must add nothing.
        for (int tool : new int[]{TOOL_TYPE_STYLUS, TOOL_TYPE_FINGER}) {
            touch(line, ACTION_DOWN, 10, 20, tool);
            touch(line, ACTION_MOVE, 50, 60, tool);
            touch(line, ACTION_UP, 110, 120, tool);
        }
        // Only the down and up points are reported, not the move point.
        assertEquals(List.of(new PointF(10, 20), new PointF(110, 120)), got);
    }

    @Test
    public void cacheDirectoryIsExternalWhenMountedElseInternal() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted: an empty name gives the external cache dir, and a name gives the external files
        // dir of that name.
        assertDir(activity.getExternalCacheDir(), AppCacheDirUtil.getCacheDirectory(activity, ""));
        assertDir(activity.getExternalFilesDir("pics"), AppCacheDirUtil.getCacheDirectory(activity, "pics"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertDir(activity.getCacheDir(), AppCacheDirUtil.getCacheDirectory(activity, ""));
        File named = new File(activity.getFilesDir(), "pics");
        assertFalse(named.exists());
        // Removed: the named directory under getFilesDir, absent before, exists after the call.
        assertDir(named, AppCacheDirUtil.getCacheDirectory(activity, "pics"));
    }

    private static void assertDir(File expected, File got) {
        assertTrue(expected.equals(got) && got.isDirectory());
    }

    private static List<Integer> pos(View v) {
        return List.of(v.getLeft(), v.getTop());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View target, int action, float x, float y, int toolType) {
        PointerProperties p = new PointerProperties();
        p.toolType = toolType;
        PointerCoords c = new PointerCoords();
        c.setAxisValue(AXIS_X, x);
        c.setAxisValue(AXIS_Y, y);
        // One pointer, zero times and state, precision 1 on both axes, default device, source and
        // flags.
        MotionEvent e = obtain(0, 0, action, 1, new PointerProperties[]{p}, new PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, 0, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }
}
