/*
 * Turns a ListView into a pull-to-load list: dragging down at the first row grows a header, and
 * dragging up at the last row grows a footer, each by 0.7 of the finger movement. On release, a
 * header or footer taller than the height it had at its first layout fires the previous- or
 * next-chapter listener, and a Scroller then animates it back. computeScroll feeds the Scroller's
 * value to whichever view iScrollWhich names. onScroll keeps the total row count that the edge
 * tests need.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

public class BrowserListView extends ListView implements AbsListView.OnScrollListener {

    private static final String TAG = "manku-LXListView";

    // 头部滑动的状态
    private static final int SCROLL_HEADER = 0;
    // 底部滑动的状态
    private static final int SCROLL_FOOTER = 1;
    // 滑动单位与移动距离的比值
    private static final float OFFSET_Y = 0.7F;

    private BrowserLVHeaderView mHeaderView = null;
    /**
     * Release threshold for the header, read from the header's height at a global layout.
     */
    private int iHeaderHeight = 0;

    private BrowserLVFooterView mFooterView = null;
    private int iFooterHeight = 0;

    /**
     * When true, a drag no longer grows the footer, but a footer that is already pulled out is
     * still resolved on release.
     */
    private boolean hideFooterView = false;

    private NextChapterListener nextChapterListener;
    private LastChapterListener lastChapterListener;

    /**
     * One Scroller serves both views, so this records which one the running animation resizes;
     * starting either reset retargets it.
     */
    private int iScrollWhich = SCROLL_HEADER;
    private Scroller mScroller = null;
    private float iLastY = 0.0F;
    /**
     * Total rows reported by onScroll, header and footer included. Before the first callback it is
     * 0, so the last-row tests compare against -1 and fail.
     */
    private int mTotalNumber = 0;

    public BrowserListView(Context context) {
        this(context, null);
    }

    public BrowserListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrowserListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mScroller = new Scroller(context, new DecelerateInterpolator());
        // The list listens to its own scrolling to keep mTotalNumber current; a listener set later
        // through setOnScrollListener would replace this one.
        super.setOnScrollListener(this);
        initHeaderView(context);
        initFooterView(context);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added before super.setAdapter so the list wraps the adapter with it. The
        // count check adds it only when the list has no footer yet, so repeated setAdapter calls
        // do not add it twice.
        if (getFooterViewsCount() == 0) {
            addFooterView(mFooterView);
        }
        super.setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 首次位置
                iLastY = ev.getY();
                break;

            case MotionEvent.ACTION_UP:
                // A pulled-out header is resolved first. When every row fits on screen, a drag
                // upward grows the footer instead, and the release resolves the footer.
                if (getFirstVisiblePosition() == 0 && mHeaderView.getHeaderHeight() > 0) {
                    // 抬起时，头部视图是否超过临界高度
                    if (mHeaderView.getHeaderHeight() > iHeaderHeight) {
                        // setLastChapterListener must have been called before a pull can pass this
                        // threshold.
                        lastChapterListener.dealLastChapterData();
                    }
                    resetHeader();
                } else if (getLastVisiblePosition() == mTotalNumber - 1) {
                    // 抬起时，尾部视图是否超过临界高度
                    if (mFooterView.getFooterHeight() > iFooterHeight) {
                        // Likewise, setNextChapterListener must have been called before a release
                        // past the footer threshold.
                        nextChapterListener.dealNextChapterData();
                    }
                    resetFooter();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // 偏移量
                float offset = ev.getY() - iLastY;
                // 新的位置
                iLastY = ev.getY();
                // While the header is out (height above 0), a drag in either direction keeps
                // resizing it, so pushing back up shrinks the header instead of scrolling the
                // list.
                if (getFirstVisiblePosition() == 0
                        && (offset > 0.0F || mHeaderView.getHeaderHeight() > 0)) {
                    // 是否已经滚动到第一个item
                    updateHeaderState(offset * OFFSET_Y);
                } else if (!hideFooterView && getLastVisiblePosition() == mTotalNumber - 1
                        && (offset < 0.0F || mFooterView.getFooterHeight() > 0)) {
                    // 是否已经滚动到最后一个item
                    updateFooterState(-offset * OFFSET_Y);
                }
                break;
            default:
                break;
        }
        // The event still goes to ListView, so normal scrolling and clicks keep working alongside
        // the header and footer resizing.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns true while an animation runs. Each invalidate leads back
        // here, so the height steps along the decelerating curve until it reaches the end value.
        if (mScroller.computeScrollOffset()) {
            if (iScrollWhich == SCROLL_HEADER) {
                mHeaderView.setHeaderHeight(mScroller.getCurrY());
            } else if (iScrollWhich == SCROLL_FOOTER) {
                mFooterView.setFooterHeight(mScroller.getCurrY());
            }
        }
        super.computeScroll();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // 总条目
        mTotalNumber = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * 初始化headerView
     */
    private void initHeaderView(Context context) {
        mHeaderView = new BrowserLVHeaderView(context);
        addHeaderView(mHeaderView);
        // 获取矫正自动上拉的临界高度
        mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                iHeaderHeight = mHeaderView.getHeight();
                // Inside the anonymous class this call resolves to the list's own observer; the
                // listener removes itself there after reading the threshold.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * 头部视图高度
     */
    private void updateHeaderState(float y) {
        // y is the drag already scaled by OFFSET_Y: a 100 px drag down adds 70 px to the height
        // from the last layout.
        mHeaderView.setHeaderHeight((int) (mHeaderView.getHeaderHeight() + y));
        // Pins the list to its first row so the growing header stays in view instead of the list
        // scrolling away from it.
        setSelection(0);
    }

    /**
     * 头部视图重置
     */
    public void resetHeader() {
        int height = mHeaderView.getHeaderHeight();
        if (height != 0) {
            iScrollWhich = SCROLL_HEADER;
            // Animates from the current height to 0 over 250 ms; e.g. a header at 120 px moves by
            // -120 px.
            mScroller.startScroll(0, height, 0, 0 - height, 250);
            invalidate();
        }
    }

    /**
     * 初始化footerView
     */
    private void initFooterView(Context context) {
        mFooterView = new BrowserLVFooterView(context);
        // 获取矫正自动上拉的临界高度
        mFooterView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                iFooterHeight = mFooterView.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * 尾部视图高度
     */
    private void updateFooterState(float y) {
        // Unlike the header, this does not change the selection; the new height is the last
        // laid-out height plus the scaled drag.
        mFooterView.setFooterHeight((int) (mFooterView.getFooterHeight() + y));
    }

    /**
     * 尾部视图重置
     */
    private void resetFooter() {
        int height = mFooterView.getFooterHeight();
        if (height != 0) {
            iScrollWhich = SCROLL_FOOTER;
            int endY = 0;
            // With a threshold of 80 px, a footer at 150 px springs back to 80 and stays visible,
            // while one at 50 px collapses to 0.
            if (height > iFooterHeight) {
                // 超过临界高度时，回弹到临界高度
                endY = iFooterHeight;
            }
            mScroller.startScroll(0, height, 0, endY - height, 250);
            invalidate();
        }
    }

    /**
     * 自动加载下一章回调
     */
    public interface NextChapterListener {
        /**
         * Called on a release with the footer pulled past its threshold.
         */
        void dealNextChapterData();
    }

    /**
     * 自动加载上一章回调
     */
    public interface LastChapterListener {
        /**
         * Called on a release with the header pulled past its threshold.
         */
        void dealLastChapterData();
    }

    public void setNextChapterListener(NextChapterListener nextChapterListener) {
        this.nextChapterListener = nextChapterListener;
    }

    public void setLastChapterListener(LastChapterListener lastChapterListener) {
        this.lastChapterListener = lastChapterListener;
    }

    /**
     * 设置是否禁用footerView的上拉
     */
    public void setFooterViewState(boolean hideFooterView) {
        this.hideFooterView = hideFooterView;
    }
}
