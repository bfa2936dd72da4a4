/*
 * Implements a pull-to-refresh list. The header is a box whose layout height follows the finger,
 * and the footer grows through its bottom padding. onTouchEvent scales each move step by OFFSET_Y
 * and feeds it to one of them. On release it may start a refresh or a load, then animates that
 * part back to rest. bRefreshing and bLoading stay set until the owner calls stopRefresh or
 * stopLoad, and bNoMoreData blocks every load. The tip texts are recomputed from the flags and the
 * current size after each change. Both animators are built in the constructor, and ACTION_DOWN
 * relies on that.
 */
package com.talrivan.manku.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivan.manku.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * List with a pull-down header that asks for a refresh and a footer that asks for the next page.
 * Releasing the header beyond its own height calls dealRefreshing; a click on the footer, or
 * releasing it pulled up beyond its own height, calls dealLoading.
 */
public class LXListView extends ListView {

    // 尾部模式：点击加载更多（上拉也可加载）
    private static final int FOOTER_MODE_CLICK = 0;
    // 尾部模式：仅上拉加载更多
    private static final int FOOTER_MODE_PULL = 1;

    // 滑动单位与移动距离的比值
    private static final float OFFSET_Y = 0.7F;
    private static final int SCROLL_DURATION = 250;

    /**
     * A box whose height follows the drag; the inflated refresh_header inside keeps its natural
     * height and sits at the box's bottom, so it is revealed from the bottom up.
     */
    private LinearLayout mHeaderView = null;
    private TextView mHeaderTips = null;
    private TextView mHeaderTime = null;
    private ImageView mHeaderArrow = null;
    private View mHeaderWaiting = null;
    // 头部的临界高度（refresh_header的自然高度）
    private int iHeaderHeight = 0;
    // 最近一次更新的时间
    private String mLastTime = null;

    /**
     * The footer row is a wrapper around loader_footer. A pull up grows the wrapper's bottom
     * padding.
     */
    private LinearLayout mFooterView = null;
    private View mFooter = null;
    private TextView mFooterTips = null;
    private ImageView mFooterArrow = null;
    private View mFooterWaiting = null;
    // 尾部的临界高度（loader_footer的自然高度）
    private int iFooterHeight = 0;

    /**
     * Decides whether the footer offers a click and whether a click starts a load.
     */
    private int iFooterMode = FOOTER_MODE_CLICK;
    /**
     * Set by startRefresh and cleared only by stopRefresh. While it is set, a release leaves the
     * header at iHeaderHeight instead of collapsing it.
     */
    private boolean bRefreshing = false;
    /**
     * Set by startLoading and cleared only by stopLoad. While it is set, drags no longer pull the
     * footer and startLoading returns at once.
     */
    private boolean bLoading = false;
    private boolean bNoMoreData = false;

    private RefreshListener refreshListener;
    private LoadMoreListener loadMoreListener;

    // 头部、尾部回弹的动画
    private ValueAnimator mHeaderAnimator = null;
    private ValueAnimator mFooterAnimator = null;
    /**
     * Y of the previous touch event; each MOVE acts on the step since then, not on the total since
     * DOWN.
     */
    private float iLastY = 0.0F;

