/*
 * Holder for one form field's name, type, value, page and position, all as strings; only the name
 * can be read back through a getter.
 */
package com.almetix.iapppdf;

/**
 * 表单域信息，单击表单域时交给OnFieldTouchListener
 */
public class Field {

    private String fieldName;
    private String fieldType;
    private String fieldValue;
    /**
     * Page, position and size are kept as strings with no parsing or range check.
     */
    private String pageNo;
    private String x;
    private String y;
    private String width;
    private String height;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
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
}
