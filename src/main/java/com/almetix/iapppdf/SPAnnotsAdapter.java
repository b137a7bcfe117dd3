/*
 * Builds the long-press menu for one annotation. The annotation's type is mapped to a fixed array
 * of SPStringConstant labels, and each label becomes one white, centred TextView row. Item ids are
 * simply the row positions, so a caller identifies a choice by its label or index.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

/**
 * 批注长按菜单，菜单项按批注类型给出，项目为SPStringConstant中的字符串
 */
public class SPAnnotsAdapter extends BaseAdapter {

    private final Context context;
    private final String[] items;

    public SPAnnotsAdapter(Context context, long annotType) {
        // annotType is compared with SPAnnotSubtype ordinals, so it must carry the ordinal value
        // of the subtype.
        this(context, itemsFor(annotType));
    }

    /**
     * Package-private; takes the labels directly and skips the type mapping.
     */
    SPAnnotsAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Free text gets three items, text gets two, and line, square and circle get four. Any other
     * value, including an unknown one, gets only DELETE.
     */
    private static String[] itemsFor(long type) {
        if (type == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()) {
            return new String[] { SPStringConstant.EDIT, SPStringConstant.COLOR, SPStringConstant.DELETE };
        }
        if (type == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal()) {
            return new String[] { SPStringConstant.EDIT, SPStringConstant.DELETE };
        }
        if (type == SPAnnotSubtype.SP_ANNOT_LINE.ordinal() || type == SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal()
                || type == SPAnnotSubtype.SP_ANNOT_CIRCLE.ordinal()) {
            return new String[] { SPStringConstant.TIPS, SPStringConstant.BORDER, SPStringConstant.COLOR, SPStringConstant.DELETE };
        }
        return new String[] { SPStringConstant.DELETE };
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids follow the order of the items array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; padding and colours are set only when a new TextView is
        // made.
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(context);
            // 8 dp vertically and 16 dp horizontally, converted to pixels for this context.
            int pad = SPLayoutUtil.dip2px(context, 8);
            tv.setPadding(pad * 2, pad, pad * 2, pad);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            // Alpha 0xCC is 204/255, about 80% opaque dark grey.
            tv.setBackgroundColor(0xCC333333);
        }
        tv.setText(items[position]);
        return tv;
    }
}
