/*
 * Reports the result of a signature deletion as an integer code.
 */
package com.almetix.iapppdf.listener;

/**
 * 删除签名完成的回调：0成功，3004删除失败，3005无签名对象，3006不是签名，
 * 3011证书序列号不符，3012无网络，3013密码错误
 */
public interface OnDeleteSignatureListener {

    void onDeleteSignature(int code);
}