    public LXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        initHeaderView(context);
        initFooterView(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 首次位置；停止回弹，由手指接管
                iLastY = ev.getY();
                // Stops a snap-back where it is, so the finger carries on from the current height;
                // neither animator is null after construction.
                mHeaderAnimator.cancel();
                mFooterAnimator.cancel();
                break;

            case MotionEvent.ACTION_MOVE:
                // 偏移量
                float offset = ev.getY() - iLastY;
                iLastY = ev.getY();
                // The header branch comes first. At the top with the header open, even an upward
                // step shrinks it, and setHeaderHeight clamps it at 0. Example: a 20 px step down
                // adds 14 px.
                if (getFirstVisiblePosition() == 0
                        && (offset > 0.0F || getHeaderHeight() > 0)) {
                    // 已滚动到顶部，下拉头部
                    updateHeaderState(offset * OFFSET_Y);
                } else if (!bNoMoreData && !bLoading && getLastVisiblePosition() == getCount() - 1
                        && (offset < 0.0F || getFooterPull() > 0)) {
                    // 已滚动到底部，上拉尾部
                    updateFooterState(-offset * OFFSET_Y);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An open header wins over a pulled footer. With iHeaderHeight 100, a release at
                // 130 starts a refresh and animates to 100; a release at 80 only collapses the
                // header to 0.
                if (getHeaderHeight() > 0) {
                    // 抬起时，头部视图是否超过临界高度
                    if (!bRefreshing && getHeaderHeight() > iHeaderHeight) {
                        startRefresh();
                    }
                    resetHeader();
                } else if (getFooterPull() > 0) {
                    // 抬起时，尾部视图是否超过临界高度
                    if (getFooterPull() > iFooterHeight) {
                        startLoading();
                    }
                    // The footer always animates back to 0, because its rest pull is 0 in every
                    // state.
                    resetFooter();
                }
                break;
            default:
                break;
        }
        // The event always goes on to ListView, so normal scrolling keeps working.
        return super.onTouchEvent(ev);
    }

    /**
     * Measures a freshly inflated row at its natural height.
     */
    private int measureHeight(View view) {
        // UNSPECIFIED with size 0 lets the view take whatever height its content asks for.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        // The view is measured before it is added, and this height becomes the release threshold
        // and the header's rest height while refreshing.
        return view.getMeasuredHeight();
    }

