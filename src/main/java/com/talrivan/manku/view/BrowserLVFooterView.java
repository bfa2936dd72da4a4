/*
 * Wraps an inflated footer layout whose height callers set directly. It starts at zero height,
 * setFooterHeight resizes it with negative values clamped to zero, hide collapses it again and
 * show lets it size itself to its content. Two 250 ms rotations, one turning each way, are built
 * once at construction.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import com.talrivan.manku.R;

public class BrowserLVFooterView extends LinearLayout {

    private static final int ROTATE_DURATION = 250;

    private View mFooter = null;
    private RotateAnimation mRotateUp = null;
    private RotateAnimation mRotateDown = null;

    public BrowserLVFooterView(Context context) {
        this(context, null);
    }

    public BrowserLVFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooterView(context);
    }

    private void initFooterView(Context context) {
        // Width fills the parent and height starts at 0, so the footer takes no space until a
        // caller grows it.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mFooter = LayoutInflater.from(context).inflate(R.layout.browser_lv_footer, null);
        // Adding the child with these params is what makes the LinearLayout.LayoutParams casts in
        // setFooterHeight and show hold.
        addView(mFooter, layoutParams);
        // 初始化箭头向下旋转
        mRotateDown = new RotateAnimation(0.0F, 180.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        mRotateDown.setDuration(ROTATE_DURATION);
        // setFillAfter keeps the view at its final angle when the animation ends instead of
        // snapping back; this rotation and the reverse one below both pivot on the view's centre.
        mRotateDown.setFillAfter(true);
        // 初始化箭头向上旋转
        mRotateUp = new RotateAnimation(180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        mRotateUp.setDuration(ROTATE_DURATION);
        mRotateUp.setFillAfter(true);
    }

    public void setFooterHeight(int height) {
        if (height <= 0) {
            height = 0;
        }
        LayoutParams layoutParams = (LayoutParams) mFooter.getLayoutParams();
        layoutParams.height = height;
        mFooter.setLayoutParams(layoutParams);
    }

    /**
     * Returns the size from the last layout pass, not the value just requested, so right after
     * setFooterHeight it can still report the old height.
     */
    public int getFooterHeight() {
        return mFooter.getHeight();
    }

    public void hide() {
        setFooterHeight(0);
    }

    public void show() {
        LayoutParams layoutParams = (LayoutParams) mFooter.getLayoutParams();
        // WRAP_CONTENT lets the next layout size the footer to its inflated content, undoing hide
        // or any fixed height.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mFooter.setLayoutParams(layoutParams);
    }
}
