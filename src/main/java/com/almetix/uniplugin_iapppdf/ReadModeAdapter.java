package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the read mode dialog. The position is the viewer's read mode (0 single page, 1
 * continuous); the current mode is shown in blue.
 */
public class ReadModeAdapter extends BaseAdapter {
    private static final String[] MODES = {"单页", "连续"};

    private final Context context;
    private int curReadMode;

    public ReadModeAdapter(Context context, int curReadMode) {
        this.context = context;
        this.curReadMode = curReadMode;
    }

    public void setCurReadMode(int curReadMode) {
        this.curReadMode = curReadMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return MODES.length;
    }

    @Override
    public String getItem(int position) {
        return MODES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_text_item, parent, false));
        row.setText(MODES[position]);
        row.setTextColor(context.getResources().getColor(
                position == curReadMode ? R.color.font_blue : R.color.outline_font_gray));
        return row;
    }
}
