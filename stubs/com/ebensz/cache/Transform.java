// Stand-in for the pen-tablet device SDK (com.ebensz): the view and export transforms of a pen layer.
package com.ebensz.cache;

import android.graphics.Matrix;
import android.view.View;

/**
 * 视图变换把笔迹坐标映射到屏幕（move为后平移，scale为前缩放）；导出变换用于导出笔迹点
 */
public class Transform {

    private final Matrix view = new Matrix();
    private final Matrix export = new Matrix();
    private final View owner;

    public Transform(View owner) {
        this.owner = owner;
    }

    public void move(float dx, float dy) {
        view.postTranslate(dx, dy);
        owner.invalidate();
    }

    public void scale(float sx, float sy) {
        view.preScale(sx, sy);
        owner.invalidate();
    }

    public void getViewTransform(Matrix out) {
        out.set(view);
    }

    public void setViewTransform(Matrix matrix) {
        view.set(matrix);
        owner.invalidate();
    }

    public void setExportTransform(Matrix matrix) {
        export.set(matrix);
    }

    public Matrix getExportTransform() {
        return export;
    }
}
