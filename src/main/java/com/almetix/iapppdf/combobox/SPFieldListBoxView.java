/*
 * Places a white list of a choice field's display options just below the field, in view
 * coordinates adjusted for scroll. Picking an item writes the matching export value to the field,
 * refreshes the document page and the view, then calls the close listener.
 */
package com.almetix.iapppdf.combobox;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

/**
 * 组合框、列表框填写：在域下方列出选项（显示文字），点选后写入其导出值、刷新页面并回调关闭
 */
public class SPFieldListBoxView extends ListView {

    public interface ListBoxCloseListener {
        void closeListBox();
    }

    private final SPView pdfView;
    private final SPDocument pdfDoc;
    private final SPField field;
    private ListBoxCloseListener closeListener;

    public SPFieldListBoxView(Context context, SPView pdfView, SPDocument pdfDoc, SPField field) {
        super(context);
        this.pdfView = pdfView;
        this.pdfDoc = pdfDoc;
        this.field = field;
        setBackgroundColor(Color.WHITE);

        SPRect rect = field.getRect();
        // These are the lower-left and upper-right corners in page user space;
        // coordinateUserToView overwrites each array with view coordinates.
        float[] bottomLeft = new float[] { rect.llx, rect.lly };
        float[] topRight = new float[] { rect.llx + rect.width(), rect.lly + rect.height() };
        pdfView.coordinateUserToView(field.getPageIndex(), bottomLeft);
        pdfView.coordinateUserToView(field.getPageIndex(), topRight);
        // The width follows the field but never drops below 200 px, so a field 120 px wide gets a
        // 200 px list.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.max((int) (topRight[0] - bottomLeft[0]), 200),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // In view space the lower-left corner is the field's bottom edge, so the list starts under
        // the field. Subtracting the scroll offsets turns content coordinates into on-screen
        // offsets.
        lp.setMargins((int) bottomLeft[0] - pdfView.getScrollX(), (int) bottomLeft[1] - pdfView.getScrollY(), 0, 0);
        setLayoutParams(lp);

        // Display texts and export values are matched by index, so values needs an entry for every
        // option position.
        final String[] options = field.getOptions();
        final String[] values = field.getOptionValues();
        setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, options));
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(values[position]);
            }
        });
    }

    public void setCloseListBoxListener(ListBoxCloseListener listener) {
        this.closeListener = listener;
    }

    /**
     * 写入所选值并关闭
     */
    private void choose(String value) {
        int pageIndex = field.getPageIndex();
        field.setValue(value);
        pdfDoc.refreshPage(pageIndex, false);
        pdfView.refresh(pageIndex);
        if (closeListener != null) {
            closeListener.closeListBox();
        }
    }
}
