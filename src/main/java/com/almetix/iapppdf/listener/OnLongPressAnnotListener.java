package com.almetix.iapppdf.listener;

import android.graphics.RectF;
import android.view.ViewGroup;

/**
 * 获取页面上的文本批注和矢量批注，手写批注的长按监听和删除监听
 */
public interface OnLongPressAnnotListener {

    /**
     * 在批注的长按事件触发
     * @param annotationView 注解
     * @param annot 批注对象
     * @param point RectF
     */
    void onLongPress(ViewGroup annotationView, Object annot, RectF point);

    //删除注解监听
    void onRemove(ViewGroup annotationView);
}
