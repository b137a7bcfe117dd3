package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import java.util.List;

/**
 * Rows of the bookmark popup's outline and custom tag lists: one title per entry. The item is the
 * OutlineLink itself; the caller jumps to it.
 */
public class OutlineAdapter extends ArrayAdapter<OutlineLink> {

    public OutlineAdapter(Context context, IAppPDFView pdfView, List<OutlineLink> links) {
        super(context, R.layout.list_text_item, links);
    }
}
