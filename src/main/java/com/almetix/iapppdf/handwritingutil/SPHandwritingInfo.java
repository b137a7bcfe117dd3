/*
 * Collects one page's strokes as lists of timed points. Each stroke is stamped with the pen width
 * and color current when it began. The object also holds the author, lock and extra info that
 * SPHandwritingUtils copies into the ink annotations it creates.
 */
package com.almetix.iapppdf.handwritingutil;

import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页的笔迹：笔画点坐标相对于页面在缩放为1时的视图区域（SPView.getPageView1fBounds）左上角。
 * 每笔开始时记下当前的笔宽和颜色；SPHandwritingUtils把它写成该页的墨迹批注。
 */
public class SPHandwritingInfo {

    /**
     * Pen settings are copied into each stroke, so later setPenWidth or setPenColor calls never
     * alter strokes already drawn.
     */
    static class Stroke {
        final List<SPTimedPoint> points = new ArrayList<SPTimedPoint>();
        float penWidth;
        int penColor;
    }

    final SPView pdfView;
    final int pageIndex;
    final boolean locked;
    final String userName;
    final String uniqueName;
    final String annotInfo;
    /** 为true时笔宽按每笔的平均压力缩放 */
    final boolean usePressure;
    final List<Stroke> strokes = new ArrayList<Stroke>();
    /**
     * The defaults are width 2 and opaque black.
     */
    float penWidth = 2;
    int penColor = 0xFF000000;
    /** 笔迹图层与页面视图的尺寸比例，笔宽乘以它换算到页面视图 */
    float sizeScale = 1;
    private Stroke current;

    /**
     * @param locked 生成的批注是否锁定（锁定后不能长按编辑）
     * @param annotInfo 批注附加信息（JSON）
     * @param usePressure 笔宽是否随压力变化
     */
    public SPHandwritingInfo(SPView pdfView, int pageIndex, boolean locked, String userName, String uniqueName,
                             String annotInfo, boolean usePressure) {
        this.pdfView = pdfView;
        this.pageIndex = pageIndex;
        this.locked = locked;
        this.userName = userName;
        this.uniqueName = uniqueName;
        this.annotInfo = annotInfo;
        this.usePressure = usePressure;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPenWidth(float penWidth) {
        this.penWidth = penWidth;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    public void setSizeScale(float sizeScale) {
        this.sizeScale = sizeScale;
    }

    /**
     * 添加笔画点
     * @param phase 0为一笔的首点，2为中间点，1为末点
     */
    public void addPoint(SPTimedPoint point, int phase) {
        // A new stroke starts on phase 0 or when none is open. Phases 0, 2, 2, 1, 2 give two
        // strokes, the second holding one point and still open.
        if (phase == 0 || current == null) {
            current = new Stroke();
            current.penWidth = penWidth;
            current.penColor = penColor;
            strokes.add(current);
        }
        current.points.add(point);
        // Phase 1 closes the stroke, so the next point starts a new one.
        if (phase == 1) {
            current = null;
        }
    }
}
