/*
 * Draws a movable, resizable crop frame over the page and reports it through getCaptureRect.
 * onSizeChanged centres the frame and sets iMinSize. ACTION_DOWN decides from the touch point
 * which edges, or the whole frame, the gesture will drag. ACTION_MOVE applies the change with
 * clamping and redraws, and onDraw dims everything outside the frame.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Crop frame laid over the reader's page. A drag inside the frame moves it; a drag near an edge
 * or a corner resizes it. The frame always stays inside the view and never gets smaller than
 * iMinSize. It is kept in this view's coordinates, which share their origin with the page layout
 * underneath.
 */
public class CaptureView extends View {

	// 边缘可拖动的范围（dp）
	private static final int EDGE_DP = 20;

	private final Rect mRect = new Rect();
	private final Paint mDimPaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final int iEdge;
	private int iMinSize = 1;

	// 拖动时移动的边；都为false且bMove为true时整体移动
	private boolean bLeft, bTop, bRight, bBottom, bMove;
	private float iLastX, iLastY;

	public CaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The touch band in pixels, rounded; at density 2 it is 40 px.
		iEdge = (int) (EDGE_DP * density + 0.5f);
		mDimPaint.setColor(0x99000000);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2 * density);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Runs on every size change, so any frame the user set is reset to the centre.
		super.onSizeChanged(w, h, oldw, oldh);
		// 初始裁剪框居中，宽高各为视图的一半
		mRect.set(w / 4, h / 4, w - w / 4, h - h / 4);
		// Leaves a band in the middle that moves the frame rather than resizing it.
		iMinSize = Math.max(1, Math.min(3 * iEdge, Math.min(w, h) / 2));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		// 裁剪框外变暗
		canvas.drawRect(0, 0, w, mRect.top, mDimPaint);
		canvas.drawRect(0, mRect.bottom, w, h, mDimPaint);
		canvas.drawRect(0, mRect.top, mRect.left, mRect.bottom, mDimPaint);
		canvas.drawRect(mRect.right, mRect.top, w, mRect.bottom, mDimPaint);
		// 裁剪框边线
		canvas.drawRect(mRect, mBorderPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// An edge counts only beside the frame; when both sides are near, the nearer wins.
			boolean besideX = y > mRect.top - iEdge && y < mRect.bottom + iEdge;
			boolean besideY = x > mRect.left - iEdge && x < mRect.right + iEdge;
			float toLeft = Math.abs(x - mRect.left);
			float toRight = Math.abs(x - mRect.right);
			float toTop = Math.abs(y - mRect.top);
			float toBottom = Math.abs(y - mRect.bottom);
			// Example: take frame (270, 480, 810, 1440) with iEdge 40. A touch at (280, 700) is
			// beside the frame and 10 px from its left edge, so only bLeft is set. A touch at
			// (540, 960) is near no edge and inside, so bMove is set.
			bLeft = besideX && toLeft < iEdge && toLeft <= toRight;
			bRight = besideX && toRight < iEdge && !bLeft;
			bTop = besideY && toTop < iEdge && toTop <= toBottom;
			bBottom = besideY && toBottom < iEdge && !bTop;
			// A touch outside the frame and away from its edges sets nothing, so moves change
			// nothing until the next down.
			bMove = !(bLeft || bRight || bTop || bBottom) && mRect.contains((int) x, (int) y);
			iLastX = x;
			iLastY = y;
			break;

		case MotionEvent.ACTION_MOVE:
			int dx = (int) (x - iLastX);
			int dy = (int) (y - iLastY);
			// Only the whole pixels are used; the rest carries over to the next move.
			iLastX += dx;
			iLastY += dy;
			if (bMove) {
				// dx and dy are clamped so the whole frame stays inside the view; for example,
				// with left at 10, a dx of -30 becomes -10.
				dx = Math.max(-mRect.left, Math.min(getWidth() - mRect.right, dx));
				dy = Math.max(-mRect.top, Math.min(getHeight() - mRect.bottom, dy));
				mRect.offset(dx, dy);
			} else {
				if (bLeft) {
					// Clamped between 0 and right - iMinSize, so the left edge cannot leave the
					// view or come closer than iMinSize to the right edge; the other three edges
					// follow the same rule.
					mRect.left = Math.max(0, Math.min(mRect.right - iMinSize, mRect.left + dx));
				}
				if (bRight) {
					mRect.right = Math.min(getWidth(), Math.max(mRect.left + iMinSize, mRect.right + dx));
				}
				if (bTop) {
					mRect.top = Math.max(0, Math.min(mRect.bottom - iMinSize, mRect.top + dy));
				}
				if (bBottom) {
					mRect.bottom = Math.min(getHeight(), Math.max(mRect.top + iMinSize, mRect.bottom + dy));
				}
			}
			invalidate();
			break;

		default:
			break;
		}
		// The crop layer takes every touch, so the page under it stays still.
		return true;
	}

	/**
	 * 获取裁剪区域（本视图坐标）
	 */
	public Rect getCaptureRect() {
		// Returns a copy, so callers cannot move the frame through it.
		return new Rect(mRect);
	}
}
