/*
 * Builds an input panel for a text or free-text annotation's contents. OK writes the text back
 * only when the view is in edit state and has an annotation, then regenerates the annotation's
 * appearance and repaints the page. Both buttons end by notifying the finish listener with this
 * view.
 */
package com.almetix.iapppdf.annotation;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

/**
 * 批注内容编辑面板：编辑状态下显示批注原内容，确定后写回批注并刷新所在页，结束时回调OnFinishedListener
 */
public class SPAnnotationsView extends LinearLayout {

    public enum CommentsType {
        Text, FreeText
    }

    public interface OnFinishedListener {
        void OnFinished(View view);
    }

    private final SPView pdfView;
    private final int pageIndex;
    private final EditText contentEdit;
    private boolean editState;
    private SPAnnotation editAnnotation;
    private OnFinishedListener onFinishedListener;

    public SPAnnotationsView(Context context, SPView pdfView, CommentsType type, int pageIndex, String defaultText) {
        super(context);
        this.pdfView = pdfView;
        this.pageIndex = pageIndex;
        // The type only picks the panel title.
        contentEdit = SPLayoutUtil.buildInputPanel(this, type == CommentsType.FreeText ? "文字批注" : "文本批注",
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Outside edit state, or without setEditAnnotation, OK just closes and the
                        // typed text is dropped.
                        if (editState && editAnnotation != null) {
                            saveContent(contentEdit.getText().toString());
                        }
                        finish();
                    }
                });
        contentEdit.setHint(SPStringConstant.ANNOT_CONTENT_HINT);
        contentEdit.setMinLines(3);
        // setEditAnnotation later replaces this text with the annotation's stored contents.
        contentEdit.setText(defaultText);
    }

    public void setEditState(boolean editState) {
        this.editState = editState;
    }

    public void setEditAnnotation(SPAnnotation annotation) {
        this.editAnnotation = annotation;
        contentEdit.setText(annotation.getContents());
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        this.onFinishedListener = listener;
    }

    /**
     * The refresh uses the constructor's pageIndex, so that must be the annotation's page or the
     * repaint targets the wrong page.
     */
    private void saveContent(String content) {
        editAnnotation.setContents(content);
        // The appearance is rebuilt before the document page refresh and the view repaint, so the
        // new text is what gets drawn.
        editAnnotation.updateAppearance();
        pdfView.getDocument().refreshPage(pageIndex, false);
        pdfView.refresh(pageIndex);
    }

    private void finish() {
        // Without a listener, nothing closes the panel, although OK still saves.
        if (onFinishedListener != null) {
            onFinishedListener.OnFinished(this);
        }
    }
}
