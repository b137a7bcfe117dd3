package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import java.util.List;

/**
 * Rows of the bookmark popup's outline and custom tag lists: one title per entry. The item is the
 * OutlineLink itself; the caller jumps to it.
 */
public class OutlineAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<OutlineLink> links;

    public OutlineAdapter(Context context, IAppPDFView pdfView, List<OutlineLink> links) {
        this.inflater = LayoutInflater.from(context);
        this.links = links;
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public OutlineLink getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.list_text_item, parent, false));
        row.setText(getItem(position).getTitle());
        return row;
    }
}
