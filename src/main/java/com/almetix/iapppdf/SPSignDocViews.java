/*
 * Shows the signer name and an input for the signature's appearance text inside a panel built by
 * SPLayoutUtil. Cancel and OK both go through finish, which copies the incoming Intent, adds the
 * text and form size, and calls SPReaderViews.onExecuteSignResult.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

/**
 * 签名面板：显示签名人，输入签名外观文字，确定后把签名参数交给SPReaderViews.onExecuteSignResult，
 * 结果码0为签名，-1为取消。
 * 传入的Intent带KeyFile、KeyPwd、SignRect、SignPage、SignName和请求码arg0；
 * 交回时加上SignResult（外观文字）、FormWidth、FormHeight（签名区域宽高，页面坐标）。
 */
public class SPSignDocViews extends LinearLayout {

    private final SPReaderViews readerViews;
    private final Intent intent;
    private final EditText signText;

    public SPSignDocViews(Context context, SPView pdfView, SPReaderViews readerViews, Intent intent) {
        super(context);
        this.readerViews = readerViews;
        this.intent = intent;
        String signName = intent.getStringExtra("SignName");
        signText = SPLayoutUtil.buildInputPanel(this, SPStringConstant.SIGN_TITLE, new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(-1);
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(0);
            }
        });
        signText.setHint(SPStringConstant.SIGN_TEXT_HINT);
        // A missing SignName leaves the input empty, and the label then shows only its prefix.
        signText.setText(signName);
        TextView user = new TextView(context);
        user.setText(SPStringConstant.SIGN_USER + (signName == null ? "" : signName));
        // The label is inserted at child index 1, right after the panel's first child, instead of
        // at the end.
        addView(user, 1);
    }

    /**
     * 交回签名结果，onExecuteSignResult会移除本面板
     */
    private void finish(int resultCode) {
        // Copying keeps the incoming extras, so the key file, password, rectangle and page go back
        // unchanged.
        Intent data = new Intent(intent);
        data.putExtra("SignResult", signText.getText().toString());
        float[] rect = intent.getFloatArrayExtra("SignRect");
        if (rect != null) {
            // abs makes the corner order irrelevant: {250, 260, 100, 200} gives width 150 and
            // height 60.
            data.putExtra("FormWidth", Math.abs(rect[2] - rect[0]));
            data.putExtra("FormHeight", Math.abs(rect[3] - rect[1]));
        }
        // The request code falls back to 1001 when arg0 is absent; cancel also returns the typed
        // text.
        readerViews.onExecuteSignResult(intent.getIntExtra("arg0", 1001), resultCode, data);
    }
}
