package com.talrivan.manku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Page gallery of the reader (portrait). A fling or a tap on either side turns exactly one page;
 * turning past the first or last page asks for the previous or next chapter.
 */
public class PicGallery extends Gallery {

	private GestureDetector detector;

	private ChapterChangeCallBack chapterChangeCallBack;

	public PicGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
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
		if (detector != null) {
			detector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 每次滑动只翻一页
		if (velocityX > 0) {
			dealLastPage();
		} else {
			dealNextPage();
		}
		return true;
	}

	/**
	 * 前翻一页，第一页时切换到上一章
	 */
	public void dealLastPage() {
		int pos = getSelectedItemPosition();
		if (pos <= 0) {
			if (chapterChangeCallBack != null) {
				chapterChangeCallBack.lastChapter();
			}
		} else if (!onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DPAD_LEFT))) {
			// The previous page is not laid out yet, so there is nothing to scroll to.
			setSelection(pos - 1);
		}
	}

	/**
	 * 后翻一页，最后一页时切换到下一章
	 */
	public void dealNextPage() {
		int pos = getSelectedItemPosition();
		if (pos >= getCount() - 1) {
			if (chapterChangeCallBack != null) {
				chapterChangeCallBack.nextChapter();
			}
		} else if (!onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DPAD_RIGHT))) {
			setSelection(pos + 1);
		}
	}
}
