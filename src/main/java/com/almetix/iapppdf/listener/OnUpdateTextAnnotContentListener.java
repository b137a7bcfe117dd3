package com.almetix.iapppdf.listener;

/**
 * 获取文本签章坐标内容，在编辑文本内容保存时触发
 */
public interface OnUpdateTextAnnotContentListener {

    /**
     * 返回文本注解属性
     * @param annotId 注解id
     * @param contents 注解内容
     */
    void onUpdateTextAnnotContent(String annotId, String contents);
}
