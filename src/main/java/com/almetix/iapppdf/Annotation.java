/*
 * Plain holder that carries one annotation's data between the reading view and its callbacks. Page
 * number, position and size are all kept as strings, exactly as the setters receive them. Colour,
 * font size, the sound format fields and picTag are ints. Only author, content, font colour and
 * font size can be read back through getters; every other field can only be set.
 */
package com.almetix.iapppdf;

/**
 * 批注信息：阅读视图把SPAnnotation转换成它交给回调，添加文字批注时由调用方填写
 */
public class Annotation {

    private String authorName;
    private String createTime;
    private String curDateTime;
    /**
     * Page number, position and size are strings, not numbers; nothing here parses or range-checks
     * them.
     */
    private String pageNo;
    private String x;
    private String y;
    private String width;
    private String height;
    private String styleName;
    private String annoContent;
    private String unType;
    /**
     * The array is stored as given, so later changes by the caller show through.
     */
    private byte[] soundData;
    /**
     * Rate, channel count and bits per sample describe soundData and are set separately from it.
     */
    private int soundRate;
    private int soundChannels;
    private int soundBitspersample;
    /**
     * A single int colour value, stored as passed.
     */
    private int annotFontColor;
    private int annotFontSize;
    /**
     * Stored with no check for uniqueness.
     */
    private String uniqueName;
    private String annotInfo;
    private int picTag;

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setCurDateTime(String curDateTime) {
        this.curDateTime = curDateTime;
    }

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    public void setX(String x) {
        this.x = x;
    }

    public void setY(String y) {
        this.y = y;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String getAnnoContent() {
        return annoContent;
    }

    public void setAnnoContent(String annoContent) {
        this.annoContent = annoContent;
    }

    public void setUnType(String unType) {
        this.unType = unType;
    }

    public void setSoundData(byte[] soundData) {
        this.soundData = soundData;
    }

    public void setSoundRate(int soundRate) {
        this.soundRate = soundRate;
    }

    public void setSoundChannels(int soundChannels) {
        this.soundChannels = soundChannels;
    }

    public void setSoundBitspersample(int soundBitspersample) {
        this.soundBitspersample = soundBitspersample;
    }

    public int getAnnotFontColor() {
        return annotFontColor;
    }

    public void setAnnotFontColor(int annotFontColor) {
        this.annotFontColor = annotFontColor;
    }

    public int getAnnotFontSize() {
        return annotFontSize;
    }

    public void setAnnotFontSize(int annotFontSize) {
        this.annotFontSize = annotFontSize;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public void setAnnotInfo(String annotInfo) {
        this.annotInfo = annotInfo;
    }

    public void setPicTag(int picTag) {
        this.picTag = picTag;
    }
}
