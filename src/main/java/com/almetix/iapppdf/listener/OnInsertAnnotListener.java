package com.almetix.iapppdf.listener;

/**
 * 获取插入批注的回调，返回批注id和坐标
 */
public interface OnInsertAnnotListener {

    /**
     * 返回插入文本批注id
     */
    void onInsertTextAnnot(int pageIndex, String annotId, float left, float top,
                           String text, String subject, String unit);

    /**
     * 返回插入手写批注id
     */
    void onInsertHandwriteAnnot(int pageIndex, String annotId, float left, float top, float width, float height,
                                String subject, String unit, String data, String dataType, String url);

    /**
     * 返回插入矢量批注id
     */
    void onInsertVectorAnnot(int pageIndex, String annotId, float left, float top, float width, float height,
                             String subject, String unit, String data, String dataType, String url);
}
