// Stand-in for the pen-tablet device SDK (com.ebensz): a layer that records strokes drawn on it and exports them.
package com.ebensz.eink.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ebensz.cache.Transform;
import com.ebensz.epen.Strokes;
import com.ebensz.widget.ExportData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 笔迹图层：触摸点经视图变换的逆变换记为笔迹坐标；select和exportData的区域与导出的点都是
 * 经导出变换后的坐标。
 */
public class PennableLayout extends FrameLayout {

    public enum SelectMode {
        INTERSECT
    }

    private static class Stroke {
        final int color;
        final float width;
        float[] points = new float[0];
        float[] pressures = new float[0];

        Stroke(int color, float width) {
            this.color = color;
            this.width = width;
        }

        void add(float x, float y, float pressure) {
            int n = pressures.length;
            points = Arrays.copyOf(points, n * 2 + 2);
            pressures = Arrays.copyOf(pressures, n + 1);
            points[n * 2] = x;
            points[n * 2 + 1] = y;
            pressures[n] = pressure;
        }
    }

    private final Transform transform = new Transform(this);
    private final List<Stroke> strokes = new ArrayList<Stroke>();
    private final List<Stroke> undone = new ArrayList<Stroke>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Stroke current;
    private int penColor = Color.BLACK;
    private float penWidth = 3;

    public PennableLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public Transform getTransform() {
        return transform;
    }

    public void setTransform(Matrix matrix) {
        transform.setViewTransform(matrix);
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public void setPenWidth(float width) {
        penWidth = width;
    }

    public boolean isDataModified() {
        return !strokes.isEmpty();
    }

    public void clear() {
        strokes.clear();
        undone.clear();
        invalidate();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    private float[] exported(Stroke stroke) {
        float[] pts = stroke.points.clone();
        transform.getExportTransform().mapPoints(pts);
        return pts;
    }

    private static boolean intersects(float[] pts, RectF rect) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            if (rect.contains(pts[i], pts[i + 1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 选出与区域相交（有点落在区域内）的笔画
     */
    public Strokes[] select(RectF rect, SelectMode mode) {
        List<Strokes> out = new ArrayList<Strokes>();
        for (Stroke s : strokes) {
            float[] pts = exported(s);
            if (intersects(pts, rect)) {
                out.add(new Strokes(pts, s.pressures.clone()));
            }
        }
        return out.toArray(new Strokes[0]);
    }

    /**
     * 导出与区域相交的笔画
     */
    public ExportData[] exportData(RectF rect) {
        List<ExportData> out = new ArrayList<ExportData>();
        for (Stroke s : strokes) {
            float[] pts = exported(s);
            if (intersects(pts, rect)) {
                out.add(new ExportData(s.color, s.width, new Strokes(pts, s.pressures.clone())));
            }
        }
        return out.toArray(new ExportData[0]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix inverse = new Matrix();
        Matrix view = new Matrix();
        transform.getViewTransform(view);
        view.invert(inverse);
        float[] p = new float[] { event.getX(), event.getY() };
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(penColor, penWidth);
                current.add(p[0], p[1], event.getPressure());
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.add(p[0], p[1], event.getPressure());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.add(p[0], p[1], event.getPressure());
                    strokes.add(current);
                    undone.clear();
                    current = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix view = new Matrix();
        transform.getViewTransform(view);
        canvas.save();
        canvas.concat(view);
        List<Stroke> all = new ArrayList<Stroke>(strokes);
        if (current != null) {
            all.add(current);
        }
        for (Stroke s : all) {
            paint.setColor(s.color);
            paint.setStrokeWidth(s.width);
            Path path = new Path();
            path.moveTo(s.points[0], s.points[1]);
            for (int i = 2; i + 1 < s.points.length; i += 2) {
                path.lineTo(s.points[i], s.points[i + 1]);
            }
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }
}
