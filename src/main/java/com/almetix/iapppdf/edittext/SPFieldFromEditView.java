/*
 * Overlays a single-line input and an OK button at the text field's top-left corner, prefilled
 * with the field value. OK, or any editor action, runs commit. commit writes the text, refreshes
 * the document page and the view, and removes the overlay from its parent.
 */
package com.almetix.iapppdf.edittext;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPStringConstant;

/**
 * 文本域填写：输入框盖在域的位置上，确定或输入法完成时把文字写入域，刷新页面并移除自己
 */
public class SPFieldFromEditView extends LinearLayout {

    private final SPView pdfView;
    private final SPDocument pdfDoc;
    private final SPField field;
    private final EditText editText;

    public SPFieldFromEditView(Context context, SPView pdfView, SPDocument pdfDoc, SPField field) {
        super(context);
        this.pdfView = pdfView;
        this.pdfDoc = pdfDoc;
        this.field = field;
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);

        SPRect rect = field.getRect();
        // PDF y grows upward, so the top-left corner is (llx, lly + height) and the bottom-right
        // is (llx + width, lly).
        float[] topLeft = new float[] { rect.llx, rect.lly + rect.height() };
        float[] bottomRight = new float[] { rect.llx + rect.width(), rect.lly };
        pdfView.coordinateUserToView(field.getPageIndex(), topLeft);
        pdfView.coordinateUserToView(field.getPageIndex(), bottomRight);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The margins put the overlay's top-left on the field's top-left, offset by the view's
        // scroll so it lines up with what is on screen.
        lp.setMargins((int) topLeft[0] - pdfView.getScrollX(), (int) topLeft[1] - pdfView.getScrollY(), 0, 0);
        setLayoutParams(lp);

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setText(field.getValue());
        // Every editor action commits, not only Done, and returning true consumes the action.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                commit();
                return true;
            }
        });
        // The input width matches the field's view width but is at least 100 px, so a width of 60
        // px becomes 100.
        addView(editText, new LayoutParams(Math.max((int) (bottomRight[0] - topLeft[0]), 100), LayoutParams.WRAP_CONTENT));
        Button ok = new Button(context);
        ok.setText(SPStringConstant.OKAY);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
        addView(ok);
        // Focus is requested so the input is active as soon as the overlay appears.
        editText.requestFocus();
    }

    /**
     * 写入域值并移除输入框
     */
    private void commit() {
        int pageIndex = field.getPageIndex();
        field.setValue(editText.getText().toString());
        pdfDoc.refreshPage(pageIndex, false);
        pdfView.refresh(pageIndex);
        // Removal is skipped when the overlay has no ViewGroup parent; the value is still written.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
