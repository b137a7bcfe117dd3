/*
 * Shows a fixed palette as tappable 40 dp swatches in a four-column grid. Tapping a swatch passes
 * its color to the listener and dismisses the dialog. The swatch equal to the current color gets a
 * light gray outline.
 */
package com.almetix.iapppdf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import com.almetix.iapppdf.util.SPLayoutUtil;

/**
 * 颜色选择对话框：点选色块后回调所选颜色并关闭，当前颜色的色块带边框
 */
public class SPColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Twelve colors, so the four-column grid has three rows; the two hex entries carry full alpha
     * and so are opaque.
     */
    static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, 0xFFFF8800,
            Color.YELLOW, Color.GREEN, 0xFF008000, Color.CYAN, Color.BLUE, Color.MAGENTA };

    public SPColorPickerDialog(Context context, int currentColor, final OnColorChangedListener listener) {
        super(context);
        setTitle("选择颜色");
        int size = SPLayoutUtil.dip2px(context, 40);
        int margin = SPLayoutUtil.dip2px(context, 6);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        grid.setPadding(margin, margin, margin, margin);
        for (final int color : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            // The match is exact on all 32 bits including alpha, so a current color that is not in
            // the palette leaves every swatch unmarked.
            if (color == currentColor) {
                GradientDrawable border = new GradientDrawable();
                // The outline is half the 6 dp margin, that is 3 dp.
                border.setStroke(margin / 2, Color.LTGRAY);
                swatch.setForeground(border);
            }
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called before dismiss and is used without a null check, so a
                    // listener must be supplied.
                    listener.colorChanged(color);
                    dismiss();
                }
            });
            grid.addView(swatch, lp);
        }
        setContentView(grid);
    }
}
