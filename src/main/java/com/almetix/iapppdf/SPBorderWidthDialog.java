/*
 * Builds a padded vertical layout with a label over a seek bar and wraps it in an
 * AlertDialog.Builder; the caller adds the buttons, listens to the bar, updates the label and
 * shows the dialog itself.
 */
package com.almetix.iapppdf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;

/**
 * 线宽选择对话框：一个显示当前值的文字和一个拖动条，按钮由调用方设置
 */
public class SPBorderWidthDialog {

    private final AlertDialog.Builder builder;
    private final SeekBar seekBar;
    private final TextView textView;

    public SPBorderWidthDialog(Context context, int max, int progress, String text, String title) {
        // 16 dp is converted to pixels so the padding looks the same across screen densities.
        int pad = SPLayoutUtil.dip2px(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        textView = new TextView(context);
        textView.setText(text);
        layout.addView(textView);
        seekBar = new SeekBar(context);
        seekBar.setId(android.R.id.progress);
        // The maximum is set before the progress because SeekBar clamps progress to its current
        // maximum, which would cut a starting value above the default 100.
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        layout.addView(seekBar);
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(layout);
    }

    public AlertDialog.Builder getDialog() {
        return builder;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getTextView() {
        return textView;
    }
}
