/*
 * Receives the tapped form field and the touch point.
 */
package com.almetix.iapppdf.listener;

import android.graphics.PointF;

import com.almetix.iapppdf.Field;

/**
 * 单击表单域的回调
 */
public interface OnFieldTouchListener {

    void onFieldTouch(Field field, PointF point);
}
