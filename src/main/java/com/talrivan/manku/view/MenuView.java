/*
 * A menu panel that moves an arrow between equally tall item rows numbered from 1. The first
 * doAnimation call swaps a static arrow for an animated copy at the same top and measures a row
 * height. Each later change of position slides the copy; when the slide ends, the copy is pinned
 * with a top margin and the position is reported through AnimaEndCallback, which must be set
 * beforehand.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talrivan.manku.R;

public class MenuView extends LinearLayout {
	private final String TAG = "manku_MenuView";
	private Context mContext;
	private ImageView arrow;
	private ImageView arrowAnim;

	private TranslateAnimation translateAnimation;
	private Animation.AnimationListener animationListener;

	private int currentPos = 1;
	private int item_height = -1;
	private AnimaEndCallback animaEndCallback;

	public interface AnimaEndCallback {
		void animaFinish(int currentPos);
	}

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.view_menuview, this, true);
		initUI();
	}

	public MenuView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.view_menuview, this, true);
		initUI();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Logs each touch's x, labelling ACTION_DOWN as down and every other action as up, then
		// leaves handling to LinearLayout.
		int x = (int) ev.getX();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Log.e(TAG, "down"+x);
		} else {
			Log.e(TAG, "up"+x);
		}
		return super.onTouchEvent(ev);
	}

	public void setAnimaEndCallback(AnimaEndCallback animaEndCallback) {
		this.animaEndCallback = animaEndCallback;
	}

	private void initUI() {
		arrow = (ImageView) this.findViewById(R.id.menu_arrow);
		arrowAnim = (ImageView) this.findViewById(R.id.menu_arrow_anim);
	}

	public void doAnimation(int pos) {
		// first call: swap the static arrow for the animated one and set up the listener
		if (arrow.getVisibility() != View.INVISIBLE) {
			RelativeLayout.LayoutParams lpAnim = (RelativeLayout.LayoutParams) arrowAnim
					.getLayoutParams();
			lpAnim.setMargins(0, arrow.getTop(), 0, 0);
			arrowAnim.setLayoutParams(lpAnim);

			arrowAnim.setVisibility(View.VISIBLE);
			arrow.setVisibility(View.INVISIBLE);

			RelativeLayout itemLayout = (RelativeLayout) this
					.findViewById(R.id.menu_item_layout);
			// The row height is read only once, so the layout must already be measured, and every
			// later offset is a multiple of it.
			item_height = itemLayout.getHeight();

			animationListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					RelativeLayout.LayoutParams lpAnim2 = (RelativeLayout.LayoutParams) arrowAnim
							.getLayoutParams();
					// currentPos already holds the new position when this runs; for example, pos 4
					// with 120-pixel rows gives arrow.getTop() plus 360. Clearing the animation
					// afterwards keeps its fill-after offset from adding to that margin.
					lpAnim2.setMargins(0, arrow.getTop()
							+ (currentPos - 1) * item_height, 0, 0);
					arrowAnim.setLayoutParams(lpAnim2);
					arrowAnim.clearAnimation();

					animaEndCallback.animaFinish(currentPos);
				}
			};
		}

		// Asking for the current position starts no animation, so no callback fires.
		if (currentPos != pos) {
			translateAnimation = new TranslateAnimation(0, 0, 0,
					(pos - currentPos) * item_height);

			translateAnimation.setFillEnabled(true);
			translateAnimation.setFillBefore(false);
			translateAnimation.setFillAfter(true);
			// The duration grows with distance: moving from row 1 to row 4 takes 3 * 100 + 400 =
			// 700 ms.
			translateAnimation.setDuration(Math.abs(pos - currentPos) * 100
					+ 400);
			translateAnimation.setAnimationListener(animationListener);
			arrowAnim.startAnimation(translateAnimation);
			this.currentPos = pos;
		}

	}
}
