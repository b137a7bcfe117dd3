/*
 * Builds a popup from the shared size, colour and type layout and binds each control both to the
 * handwriting view and to the preference file, so a change takes effect at once and is kept for
 * later sessions. Start values come from the preferences, with size 4, black and type 0 as
 * defaults. addColorSwatches and cell are package helpers that FreeTextConfig also uses for its
 * colour row. There is no confirm or cancel step: closing the popup only hides it.
 */
package com.almetix.uniplugin_iapppdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almetix.iapppdf.SPColorPickerDialog;
import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;

/**
 * Pen settings above the handwriting toolbar: size (1 to 20), colour and pen type. Each choice is
 * applied to the handwriting view at once and stored as penSize, penColor and penType, which
 * DocumentActivity reads when handwriting starts again.
 */
public class PenSettingPop {
    /**
     * Swatches appear in this order; a stored colour that is not in the array leaves every swatch
     * faded at 0.3.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.BLUE, 0xFF1E9E3C};
    /**
     * An entry's index is the pen type value passed to setPenType and stored as penType, so 0
     * selects the first entry.
     */
    private static final String[] TYPES = {"钢笔", "毛笔"};

    private final Context context;
    private final PDFHandWriteView handWriteView;
    private final View anchor;
    private PopupWindow popupWindow;

    public PenSettingPop(Context context, PDFHandWriteView handWriteView, View anchor) {
        this.context = context;
        this.handWriteView = handWriteView;
        this.anchor = anchor;
    }

    public void showPopwindow() {
        View view = View.inflate(context, R.layout.size_color_setting, null);
        final TextView sizeText = (TextView) view.findViewById(R.id.size_text);
        SeekBar sizeBar = (SeekBar) view.findViewById(R.id.size_bar);
        int size = SharedPreferenceUtils.getValue(context, "penSize", 4);
        sizeText.setText("粗细：" + size);
        sizeBar.setMax(19);
        // Sizes 1 to 20 map to progress 0 to 19, so the default size 4 shows as progress 3.
        sizeBar.setProgress(size - 1);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int size = progress + 1;
                sizeText.setText("粗细：" + size);
                // Each step of the bar writes the preference as well as the view, so dragging
                // across the range writes once per step.
                handWriteView.setPenSize(size);
                SharedPreferenceUtils.putValue(context, "penSize", size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        int color = SharedPreferenceUtils.getValue(context, "penColor", Color.BLACK);
        addColorSwatches(context, (LinearLayout) view.findViewById(R.id.color_row), color,
                new SPColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void colorChanged(int c) {
                        handWriteView.setPenColor(c);
                        SharedPreferenceUtils.putValue(context, "penColor", c);
                    }
                });

        final LinearLayout typeRow = (LinearLayout) view.findViewById(R.id.type_row);
        int type = SharedPreferenceUtils.getValue(context, "penType", 0);
        for (int i = 0; i < TYPES.length; i++) {
            final int t = i;
            TextView typeView = new TextView(context);
            typeView.setText(TYPES[i]);
            typeView.setGravity(Gravity.CENTER);
            typeView.setTextColor(context.getResources().getColor(i == type ? R.color.font_blue : R.color.outline_font_gray));
            typeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every type label is recoloured so that only the clicked one is blue.
                    for (int j = 0; j < typeRow.getChildCount(); j++) {
                        ((TextView) typeRow.getChildAt(j)).setTextColor(context.getResources().getColor(
                                j == t ? R.color.font_blue : R.color.outline_font_gray));
                    }
                    handWriteView.setPenType(t);
                    SharedPreferenceUtils.putValue(context, "penType", t);
                }
            });
            typeRow.addView(typeView, cell());
        }

        // Each call builds a new popup, and the field keeps only the latest one. Passing true
        // makes the popup focusable, so it takes key events such as back.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that touches outside the popup and the back key can
        // close it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // With BOTTOM gravity, the y offset equal to the anchor's height raises the popup by that
        // much from the window's bottom; for example, a 120 px anchor leaves 120 px free below the
        // popup.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, anchor.getHeight());
    }

    /**
     * Fills row with one swatch a colour, the current colour opaque. A click makes its swatch the
     * only opaque one and reports its colour.
     */
    static void addColorSwatches(Context context, final LinearLayout row, int current,
                                 final SPColorPickerDialog.OnColorChangedListener listener) {
        for (final int c : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(c);
            swatch.setAlpha(c == current ? 1f : 0.3f);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view is matched by identity, so every other child of the row is
                    // faded, including children that this call did not add.
                    for (int i = 0; i < row.getChildCount(); i++) {
                        row.getChildAt(i).setAlpha(row.getChildAt(i) == v ? 1f : 0.3f);
                    }
                    listener.colorChanged(c);
                }
            });
            row.addView(swatch, cell());
        }
    }

    private static LinearLayout.LayoutParams cell() {
        // A zero width with weight 1 makes the cells share the row's width equally; the margins
        // are raw pixels, not dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(8, 8, 8, 8);
        return params;
    }
}
