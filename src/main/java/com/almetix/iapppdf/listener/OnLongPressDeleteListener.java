/*
 * Receives the annotation that the long-press menu removed.
 */
package com.almetix.iapppdf.listener;

import com.almetix.iapppdf.Annotation;

/**
 * 长按菜单删除批注后的回调，返回被删除的批注信息
 */
public interface OnLongPressDeleteListener {

    void onDelete(Annotation annotation);
}
