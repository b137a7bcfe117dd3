/*
 * Supplies SPAnnotsAdapter with the two signature menu labels; their array order fixes the item
 * positions, with verify first.
 */
package com.almetix.iapppdf;

import android.content.Context;

import com.almetix.iapppdf.util.SPStringConstant;

/**
 * 签名长按菜单：第0项验证签名，第1项删除签名
 */
public class SPSignAdapter extends SPAnnotsAdapter {

    public SPSignAdapter(Context context) {
        super(context, new String[] { SPStringConstant.SIGN_VERIFY, SPStringConstant.SIGN_DELETE });
    }
}
