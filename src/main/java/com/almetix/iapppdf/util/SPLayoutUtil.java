/*
 * Helpers for building views in code: a dp-to-pixel conversion and a white input panel with a
 * title, a text field and two buttons, centred in a RelativeLayout parent.
 */
package com.almetix.iapppdf.util;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SPLayoutUtil {

    /**
     * dp转px
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values. For example,
        // 12 dp at density 2.625 is 31.5, plus 0.5 gives 32.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 把panel做成页面中央的白色输入面板：标题、输入框、取消和确定按钮，返回输入框
     */
    public static EditText buildInputPanel(LinearLayout panel, String title, View.OnClickListener cancel,
                                           View.OnClickListener ok) {
        Context context = panel.getContext();
        int pad = dip2px(context, 12);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(Color.WHITE);
        // These are RelativeLayout parameters, so the panel is centred only when its parent is a
        // RelativeLayout. Its width is fixed at 280 dp and its height follows the content.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dip2px(context, 280),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        panel.setLayoutParams(lp);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(18);
        panel.addView(titleView);
        EditText editText = new EditText(context);
        panel.addView(editText);

        LinearLayout buttons = new LinearLayout(context);
        Button cancelButton = new Button(context);
        cancelButton.setText(SPStringConstant.CANCEL);
        cancelButton.setOnClickListener(cancel);
        Button okButton = new Button(context);
        okButton.setText(SPStringConstant.OKAY);
        okButton.setOnClickListener(ok);
        // Zero width with weight 1 each splits the row evenly between the two buttons.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(buttons);
        // Only the text field is returned. The caller reads the input through it, and the buttons
        // just call the listeners passed in.
        return editText;
    }
}
