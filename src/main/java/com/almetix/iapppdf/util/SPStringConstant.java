/*
 * Holds the fixed Chinese texts of the reading view as public string constants, grouped into
 * dialog buttons, the annotation long-press menu with its line-width and colour settings, and the
 * digital signature menu with its verification and signing prompts.
 */
package com.almetix.iapppdf.util;

/**
 * 阅读视图中的菜单项和提示文字
 */
public class SPStringConstant {

    public static final String OKAY = "确定";
    public static final String CANCEL = "取消";

    // 批注长按菜单
    public static final String EDIT = "编辑";
    public static final String TIPS = "备注";
    public static final String DELETE = "删除";
    public static final String BORDER = "线宽";
    public static final String COLOR = "颜色";
    public static final String NO_LIMIT_EDIT_ANNOT = "您没有权限修改他人的批注。";
    /**
     * Both of these texts speak of line width, not font, whatever the names say.
     */
    public static final String SELECT_FONT = "当前线宽";
    public static final String SWITCH_FONT = "设置线宽";
    public static final String ANNOT_CONTENT_HINT = "请输入批注内容";

    // 签名菜单与提示
    public static final String SIGN_VERIFY = "验证签名";
    public static final String SIGN_DELETE = "删除签名";
    public static final String SIGN_VERIFY_INFO = "签名验证信息";
    public static final String SIGN_VERIFYING = "正在验证签名...";
    /**
     * SIGN_VERIFY_1 ends in a colon and SIGN_VERIFY_2 begins with a comma, so the two read as one
     * sentence when a value is placed between them.
     */
    public static final String SIGN_VERIFY_1 = "不支持的签名格式：";
    public static final String SIGN_VERIFY_2 = "，无法验证。";
    public static final String SIGN_VERIFY_5 = "签名无效，文档在签名后已被修改或签名已损坏。";
    public static final String SIGN_RECT_SEL = "请在页面上拖动选择签名区域";
    public static final String SIGN_RECT_SMALL = "签名区域太小，请重新选择";
    public static final String SIGN_SAVING = "正在签名并保存...";
    public static final String SIGN_TITLE = "数字签名";
    public static final String SIGN_USER = "签名人：";
    public static final String SIGN_TEXT_HINT = "签名外观文字";
}
