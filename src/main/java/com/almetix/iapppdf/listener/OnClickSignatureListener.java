/*
 * Callback for a tap on a PDF signature annotation or on an OFD signature object.
 */
package com.almetix.iapppdf.listener;

import com.sydanor.pdf.core.SPAnnotation;
import com.almetix.ireader.core.KgOfdSignature;

/**
 * 单击签名或印章的回调
 */
public interface OnClickSignatureListener {

    void onClickSignature(SPAnnotation annotation);

    void onClickOFDSignature(KgOfdSignature signature);
}
