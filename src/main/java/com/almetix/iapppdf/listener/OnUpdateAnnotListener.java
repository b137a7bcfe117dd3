package com.almetix.iapppdf.listener;

/**
 * 获取页面签章坐标，在移动批注时触发
 */
public interface OnUpdateAnnotListener {

    /**
     * 在移动注解坐标位置是触发这个方法
     * @param annotId 注解id
     * @param pageIndex 注解所在页
     * @param x 注解左上角横坐标
     * @param y 注解左上角纵坐标
     */
    void onUpdateAnnotRect(String annotId, int pageIndex, float x, float y);
}
