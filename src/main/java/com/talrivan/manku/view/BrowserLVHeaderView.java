/*
 * Wraps an inflated header layout whose height a caller drives directly, starting at zero.
 * setHeaderHeight clamps negative values to zero and resizes the child, while getHeaderHeight
 * reports the height from the last layout. The two 250 ms rotations mirror the footer's but turn
 * through negative angles.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import com.talrivan.manku.R;

public class BrowserLVHeaderView extends LinearLayout {

    private static final int ROTATE_DURATION = 250;

    private View mHeader = null;
    private RotateAnimation mRotateUp = null;
    private RotateAnimation mRotateDown = null;

    public BrowserLVHeaderView(Context context) {
        this(context, null);
    }

    public BrowserLVHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeaderView(context);
    }

    private void initHeaderView(Context context) {
        // Full width and zero height, so the header stays hidden until a drag grows it.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mHeader = LayoutInflater.from(context).inflate(R.layout.browser_lv_header, null);
        // These params are the LinearLayout.LayoutParams that setHeaderHeight casts back.
        addView(mHeader, layoutParams);
        // 底部对齐，使下拉视图贴近底部
        setGravity(Gravity.BOTTOM);
        // 初始化箭头向上旋转
        mRotateUp = new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        mRotateUp.setDuration(ROTATE_DURATION);
        // Turns counter-clockwise to -180 degrees about the centre and holds that angle
        // afterwards; the second animation turns it back to 0.
        mRotateUp.setFillAfter(true);
        // 初始化箭头向下旋转
        mRotateDown = new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        mRotateDown.setDuration(ROTATE_DURATION);
        mRotateDown.setFillAfter(true);
    }

    public void setHeaderHeight(int height) {
        // Clamping keeps a drag that pushes past zero from passing a negative height to layout,
        // e.g. a height of 20 plus a change of -35 becomes 0.
        if (height <= 0) {
            height = 0;
        }
        LayoutParams layoutParams = (LayoutParams) mHeader.getLayoutParams();
        layoutParams.height = height;
        mHeader.setLayoutParams(layoutParams);
    }

    public int getHeaderHeight() {
        // This is the laid-out height, so it can trail a value just set until the next layout.
        return mHeader.getHeight();
    }
}
