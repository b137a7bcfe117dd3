/*
 * Provides one callback per tappable annotation kind, text, sound and free text, and each receives
 * the tapped annotation.
 */
package com.almetix.iapppdf.listener;

import com.almetix.iapppdf.Annotation;

/**
 * 单击文本、语音、文字批注的回调
 */
public interface OnViewTouchShowAnnotListener {

    void onTouchTextAnnot(Annotation annotation);

    void onTouchSoundAnnot(Annotation annotation);

    void onTouchFreeTextAnnot(Annotation annotation);
}
