package com.talrivan.manku.callback;

/**
 * Listener for page swipes; the page being left comes first, the page swiped to second.
 */
public interface PageChangeCallback {

    /**
     * 页面切换回调<br>
     * @param first 记录上一个页面（当前页面）
     * @param second 记录当前滑动的页面
     */
    public void pageChange(int first , int second);

}
