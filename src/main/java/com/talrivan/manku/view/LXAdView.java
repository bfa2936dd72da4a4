/*
 * Runs a paging banner. onMeasure stretches each child of ad_img_layout to the banner's inner
 * width, so slide i starts at scrollX i times that width. A drag scrolls freely, but its release
 * is replaced by a cancel and slideTo animates scrollX to the nearest slide. Auto play posts
 * playTask on the shared handler, which calls showNext and then reposts itself. slideAnimator
 * holds the one slide animation in progress, and a new slide or a finger down cancels it.
 */
package com.talrivan.manku.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.talrivan.manku.R;

/**
 * Home banner: a horizontal slideshow over the image views in ad_img_layout. Every slide is as
 * wide as the banner. Auto play moves on one slide every few seconds and wraps to the first;
 * the attribute auto_play starts it at creation.
 */
public class LXAdView extends HorizontalScrollView {

	// 自动播放间隔（毫秒）
	private static final int PLAY_INTERVAL = 4000;

	// 切换动画时长（毫秒）
	private static final int SLIDE_DURATION = 300;

	/**
	 * Created with no looper argument, so it uses the looper of the thread that builds the view;
	 * playTask runs on that thread.
	 */
	private final Handler handler = new Handler();

	private ObjectAnimator slideAnimator;

	private final Runnable playTask = new Runnable() {
		@Override
		public void run() {
			showNext();
			// Reposting after showNext keeps one interval between slides; the chain ends only when
			// removeCallbacks drops the pending post.
			handler.postDelayed(this, PLAY_INTERVAL);
		}
	};

	public LXAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// The auto_play attribute belongs to the SlidingSwitcherView styleable; the TypedArray
		// must be recycled after the read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingSwitcherView);
		boolean autoPlay = a.getBoolean(R.styleable.SlidingSwitcherView_auto_play, false);
		a.recycle();
		if (autoPlay) {
			startAutoPlay();
		}
	}

	/**
	 * The slides are the children of ad_img_layout, which RecommendView empties and refills at
	 * any time, so they are looked up on every use.
	 */
	private ViewGroup getSlides() {
		return (ViewGroup) findViewById(R.id.ad_img_layout);
	}

	private int getSlideWidth() {
		// This is 0 before the first layout, so showNext and onTouchEvent check it before dividing
		// by it.
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 每张图片与广告视图同宽
		ViewGroup slides = getSlides();
		if (slides != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
			for (int i = 0; i < slides.getChildCount(); i++) {
				// The width goes into each child's layout params before super measures, so the
				// children are measured at that width.
				slides.getChildAt(i).getLayoutParams().width = width;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN && slideAnimator != null) {
			// 手指按下时停止切换动画
			slideAnimator.cancel();
		}
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			return super.onTouchEvent(ev);
		}
		// A release ends the drag as a cancel, so no fling starts, and the banner settles on the
		// nearest slide.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		int width = getSlideWidth();
		if (width > 0) {
			// Rounds to the nearest slide: with width 300 and scrollX 440, (440 + 150) / 300 = 1,
			// so the banner settles at 300; at scrollX 460 it gives 2.
			slideTo((getScrollX() + width / 2) / width);
		}
		return true;
	}

	/**
	 * 滑动到第index张
	 */
	private void slideTo(int index) {
		if (slideAnimator != null) {
			slideAnimator.cancel();
		}
		// Animates from the current scroll through setScrollX to index times the slide width.
		slideAnimator = ObjectAnimator.ofInt(this, "scrollX", index * getSlideWidth());
		slideAnimator.setDuration(SLIDE_DURATION);
		slideAnimator.start();
	}

	/**
	 * 切换到下一张，最后一张之后回到第一张
	 */
	private void showNext() {
		ViewGroup slides = getSlides();
		int width = getSlideWidth();
		if (slides == null || width <= 0 || slides.getChildCount() < 2) {
			return;
		}
		// Uses the same rounding as a release, plus one: width 300 and scrollX 610 give 2 + 1 = 3,
		// which wraps to 0 when there are three slides.
		int next = (getScrollX() + width / 2) / width + 1;
		if (next >= slides.getChildCount()) {
			next = 0;
		}
		slideTo(next);
	}

	/**
	 * 开始自动播放。 Calling it again restarts the interval instead of adding a second timer.
	 */
	public void startAutoPlay() {
		handler.removeCallbacks(playTask);
		handler.postDelayed(playTask, PLAY_INTERVAL);
	}

	/**
	 * 停止自动播放
	 */
	public void stopTimer() {
		// Only the pending post is removed; a slide animation that has already started still runs
		// to its end.
		handler.removeCallbacks(playTask);
	}
}
