/*
 * Turns the reader's pages one at a time. A finger down records the selected page, onFling picks
 * that page's neighbour by the fling's direction, and onScroll is disabled, so a drag never moves
 * pages. showPage selects the target at once and plays a slide-in; positions outside 0 to count-1
 * go to ChapterChangeCallBack instead. Every touch is also passed to the detector given through
 * setDetector.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Gallery;

/**
 * Page gallery of the reader (portrait). A fling or a tap on either side turns exactly one page;
 * turning past the first or last page asks for the previous or next chapter.
 */
public class PicGallery extends Gallery {

	// 翻页动画时长（毫秒）
	private static final int TURN_DURATION = 250;

	private GestureDetector detector;

	private ChapterChangeCallBack chapterChangeCallBack;

	// 按下时所在的页
	private int iDownPosition = 0;

	public PicGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A gap between pages keeps the gallery from building the neighbouring page while it is at
		// rest, so GalleryAdapter reports the page that is shown.
		setSpacing((int) (10 * getResources().getDisplayMetrics().density + 0.5f));
	}

	/**
	 * 章节切换回调
	 */
	public static interface ChapterChangeCallBack {
		void nextChapter();

		void lastChapter();
	}

	public void setChapterChangeCallBack(ChapterChangeCallBack chapterChangeCallBack) {
		this.chapterChangeCallBack = chapterChangeCallBack;
	}

	/**
	 * The activity's detector gets every touch event too: in portrait its taps (page turns and
	 * the panel) reach it only this way.
	 */
	public void setDetector(GestureDetector detector) {
		this.detector = detector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Taken at DOWN, so the turn counts from the page shown when the gesture began.
			iDownPosition = getSelectedItemPosition();
		}
		if (detector != null) {
			// The detector sees each event before the gallery does; its return value is ignored,
			// and the gallery's own result is returned.
			detector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 每次滑动只翻一页（相对按下时的页）
		if (velocityX > 0) {
			showPage(iDownPosition - 1);
		} else {
			showPage(iDownPosition + 1);
		}
		return true;
	}

	/**
	 * Pages do not follow the finger: a page dragged aside would make the gallery build the page
	 * next to the one a fling selects, after it, so GalleryAdapter would report that page.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}

	/**
	 * 前翻一页，第一页时切换到上一章
	 */
	public void dealLastPage() {
		// Counts from the current selection, since taps call these methods without a recorded DOWN
		// position.
		showPage(getSelectedItemPosition() - 1);
	}

	/**
	 * 后翻一页，最后一页时切换到下一章
	 */
	public void dealNextPage() {
		showPage(getSelectedItemPosition() + 1);
	}

	/**
	 * Shows the page at pos. Before the first page or after the last one the chapter callback
	 * runs instead. The new page is selected at once and slides in from its side.
	 */
	private void showPage(int pos) {
		int current = getSelectedItemPosition();
		if (pos < 0) {
			if (chapterChangeCallBack != null) {
				chapterChangeCallBack.lastChapter();
			}
		} else if (pos >= getCount()) {
			if (chapterChangeCallBack != null) {
				chapterChangeCallBack.nextChapter();
			}
		} else if (pos != current) {
			setSelection(pos);
			// The gallery starts one full width toward the new page's side and slides back to 0.
			// For example, going from 3 to 4 starts one width to the right.
			TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					pos > current ? 1.0F : -1.0F, Animation.RELATIVE_TO_SELF, 0.0F,
					Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
			animation.setDuration(TURN_DURATION);
			startAnimation(animation);
		}
	}
}
