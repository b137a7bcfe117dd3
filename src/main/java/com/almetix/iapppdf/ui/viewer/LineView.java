/*
 * Lets a stylus draw one straight line at a time: a press fixes the start point, each move updates
 * the end point and redraws a preview, and release hands both points to the save listener. Touches
 * from fingers or other tools fall through to the default View handling. The two setters change
 * the single shared Paint, so the next draw uses the new colour or width.
 */
package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class LineView extends View {

    /**
     * 线宽
     */
    private float lineWidth;
    /**
     * 颜色
     */
    private int lineColor;
    /**
     * 画笔
     */
    private Paint paint;
    /**
     * 上下文
     */
    private Context context;
    /**
     * 开始坐标
     */
    private PointF startPoint;
    /**
     * 结束坐标
     */
    private PointF endPoint;
    /**
     * 标记是否应该画线
     */
    private boolean drawing;
    /**
     * 保存坐标的回调
     */
    private OnSaveLineListener onSaveListener;

    public LineView(Context context, float lineWidth, int lineColor) {
        super(context);
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth);
    }

    public void setLineColor(int color) {
        this.lineColor = color;
        paint.setColor(this.lineColor);
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
        paint.setStrokeWidth(this.lineWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tool type is read for the pointer that caused this event, and any stylus event is
        // consumed even when its action matches no case below.
        int toolType = event.getToolType(event.getActionIndex());
        if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    drawing = true;
                    if (startPoint == null) {
                        // Points are created once and then overwritten in place, so the PointF
                        // objects passed to onSave belong to this view and change with the next
                        // stroke; a listener that keeps them must copy them.
                        startPoint = new PointF(event.getX(), event.getY());
                    } else {
                        startPoint.set(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (endPoint == null) {
                        endPoint = new PointF(event.getX(), event.getY());
                    } else {
                        endPoint.set(event.getX(), event.getY());
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    drawing = false;
                    if (endPoint == null) {
                        endPoint = new PointF(event.getX(), event.getY());
                    } else {
                        endPoint.set(event.getX(), event.getY());
                    }
                    invalidate();
                    if (onSaveListener != null) {
                        // Fires on each stylus release, including a tap with no movement, where
                        // start and end are nearly the same spot.
                        onSaveListener.onSave(startPoint, endPoint);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // An interrupted stroke is dropped: the preview goes and nothing is saved.
                    drawing = false;
                    invalidate();
                    break;
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The preview shows only while the stylus is down; after release or cancel the invalidate
        // above redraws without the line, so the saved line does not stay on this view.
        if (drawing) {
            canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
        }
        super.onDraw(canvas);
    }

    public void setOnSaveLineListener(OnSaveLineListener listener) {
        this.onSaveListener = listener;
    }

    public interface OnSaveLineListener {
        void onSave(PointF start, PointF end);
    }
}