    /**
     * 初始化headerView
     */
    private void initHeaderView(Context context) {
        mHeaderView = new LinearLayout(context);
        mHeaderView.setOrientation(LinearLayout.VERTICAL);
        // 底部对齐，使下拉时头部从底部露出
        mHeaderView.setGravity(Gravity.BOTTOM);
        // Passing the box as parent without attaching lets the XML root's layout params be built
        // for a LinearLayout.
        View header = LayoutInflater.from(context).inflate(R.layout.refresh_header, mHeaderView, false);
        mHeaderTips = (TextView) header.findViewById(R.id.refresh_tips);
        mHeaderTime = (TextView) header.findViewById(R.id.refresh_last_time);
        mHeaderArrow = (ImageView) header.findViewById(R.id.ivArrow);
        mHeaderWaiting = header.findViewById(R.id.pbWaiting);
        iHeaderHeight = measureHeight(header);
        mHeaderView.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                iHeaderHeight));
        // ListView measures a row without limit, ignoring a height set on the row itself, so the
        // box sits in a plain row and gets its height from that row's LinearLayout.
        LinearLayout row = new LinearLayout(context);
        // The box starts at height 0, so the header stays hidden until it is pulled.
        row.addView(mHeaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Added with no data and as not selectable, so list clicks and selection skip this row.
        addHeaderView(row, null, false);
        updateHeaderTips();
        mHeaderAnimator = new ValueAnimator();
        mHeaderAnimator.setDuration(SCROLL_DURATION);
        mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value passes through setHeaderHeight, so the 0 clamp applies here
                // too.
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
    }

    private int getHeaderHeight() {
        // The box's layout height is the header state; 0 means closed.
        return mHeaderView.getLayoutParams().height;
    }

    /**
     * Heights below 0 collapse to 0.
     */
    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams layoutParams = mHeaderView.getLayoutParams();
        // The clamp lets an upward drag close the header without going negative, where
        // LayoutParams reads -1 and -2 as MATCH_PARENT and WRAP_CONTENT.
        layoutParams.height = Math.max(height, 0);
        mHeaderView.setLayoutParams(layoutParams);
    }

    /**
     * 头部视图高度
     */
    private void updateHeaderState(float y) {
        setHeaderHeight((int) (getHeaderHeight() + y));
        updateHeaderTips();
        // mLastTime is null until the first stopRefresh, so before then the time label keeps
        // whatever text it had.
        if (mLastTime != null) {
            mHeaderTime.setText(getContext().getString(R.string.label_last_time) + mLastTime);
        }
        // Keeps the list pinned to the first row while the header grows.
        setSelection(0);
    }

    /**
     * 头部提示：下拉刷新、松开刷新、正在刷新
     */
    private void updateHeaderTips() {
        // The refresh state beats the height: while refreshing, the tip stays the same at any
        // header height.
        if (bRefreshing) {
            mHeaderTips.setText(R.string.refreshing);
            mHeaderArrow.setVisibility(View.GONE);
            mHeaderWaiting.setVisibility(View.VISIBLE);
        } else {
            // Strictly above the rest height, the same test a release uses, so the tip matches
            // what a release would do.
            boolean ready = getHeaderHeight() > iHeaderHeight;
            mHeaderTips.setText(ready ? R.string.release_for_refresh : R.string.pull_down_for_refresh);
            mHeaderArrow.setImageResource(ready ? R.drawable.refresh_arrow_up : R.drawable.refresh_arrow_down);
            mHeaderArrow.setVisibility(View.VISIBLE);
            mHeaderWaiting.setVisibility(View.GONE);
        }
    }

    /**
     * 头部视图重置：刷新中停在临界高度，否则收起
     */
    private void resetHeader() {
        int height = getHeaderHeight();
        // While refreshing, the rest height is the full header so the spinner stays visible;
        // otherwise it is 0.
        int endY = bRefreshing ? iHeaderHeight : 0;
        // Avoids starting a zero-length animation when the header is already at rest.
        if (height != endY) {
            mHeaderAnimator.setIntValues(height, endY);
            mHeaderAnimator.start();
        }
    }

    private void startRefresh() {
        // The flag is set before the callback, so a listener that calls stopRefresh straight away
        // finds it set and clears it. The resetHeader that follows in onTouchEvent then collapses
        // to 0.
        bRefreshing = true;
        updateHeaderTips();
        if (refreshListener != null) {
            refreshListener.dealRefreshing();
        }
    }

    /**
     * 初始化footerView
     */
    private void initFooterView(Context context) {
        mFooterView = new LinearLayout(context);
        mFooterView.setOrientation(LinearLayout.VERTICAL);
        mFooter = LayoutInflater.from(context).inflate(R.layout.loader_footer, mFooterView, false);
        mFooterTips = (TextView) mFooter.findViewById(R.id.loader_tips);
        mFooterArrow = (ImageView) mFooter.findViewById(R.id.ivLoaderArrow);
        mFooterWaiting = mFooter.findViewById(R.id.pbLoaderWaiting);
        // Release threshold for a pull up; the pull is padding added below this content.
        iFooterHeight = measureHeight(mFooter);
        mFooterView.addView(mFooter);
        // AbsListView params, because the wrapper is itself a list row.
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 点击加载更多
        mFooter.findViewById(R.id.footer_content).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In pull mode a click does nothing.
                if (iFooterMode == FOOTER_MODE_CLICK) {
                    startLoading();
                }
            }
        });
        updateFooterTips();
        // Added with no data and as not selectable.
        addFooterView(mFooterView, null, false);
        mFooterAnimator = new ValueAnimator();
        mFooterAnimator.setDuration(SCROLL_DURATION);
        mFooterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFooterPull((Integer) animation.getAnimatedValue());
            }
        });
    }

    private int getFooterPull() {
        // The bottom padding is the footer state; 0 means at rest.
        return mFooterView.getPaddingBottom();
    }

    private void setFooterPull(int pull) {
        // Also sets left, top and right padding to 0. Negative pulls are clamped as the header's
        // are.
        mFooterView.setPadding(0, 0, 0, Math.max(pull, 0));
    }

    /**
     * 尾部视图高度
     */
    private void updateFooterState(float y) {
        setFooterPull((int) (getFooterPull() + y));
        updateFooterTips();
    }

    /**
     * 尾部提示：点击加载更多、上拉加载更多、松开加载更多、正在加载
     */
    private void updateFooterTips() {
        int pull = getFooterPull();
        if (bLoading) {
            mFooterTips.setText(R.string.loading);
            mFooterArrow.setVisibility(View.GONE);
            mFooterWaiting.setVisibility(View.VISIBLE);
            return;
        }
        mFooterWaiting.setVisibility(View.GONE);
        // Checked in this order: loading, past the threshold, any pull or pull mode, then the
        // click text. With iFooterHeight 60, a pull of 70 shows the release tip, 30 the pull-up
        // tip, and 0 in click mode the click tip.
        if (pull > iFooterHeight) {
            mFooterTips.setText(R.string.release_for_more);
            mFooterArrow.setImageResource(R.drawable.refresh_arrow_down);
            mFooterArrow.setVisibility(View.VISIBLE);
        } else if (pull > 0 || iFooterMode != FOOTER_MODE_CLICK) {
            mFooterTips.setText(R.string.pull_up_for_more);
            mFooterArrow.setImageResource(R.drawable.refresh_arrow_up);
            mFooterArrow.setVisibility(View.VISIBLE);
        } else {
            mFooterTips.setText(R.string.click_for_more);
            mFooterArrow.setVisibility(View.GONE);
        }
    }

    /**
     * 尾部视图重置
     */
    private void resetFooter() {
        int pull = getFooterPull();
        if (pull != 0) {
            mFooterAnimator.setIntValues(pull, 0);
            mFooterAnimator.start();
        }
    }

    private void startLoading() {
        // Guards both the click path and the release path, so a second call during a load never
        // calls dealLoading again.
        if (bLoading || bNoMoreData) {
            return;
        }
        bLoading = true;
        updateFooterTips();
        if (loadMoreListener != null) {
            loadMoreListener.dealLoading();
        }
    }

    /**
     * 加载更多回调
     */
    public static interface LoadMoreListener {
        void dealLoading();
    }

    /**
     * 下拉刷新回调
     */
    public static interface RefreshListener {
        void dealRefreshing();
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * FOOTER_MODE_CLICK (0): the footer reads "click for more" and loads on a click or a pull up.
     * FOOTER_MODE_PULL: it loads only on a pull up.
     */
    public void setFooterMode(int mode) {
        // Only FOOTER_MODE_CLICK is tested by value, so any other int behaves as pull mode.
        iFooterMode = mode;
        updateFooterTips();
    }

    /**
     * 停止刷新，并记下更新时间：此时显示"刚刚"，之后下拉时显示时间
     */
    public void stopRefresh() {
        // If no refresh is running, the header is left as it is.
        if (bRefreshing) {
            bRefreshing = false;
            updateHeaderTips();
            resetHeader();
        }
        // The format uses the default locale and time zone.
        mLastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        mHeaderTime.setText(getContext().getString(R.string.label_last_time)
                + getContext().getString(R.string.label_update));
    }

    /**
     * 停止加载更多
     */
    public void stopLoad() {
        if (bLoading) {
            bLoading = false;
            // No animation is needed here, because every release has already returned the footer's
            // pull to 0.
            updateFooterTips();
        }
    }

    /**
     * 设置是否没有更多数据：为true时隐藏尾部，点击与上拉都不再加载
     */
    public void setFooterViewState(boolean noMoreData) {
        bNoMoreData = noMoreData;
        // Only the inner loader_footer is hidden; the wrapper row stays in the list with just its
        // padding, which is then set to 0.
        mFooter.setVisibility(noMoreData ? View.GONE : View.VISIBLE);
        if (noMoreData) {
            // Stops a snap-back that would otherwise set the padding again after it has been
            // zeroed.
            mFooterAnimator.cancel();
            setFooterPull(0);
        }
    }
}
