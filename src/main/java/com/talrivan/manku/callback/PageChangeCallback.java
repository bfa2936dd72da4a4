package com.talrivan.manku.callback;

/**
 * Listener told which page is shown: its position first, the number of pages second.
 */
public interface PageChangeCallback {

    /**
     * 页面切换回调<br>
     * @param position 当前显示页面的位置（从0开始）
     * @param pageCount 页面总数
     */
    public void pageChange(int position , int pageCount);

}
