package com.almetix.iapppdf;

/**
 * 批注信息：阅读视图把SPAnnotation转换成它交给回调，添加文字批注时由调用方填写
 */
public class Annotation {

    private String authorName;
    private String createTime;
    private String curDateTime;
    private String pageNo;
    private String x;
    private String y;
    private String width;
    private String height;
    private String styleName;
    private String annoContent;
    private String unType;
    private byte[] soundData;
    private int soundRate;
    private int soundChannels;
    private int soundBitspersample;
    private int annotFontColor;
    private int annotFontSize;
    private String uniqueName;
    private String annotInfo;
    private int picTag;

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCurDateTime() {
        return curDateTime;
    }

    public void setCurDateTime(String curDateTime) {
        this.curDateTime = curDateTime;
    }

    public String getPageNo() {
        return pageNo;
    }

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getStyleName() {
        return styleName;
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

    public String getUnType() {
        return unType;
    }

    public void setUnType(String unType) {
        this.unType = unType;
    }

    public byte[] getSoundData() {
        return soundData;
    }

    public void setSoundData(byte[] soundData) {
        this.soundData = soundData;
    }

    public int getSoundRate() {
        return soundRate;
    }

    public void setSoundRate(int soundRate) {
        this.soundRate = soundRate;
    }

    public int getSoundChannels() {
        return soundChannels;
    }

    public void setSoundChannels(int soundChannels) {
        this.soundChannels = soundChannels;
    }

    public int getSoundBitspersample() {
        return soundBitspersample;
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

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getAnnotInfo() {
        return annotInfo;
    }

    public void setAnnotInfo(String annotInfo) {
        this.annotInfo = annotInfo;
    }

    public int getPicTag() {
        return picTag;
    }

    public void setPicTag(int picTag) {
        this.picTag = picTag;
    }
}
