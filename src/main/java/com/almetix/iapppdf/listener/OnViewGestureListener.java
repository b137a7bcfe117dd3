package com.almetix.iapppdf.listener;

import android.view.MotionEvent;

import com.almetix.iapppdf.Annotation;

/**
 * 阅读视图的手势回调，返回true表示已处理
 */
public interface OnViewGestureListener {

    /**
     * 单击
     * @param pageIndex 单击到批注时为批注类型，否则为-1
     * @param annotation 单击到的批注，没有时为null
     */
    boolean onSingleTapUp(MotionEvent e, int pageIndex, Annotation annotation);

    /**
     * 横向快速滑动：向左为1，向右为2
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int pageIndex);
}
