/*
 * Passes the tapped position as two view-space floats, x then y.
 */
package com.almetix.iapppdf.listener;

/**
 * 添加批注模式下单击页面的回调，返回单击点的视图坐标
 */
public interface OnViewTouchAddAnnotListener {

    void onTouch(float pointX, float pointY);
}
