/*
 * Drives MovableLayout, LineView and AppCacheDirUtil in Robolectric with synthetic touch events
 * and clicks, and prints what comes back. The run has three stages. First it builds a box inside a
 * RelativeLayout, drags it twice through the parent and clicks its two option views. Then it swaps
 * in a LineView and draws one stroke with a stylus and one with a finger. Last, it asks for cache
 * directories under two storage states. touch builds every event, and it idles the main looper
 * after each dispatch so posted work has run before the next step reads anything.
 */
package com.almetix.iapppdf;

import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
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

/** Uses the controls as a caller does, printing what comes back. Run: mvn -q -B test -Dtest=ControlsExample */
@RunWith(RobolectricTestRunner.class)
public class ControlsExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        // The rect spans 120-20 = 100 by 80-30 = 50, the same size as the 100x50 bitmap passed
        // with it.
        MovableLayout box = new MovableLayout(activity, parent, 300, 400, new RectF(20, 30, 120, 80), new RectF(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), Color.WHITE, 1f, Color.BLUE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The margins repeat the rect's left and top (20, 30), so the box is first laid out where
        // the rect places it.
        lp.setMargins(20, 30, 0, 0);
        parent.addView(box, lp);
        // Lets the queued layout pass run before calculateOptionViewHeight is called.
        shadowOf(Looper.getMainLooper()).idle();
        box.calculateOptionViewHeight();
        box.setOnItemClickListener((id, frame) -> System.out.println("item " + id + " frame " + frame));
        // Drags through the parent (its coordinates are raw), the second past the range.
        for (int[] d : new int[][]{{50, 50, 90, 100}, {100, 110, 600, 1010}}) {
            touch(parent, ACTION_DOWN, d[0], d[1], TOOL_TYPE_FINGER);
            touch(parent, ACTION_MOVE, d[2], d[3], TOOL_TYPE_FINGER);
            touch(parent, ACTION_UP, d[2], d[3], TOOL_TYPE_FINGER);
            // Which option view sits at child index 0 decides the printed word: id 2 first prints
            // "above", anything else prints "below".
            System.out.println("box at " + box.getLeft() + "," + box.getTop() + ", options "
                    + (box.getChildAt(0).getId() == 2 ? "above" : "below"));
        }
        // Clicks the views with ids 1 and 2 found inside the box, so the listener lambda set above
        // prints for each one it receives.
        for (int id = 1; id <= 2; id++) box.findViewById(id).performClick();

        LineView line = new LineView(activity, 3f, Color.RED);
        // Replacing the content view detaches the parent and box, so the later touches reach only
        // the line view.
        activity.setContentView(line);
        line.setOnSaveLineListener((start, end) -> System.out.println("line " + start + " -> " + end));
        // Both tools get the same DOWN at (10, 20) and UP at (110, 120) with no MOVE between, so
        // the prints differ only by tool type.
        for (int tool : new int[]{TOOL_TYPE_STYLUS, TOOL_TYPE_FINGER}) {
            System.out.println(tool == TOOL_TYPE_STYLUS ? "stylus:" : "finger:");
            touch(line, ACTION_DOWN, 10, 20, tool);
            touch(line, ACTION_UP, 110, 120, tool);
        }

        // Each storage state is tried with an empty name and with "images", giving four lookups.
        for (String state : new String[]{"mounted", "removed"}) {
            ShadowEnvironment.setExternalStorageState(state);
            for (String name : new String[]{"", "images"}) {
                System.out.println(state + " '" + name + "': " + AppCacheDirUtil.getCacheDirectory(activity, name));
            }
        }
    }

    /**
     * The event has one pointer with the given tool type, zero down and event times, and zero
     * meta, button, device, edge, source and flag values, with precision 1 on both axes.
     */
    static void touch(View v, int action, float x, float y, int tool) {
        PointerProperties p = new PointerProperties();
        p.toolType = tool;
        PointerCoords c = new PointerCoords();
        c.setAxisValue(AXIS_X, x);
        c.setAxisValue(AXIS_Y, y);
        MotionEvent e = obtain(0, 0, action, 1, new PointerProperties[]{p}, new PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatch returns, so no view may keep a reference
        // to it.
        e.recycle();
        // Idling after every event lets handlers posted by the view run before the next event is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
