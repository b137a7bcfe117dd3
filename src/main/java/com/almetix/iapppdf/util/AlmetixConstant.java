package com.almetix.iapppdf.util;

import android.os.Environment;

/**
 * 阅读器使用的文件目录，位于应用自己的外部存储目录下（无需存储权限即可写入）
 */
public class AlmetixConstant {

    /** 应用文件目录 */
    public static final String FILEDIR_PATH = Environment.getExternalStorageDirectory().getPath()
            + "/Android/data/com.almetix.uniplugin_iapppdf/files";

    /** OFD字体目录 */
    public static final String OFD_FONT_PATH = FILEDIR_PATH + "/fonts";
}
