/*
 * Shows a bitmap in a rounded floating card that the user drags inside a bounded area, with
 * confirm and cancel text buttons that are hidden while dragging and shown afterwards. A press
 * hides the buttons, a move shifts the card directly with layout() and clamps it to the range, and
 * a release decides whether the buttons go below or above the image, writes the position back as
 * top-left margins and may count the gesture as a click. The parent must be a RelativeLayout,
 * because the touch code casts the layout params to that type. calculateOptionViewHeight must run
 * before dragging for the button height to count in the placement and offsets. A button click
 * reports the button id and a rectangle for the image to the item listener.
 */
package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;

public class MovableLayout extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "MovableLayout";
    /**
     * Idle is the initial state, and only from idle does showOptionView act; setLayoutState hides
     * the buttons for every state except options shown.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_OPTIONS_SHOWN = 1;
    private static final int STATE_DRAGGING = 2;
    private Context context;
    // 屏幕宽高
    private int screenWidth, screenHeight;
    // 手指在屏幕上的按下，抬起和移动位置坐标
    private int downRawX, downRawY, upRawX, upRawY, lastRawX, lastRawY;
    // layout当前位置
    private int layoutLeft, layoutTop, layoutRight, layoutBottom;
    // 图片的缩放比
    private float scale;
    // 显示图片的view
    private ImageView imageView;
    // 布局状态
    private int layoutState = STATE_IDLE;
    /**
     * 1 when the buttons sit above the image in child order, 0 when they sit below; the touch
     * handling uses it to shift layoutTop by the button height.
     */
    private int optionsOnTop = 0;
    // 选项的view
    private TextView confirmButton;
    private TextView cancelButton;
    private View divider;
    /**
     * Combined height of both buttons and the divider, set by calculateOptionViewHeight.
     */
    private int optionViewHeight;
    // 视图的矩阵
    private Matrix matrix;
    // 移动范围
    private RectF movableRange;
    // 移动范围的大小和位置
    private int rangeWidth, rangeHeight, rangeLeft, rangeTop;

    // 背景颜色
    private int backgroundColor;
    // 确定按钮的颜色
    private int confirmTextColor;
    // itemView的点击事件
    private OnItemViewClickListener itemClickListener;
    /**
     * Kept as a field so the divider keeps its 1 dp height and 8 dp side margins each time
     * placeOptionViews adds it again.
     */
    private LinearLayout.LayoutParams dividerParams;
    // 图片区域
    private RectF contentRect = new RectF();

    /**
     * width and height are the screen size, used for the space test below the card; frame gives
     * the image size and the starting left and top; range bounds the dragging; scale is added to
     * the click rectangle's offsets.
     */
    public MovableLayout(Context context, View parent, int width, int height, RectF frame, RectF range, final Bitmap bitmap,
                         int backgroundColor, float scale, int confirmTextColor) {
        super(context);
        this.context = context;
        this.scale = scale;
        this.confirmTextColor = confirmTextColor;
        this.backgroundColor = backgroundColor;
        // An empty range falls back to width by height, starting at the parent's own origin.
        if (!range.isEmpty()) {
            rangeWidth = (int) range.width();
            rangeHeight = (int) range.height();
            rangeLeft = (int) range.left;
            rangeTop = (int) range.top;
        } else {
            rangeWidth = width;
            rangeHeight = height;
            rangeLeft = 0;
            rangeTop = 0;
        }
        screenWidth = width;
        screenHeight = height;
        Log.d(TAG, "MovableLayout screenW = " + screenWidth + ", screenH = " + screenHeight);
        // Only left and top come from the frame; right and bottom stay 0 until the first move, so
        // a release before any move finds the full screen height below and puts the buttons under
        // the image.
        layoutLeft = (int) frame.left;
        layoutTop = (int) frame.top;
        // Copies the parent's transform matrix on Honeycomb and later.
        saveViewMatrix(parent);
        contentRect.set(frame);
        // The image is added first so that it is the first child, which matches optionsOnTop
        // starting at 0.
        addImage(bitmap, this.scale, this.confirmTextColor, contentRect);
        // Must come before setupOptionViews, which adds the divider with these params.
        initDividerParams();
        setupOptionViews(confirmTextColor);
        setBackgound(backgroundColor);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * 添加图片
     *
     * @param bitmap 图片内容
     * @param frame  图片区域
     */
    private void addImage(Bitmap bitmap, float scale, int color, RectF frame) {
        // The image child takes the frame's exact size plus an 8 dp margin on every side, and
        // FIT_CENTER scales the bitmap to fit without cropping; a 200 by 100 px frame with an 8 dp
        // margin of 24 px takes 248 by 148 px.
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        int margin = SPLayoutUtil.dip2px(context, 8.0F);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;
        params.width = (int) frame.width();
        params.height = (int) frame.height();
        addView(imageView, params);
    }

    /**
     * 增加选项
     *
     * @param color 文本颜色
     */
    private void setupOptionViews(int color) {
        int spaceV = SPLayoutUtil.dip2px(context, 8.0F);

        confirmButton = new TextView(context);
        confirmButton.setText("完成");
        confirmButton.setTextColor(color);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        confirmButton.setBackgroundColor(Color.TRANSPARENT);
        confirmButton.setGravity(Gravity.CENTER_HORIZONTAL);
        confirmButton.setPadding(0, spaceV, 0, spaceV);
        confirmButton.setOnClickListener(this);
        // Ids 1 for confirm and 2 for cancel are the values onItemClick receives.
        confirmButton.setId(1);


        divider = new View(context);
        divider.setBackgroundColor(Color.parseColor("#E2E2E2"));

        cancelButton = new TextView(context);
        cancelButton.setText("取消");
        cancelButton.setTextColor(Color.parseColor("#999999"));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        cancelButton.setGravity(Gravity.CENTER_HORIZONTAL);
        cancelButton.setPadding(0, spaceV, 0, spaceV);
        cancelButton.setOnClickListener(this);
        cancelButton.setId(2);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(confirmButton, params);
        addView(divider, dividerParams);
        addView(cancelButton, params);

        // All three start hidden, so at first the card shows only the image.
        confirmButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    private void initDividerParams() {
        int spaceH = SPLayoutUtil.dip2px(context, 8.0F);
        dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dividerParams.height = SPLayoutUtil.dip2px(context, 1.0F);
        dividerParams.leftMargin = spaceH;
        dividerParams.rightMargin = spaceH;
    }

    // below为true时选项放在图片下方, 否则放在上方
    private boolean placeOptionViews(boolean below) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (below) {
            if (optionsOnTop == 1) {
                optionsOnTop = 0;
                removeView(confirmButton);
                removeView(divider);
                removeView(cancelButton);
                addView(confirmButton, params);
                addView(divider, dividerParams);
                addView(cancelButton, params);
                return true;
            }
        } else {
            if (optionsOnTop == 0) {
                optionsOnTop = 1;
                removeView(confirmButton);
                removeView(divider);
                removeView(cancelButton);
                addView(confirmButton, 0, params);
                addView(divider, 0, dividerParams);
                addView(cancelButton, 0, params);
                return true;
            }
        }
        return false;
    }

    private void setBackgound(int backgroundColor) {
        // 设置背景样式
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Fills the card with the given colour and rounds its corners by 5 dp.
        float dpRadius = SPLayoutUtil.dip2px(context, 5.0F);
        gradientDrawable.setCornerRadius(dpRadius);
        gradientDrawable.setColor(backgroundColor);
        setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Detaches the three option views and clears their fields; each step is skipped when that
     * field is already null.
     */
    private void removeOptionViews() {
        if (confirmButton != null) {
            removeView(confirmButton);
            confirmButton = null;
        }
        if (divider != null) {
            removeView(divider);
            divider = null;
        }
        if (cancelButton != null) {
            removeView(cancelButton);
            cancelButton = null;
        }
    }

    /**
     * Acts only from idle, and changes only visibility, not which side the buttons are on.
     */
    public void showOptionView() {
        if (layoutState == STATE_IDLE) {
            layoutState = STATE_OPTIONS_SHOWN;
            // 显示选项view
            confirmButton.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
            cancelButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Setting the current state again does nothing.
     */
    private void setLayoutState(int state) {
        if (layoutState != state) {
            layoutState = state;
            if (state == STATE_OPTIONS_SHOWN) {
                confirmButton.setVisibility(VISIBLE);
                divider.setVisibility(VISIBLE);
                cancelButton.setVisibility(VISIBLE);
            } else {
                confirmButton.setVisibility(GONE);
                divider.setVisibility(GONE);
                cancelButton.setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    // 计算选项的高度
    public void calculateOptionViewHeight() {
        // measure(0, 0) uses UNSPECIFIED in both dimensions, so each button reports its natural
        // height; the divider's height is the one its layout params give it. Until this runs,
        // optionViewHeight is 0 and every top shift adds nothing.
        confirmButton.measure(0, 0);
        divider.measure(0, 0);
        cancelButton.measure(0, 0);
        optionViewHeight = confirmButton.getMeasuredHeight()
                + dividerParams.height
                + cancelButton.getMeasuredHeight();
    }

    /**
     * Returns true for every event, so the card receives the whole gesture. Moves use raw screen
     * coordinates, which stay steady while the view slides under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent");
        int eventAction = event.getAction();
        if (eventAction == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "onTouchEvent ACTION DOWN");
            lastRawX = (int) event.getRawX();
            downRawX = lastRawX;
            lastRawY = (int) event.getRawY();
            downRawY = lastRawY;
            // 设置状态为dragging
            setLayoutState(STATE_DRAGGING);
            // Hiding buttons that sat above would pull the image up by their height; adding it to
            // the top margin keeps the image in place. A margin of 300 with optionViewHeight 90
            // becomes 390.
            if (optionsOnTop == 1) {
                layoutTop += optionViewHeight;
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.setMargins(layoutLeft, layoutTop, 0, 0);
            setLayoutParams(layoutParams);
        } else if (eventAction == MotionEvent.ACTION_MOVE) {
            Log.d(TAG, "onTouchEvent ACTION MOVE");
            int eventX = (int) event.getRawX();
            int eventY = (int) event.getRawY();
            // Deltas are taken from the previous event, not from the press, so each move shifts
            // the card by just the new step.
            int differenceX = eventX - lastRawX;
            int differenceY = eventY - lastRawY;
            moveLayout(differenceX, differenceY);
            lastRawX = eventX;
            lastRawY = eventY;
        } else if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
            Log.d(TAG, "onTouchEvent ACTION UP");
            Log.d(TAG, "ACTION_UP movingRange bottom = " + (movableRange != null ? movableRange.bottom : 0)
                    + ", mBottom = " + layoutBottom);
            Log.d(TAG, "ACTION_UP optionViewHeight = " + optionViewHeight);
            Log.d(TAG, "ACTION_UP layout height = " + getHeight());
            // 底部空间不足时将选项放在上方
            if ((screenHeight - layoutBottom) < optionViewHeight) {
                placeOptionViews(false);
            } else {
                placeOptionViews(true);
            }
            setLayoutState(STATE_OPTIONS_SHOWN);
            Log.d(TAG, "ACTION_UP mLeft = " + layoutLeft + ", mTop = " + layoutTop);
            // Read after placeOptionViews, so it reflects the new side; moving the top up by the
            // button height lets the buttons grow upward while the image stays where it was
            // dropped.
            if (optionsOnTop == 1) {
                layoutTop -= optionViewHeight;
            }
            Log.d(TAG, "ACTION_UP changed after mTop = " + layoutTop);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            // moveLayout only calls layout(), so the margins are synced here; otherwise the next
            // layout pass would put the card back at the old margins.
            layoutParams.setMargins(layoutLeft, layoutTop, 0, 0);
            setLayoutParams(layoutParams);

            upRawX = (int) event.getRawX();
            upRawY = (int) event.getRawY();
            // A release (not a cancel) within 3 px of the press on both axes counts as a click.
            if (eventAction == MotionEvent.ACTION_UP && Math.abs(downRawX - upRawX) < 3 && Math.abs(downRawY - upRawY) < 3) {
                this.performClick();
            }
        }
        return true;
    }

    // 存储附加的view的矩阵
    private void saveViewMatrix(View view) {
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            matrix = new Matrix(view.getMatrix());
        }
    }

    @Override
    public void onClick(View v) {
        // The id is that of the tapped button, 1 or 2, as set in setupOptionViews.
        int id = v.getId();
        Log.d(TAG, "onClick view id = " + id);
        if (itemClickListener != null) {
            // The rectangle starts at the card's left and top plus the 8 dp image margin plus
            // scale. With getLeft 100, a margin of 24 px and scale 1.5, frameX is 125.5, and its
            // size is contentRect's.
            int margin = SPLayoutUtil.dip2px(context, 8.0F);
            float frameX = getLeft() + margin + scale;
            float frameY;
            // Repeats the space test from the release, so when the buttons are on top the image
            // starts below them and their height is added.
            if ((screenHeight - layoutBottom) < optionViewHeight) {
                frameY = getTop() + optionViewHeight + margin + scale;
            } else {
                frameY = getTop() + margin + scale;
            }
            RectF frame = new RectF(frameX, frameY,
                    frameX + contentRect.width(), frameY + contentRect.height());
            itemClickListener.onItemClick(id, frame);
        }
    }

    public void setOnItemClickListener(OnItemViewClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public void setTransferEvent(boolean transferEvent) {
    }

    /**
     * 接口OnItemViewClickListener
     */
    public interface OnItemViewClickListener {
        /**
         * onItemClick
         * @param id button.id
         * @param relativeFrame 图片区域
         */
        void onItemClick(int id, RectF relativeFrame);
    }

    /**
     * 移动视图DX,DY代表在屏幕上移动的距离
     *
     * @param dx x移动距离
     * @param dy y移动距离
     */
    private void moveLayout(int dx, int dy) {
        // 获取范围
        getScreenRect();
        // 根据移动距离dx和dy计算出View新的位置
        Log.d(TAG, "mTop before: " + getTop());
        // The new box is the current bounds shifted by the delta; each clamp below moves one edge
        // back into range and keeps the width or height.
        layoutLeft = getLeft() + dx;
        layoutTop = getTop() + dy;
        layoutRight = getRight() + dx;
        layoutBottom = getBottom() + dy;
        Log.d(TAG, "mTop after: " + layoutTop);
        Log.d(TAG, "layout height: " + getHeight());
        //如果出界，重新调整移动位置保持在移动范围内
        if (layoutLeft < movableRange.left) {
            layoutLeft = (int) movableRange.left;
            layoutRight = layoutLeft + getWidth();
        }
        // The right and bottom checks run after the left and top ones, so they win when the card
        // is larger than the range. A 300 px wide card at left 900 with dx 50 in a 0 to 1080 range
        // gets right 1080 and left 780.
        if (layoutRight > movableRange.right) {
            layoutRight = (int) movableRange.right;
            layoutLeft = layoutRight - getWidth();
        }
        if (layoutTop < movableRange.top) {
            layoutTop = (int) movableRange.top;
            layoutBottom = layoutTop + getHeight();
        }
        if (layoutBottom > movableRange.bottom) {
            layoutBottom = (int) movableRange.bottom;
            layoutTop = layoutBottom - getHeight();
        }

        Log.d(TAG, "layout: " + layoutLeft + ", " + layoutTop + ", " + layoutRight + ", " + layoutBottom);
        // Places the card at once without a layout request; the margins catch up on release.
        layout(layoutLeft, layoutTop, layoutRight, layoutBottom);
    }

    // 获取view的移动范围
    private RectF getScreenRect() {
        // The range is built on the first call, only when both its dimensions are non-zero, and
        // then reused, since the range fields do not change after the constructor.
        if (rangeWidth != 0 && rangeHeight != 0 && movableRange == null) {
            movableRange = new RectF(rangeLeft, rangeTop,
                    rangeLeft + rangeWidth, rangeTop + rangeHeight);
        }
        Log.d(TAG, "screenRect left: " + movableRange.left + ", top: " + movableRange.top
                + ", right: " + movableRange.right + ", bottom: " + movableRange.bottom);
        return movableRange;
    }
}
