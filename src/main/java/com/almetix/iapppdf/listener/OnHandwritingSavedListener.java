/*
 * Receives the saved handwriting information as a JSON array.
 */
package com.almetix.iapppdf.listener;

import org.json.JSONArray;

/**
 * 笔迹保存完成的回调
 */
public interface OnHandwritingSavedListener {

    void onHandwritingSaved(JSONArray handwritingInfoArray);
}
