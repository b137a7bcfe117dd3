/*
 * Shows a dialog that sets the font size and colour for new free-text annotations. The seek bar
 * and colour swatches write straight into fontSize and fontColor as they change, and the dismiss
 * listener reads those fields, so there is no confirm step: any way of closing reports the current
 * choice. The values live only in this object, and nothing is written to preferences.
 */
package com.almetix.uniplugin_iapppdf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almetix.iapppdf.SPColorPickerDialog;

/**
 * Font size (6 to 48) and colour of new free-text annotations. The choice starts at 12 and black
 * and is kept between openings; closing the window reports it to OnSettingWindowClose.
 */
public class FreeTextConfig {
    private static final int MIN_SIZE = 6;

    public interface OnSettingWindowClose {
        void onClosed(int fontSize, int fontColor);
    }

    private final Context context;
    private OnSettingWindowClose onSettingWindowClose;
    private int fontSize = 12;
    private int fontColor = Color.BLACK;

    public FreeTextConfig(Context context) {
        this.context = context;
    }

    public void setOnSettingWindowClose(OnSettingWindowClose onSettingWindowClose) {
        this.onSettingWindowClose = onSettingWindowClose;
    }

    public void showSettingWindow() {
        View view = View.inflate(context, R.layout.size_color_setting, null);
        // The layout is shared with the pen settings, and its pen type row is hidden because free
        // text has no type.
        view.findViewById(R.id.type_row).setVisibility(View.GONE);
        final TextView sizeText = (TextView) view.findViewById(R.id.size_text);
        SeekBar sizeBar = (SeekBar) view.findViewById(R.id.size_bar);
        sizeText.setText("字号：" + fontSize);
        // The bar runs from 0 to 42, and a progress p means size p + 6: the start size 12 is
        // progress 6, and the maximum 42 gives 48.
        sizeBar.setMax(48 - MIN_SIZE);
        sizeBar.setProgress(fontSize - MIN_SIZE);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fontSize = progress + MIN_SIZE;
                sizeText.setText("字号：" + fontSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The colour row reuses the pen window's swatches, so only its four fixed colours can be
        // chosen.
        PenSettingPop.addColorSwatches(context, (LinearLayout) view.findViewById(R.id.color_row), fontColor,
                new SPColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void colorChanged(int color) {
                        fontColor = color;
                    }
                });

        Dialog dialog = new Dialog(context, R.style.MyDialog);
        // A touch outside dismisses the dialog, and that still fires the dismiss listener below,
        // so the choice is reported then too.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The listener is optional; without one, the choice is still kept for the next
                // opening.
                if (onSettingWindowClose != null) {
                    onSettingWindowClose.onClosed(fontSize, fontColor);
                }
            }
        });
        dialog.show();
    }
}
