/*
 * Callback that receives the x and y position when a fast scroll finishes.
 */
package com.almetix.iapppdf.listener;

/**
 * 监听快速滑动结束事件
 */
public interface OnForceStopScrollListener {
    void onForceScrollFinished(int currentX, int currentY);
}
