/*
 * A horizontal scroll view that works as a sliding menu: it records its scroll offset, and when
 * the finger lifts it snaps to 0 or to menuWidth and tells a MenuStateCallback which way it went.
 * initView must run before the first release, because slideMenu calls the callback without a null
 * check.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.talrivan.manku.utils.Utils;

public class MenuScrollView extends HorizontalScrollView {

	private Context mContext;
	private MenuView menu;
	private MenuStateCallback menuStateCallback;

	public interface MenuStateCallback {
		void menuOpen();
		void menuClose();
	}

	public boolean menuOut;
	private int oldTouchXPos;
	private int oldTouchY;
	private int newTouchX;
	private int currentPos;
	private MenuScrollView me;
	private int menuWidth;

	public MenuScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public MenuScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public MenuScrollView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		me = this;
		menuOut = false;
	}

	public void initView(MenuView menu, MenuStateCallback menuStateCallback) {
		int menuWidthPadding = 75;
		// menuWidth is what Utils.dip2px returns for 75. It is both the snap target and the width
		// of the zone where presses are refused while menuOut is true.
		menuWidth = Utils.dip2px(menuWidthPadding, mContext);

		this.menu = menu;
		this.menuStateCallback = menuStateCallback;

	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		currentPos = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean retValue = false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			oldTouchXPos = (int) ev.getX();
			oldTouchY = (int) ev.getY();

			// Returning false without calling super leaves the down event unconsumed, so this view
			// does not take a gesture that starts in that zone.
			if (menuOut && oldTouchXPos < menuWidth) {
				return retValue;
			}
		}

		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// snap to whichever side the scroll position is closer to
			if (currentPos > menuWidth / 2)
				menuOut = true;
			else
				menuOut = false;

			slideMenu();
			retValue = true;

		} else {
			retValue = super.onTouchEvent(ev);
		}
		return retValue;
	}

	public void slideMenu() {
		if (menuOut) {
			me.smoothScrollTo(menuWidth, 0);
			menuStateCallback.menuClose();
		} else {
			me.smoothScrollTo(0, 0);
			menuStateCallback.menuOpen();
		}
		// menuOut ends as the opposite of the branch just taken, so after a scroll to menuWidth it
		// reads false.
		menuOut = !menuOut;
	}
}
