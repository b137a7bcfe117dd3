// Stand-in for the pen-tablet device SDK (com.ebensz): one exported stroke with its pen colour and width.
package com.ebensz.widget;

public class ExportData {

    private final int color;
    private final float width;
    private final Object data;

    public ExportData(int color, float width, Object data) {
        this.color = color;
        this.width = width;
        this.data = data;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    /** 笔画数据（Strokes） */
    public Object getData() {
        return data;
    }
}
