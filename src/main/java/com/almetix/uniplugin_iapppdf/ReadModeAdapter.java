package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the read mode dialog. The position is the viewer's read mode (0 single page, 1
 * continuous); the current mode is shown in blue.
 */
public class ReadModeAdapter extends ArrayAdapter<String> {
    private int curReadMode;

    public ReadModeAdapter(Context context, int curReadMode) {
        super(context, R.layout.list_text_item, new String[] {"单页", "连续"});
        this.curReadMode = curReadMode;
    }

    public void setCurReadMode(int curReadMode) {
        this.curReadMode = curReadMode;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setTextColor(getContext().getResources().getColor(
                position == curReadMode ? R.color.font_blue : R.color.outline_font_gray));
        return row;
    }
}
