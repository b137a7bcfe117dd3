/*
 * Records finger or stylus strokes, draws them, and keeps undo, redo and clear history.
 * onTouchEvent starts a Stroke on down, appends the batched and current samples on move, and moves
 * it into strokes on up. onDraw paints the finished strokes in writing order, then the stroke
 * still in progress. Undo and redo move strokes between two lists. penLayer, when set, receives
 * the same pen size, colour, undo, redo and clear calls, so both layers stay in step.
 */
package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.ebensz.eink.api.PennableLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 手写画板：手指或手写笔书写，支持撤销、恢复、清除。
 * 笔画点为本视图坐标；笔型0为钢笔（线宽固定），1为毛笔（线宽随压力变化）。
 */
public class PDFHandWriteView extends View {

    private static final int PEN_TYPE_PEN = 0;
    private static final int PEN_TYPE_BRUSH = 1;

    /**
     * 一笔：点坐标(x0,y0,x1,y1...)、每点压力、颜色、笔宽、笔型
     */
    public static class Stroke {
        /**
         * The arrays grow ahead of use and count is the number of points actually stored, so only
         * the first count*2 floats of points are valid.
         */
        private float[] points = new float[0];
        private float[] pressures = new float[0];
        private int count;
        private final int color;
        private final float width;
        private final int type;

        Stroke(int color, float width, int type) {
            this.color = color;
            this.width = width;
            this.type = type;
        }

        void add(float x, float y, float pressure) {
            // Only pressures is checked because points is always twice its length. Capacity
            // doubles from 16 points (16, 32, 64…), so appending stays cheap.
            if (count == pressures.length) {
                int size = Math.max(16, count * 2);
                points = Arrays.copyOf(points, size * 2);
                pressures = Arrays.copyOf(pressures, size);
            }
            points[count * 2] = x;
            points[count * 2 + 1] = y;
            pressures[count] = pressure;
            count++;
        }

        public float[] getPoints() {
            // The copy is trimmed to count, so callers never see the spare capacity.
            return Arrays.copyOf(points, count * 2);
        }

        public float[] getPressures() {
            return Arrays.copyOf(pressures, count);
        }

        public int getColor() {
            return color;
        }

        public float getWidth() {
            return width;
        }
    }

    /**
     * undone keeps strokes removed by undo, with the latest at the end, so redo brings them back
     * in reverse order of undoing.
     */
    private final List<Stroke> strokes = new ArrayList<Stroke>();
    private final List<Stroke> undone = new ArrayList<Stroke>();
    private Stroke current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int penSize = 4;
    private int penColor = Color.BLACK;
    private int penType = PEN_TYPE_PEN;
    /** 手写板上的笔迹图层（IAppPDFView在手写板设备上使用），其上的笔迹也可保存 */
    PennableLayout penLayer;

    public PDFHandWriteView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setPenSize(int size) {
        penSize = size;
        if (penLayer != null) {
            penLayer.setPenWidth(size);
        }
    }

    public void setPenColor(int color) {
        penColor = color;
        if (penLayer != null) {
            penLayer.setPenColor(color);
        }
    }

    public void setPenType(int type) {
        penType = type;
    }

    /**
     * 有笔迹（本视图或笔迹图层上）时才可保存
     */
    public boolean canSave() {
        return !strokes.isEmpty() || (penLayer != null && penLayer.isDataModified());
    }

    /**
     * 已完成的笔画，按书写顺序
     */
    public List<Stroke> getStrokes() {
        // A new list is returned so callers cannot add or remove this view's strokes.
        return new ArrayList<Stroke>(strokes);
    }

    public void doUndoHandwriteInfo() {
        if (penLayer != null) {
            // The pen layer is undone on its own, whether or not this view has a stroke to undo.
            penLayer.undo();
        }
        if (!strokes.isEmpty()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public void doRedoHandwriteInfo() {
        if (penLayer != null) {
            penLayer.redo();
        }
        if (!undone.isEmpty()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    public void doClearHandwriteInfo() {
        if (penLayer != null) {
            penLayer.clear();
        }
        strokes.clear();
        undone.clear();
        current = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The pen size becomes this stroke's fixed width; a later setPenSize changes only
                // new strokes.
                current = new Stroke(penColor, penSize, penType);
                current.add(event.getX(), event.getY(), event.getPressure());
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    // Samples batched into one move event are added first, in time order, so a
                    // fast stroke keeps every point the system recorded.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        current.add(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalPressure(i));
                    }
                    current.add(event.getX(), event.getY(), event.getPressure());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.add(event.getX(), event.getY(), event.getPressure());
                    strokes.add(current);
                    // Finishing a new stroke discards the redo history, as in any undo stack.
                    undone.clear();
                    current = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the stroke in progress without keeping it.
                current = null;
                break;
            default:
                // Other actions, such as a second pointer, are consumed without a redraw.
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            drawStroke(canvas, stroke);
        }
        if (current != null) {
            drawStroke(canvas, current);
        }
    }

    private void drawStroke(Canvas canvas, Stroke stroke) {
        paint.setColor(stroke.color);
        float[] p = stroke.points;
        if (stroke.type == PEN_TYPE_BRUSH) {
            for (int i = 0; i < stroke.count; i++) {
                // Brush width is the pressure times 1.5, clamped to 0.3 to 1.5 times the stroke
                // width. For example, width 4 at pressure 0.5 gives 4 × 0.75 = 3.
                paint.setStrokeWidth(stroke.width * Math.max(0.3f, Math.min(stroke.pressures[i] * 1.5f, 1.5f)));
                // Each point draws a segment from the previous point. The first point draws a
                // zero-length line, which shows as a round dot.
                int j = i == 0 ? 0 : i - 1;
                canvas.drawLine(p[j * 2], p[j * 2 + 1], p[i * 2], p[i * 2 + 1], paint);
            }
        } else {
            paint.setStrokeWidth(stroke.width);
            path.reset();
            path.moveTo(p[0], p[1]);
            for (int i = 1; i < stroke.count; i++) {
                path.lineTo(p[i * 2], p[i * 2 + 1]);
            }
            // A one-point path has no length and would draw nothing, so a 0.1 offset makes a tap
            // show as a round dot.
            if (stroke.count == 1) {
                path.lineTo(p[0], p[1] + 0.1f);
            }
            canvas.drawPath(path, paint);
        }
    }
}
