package com.almetix.iapppdf.listener;

/**
 * 签名验证完成的回调
 */
public interface OnVerifySignatureCompleteListener {

    /**
     * @param verifyResult 是否有效
     * @param resultInfo 证书信息或失败原因
     * @param code 0成功，3004验证异常，3005无签名对象，3006不是签名
     */
    void onVerifySignature(boolean verifyResult, String resultInfo, int code);
}
