/*
 * Holds paging state and the current level's music file for search fragments, via plain getters
 * and setters with no checks; the inherited online hooks do nothing here.
 */
package com.baidu.music.ui.search;

import android.view.MenuItem;

import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.online.BaseOnlineFragment;

public class BaseSearchFragment extends BaseOnlineFragment {

    private int mPage = 0;
    private int mPageNo = 0;
    /**
     * Starts at -1 until setTotalCount is called.
     */
    private int mTotalCount = -1;

    /**
     * Protected, so subclasses may set it directly without setLevelData.
     */
    protected BaiduMp3MusicFile mBmmf;

    /**
     * 获取页数
     */
    public int getPage() {
        return mPage;
    }

    /**
     * 设置页数
     */
    public void setPage(int page) {
        mPage = page;
    }

    /**
     * 获得页码index
     *
     * @return 页码index
     */
    public int getPageNo() {
        return mPageNo;
    }

    /**
     * 设置页码index
     *
     * @param pageNo 页码
     */
    public void setPageNo(int pageNo) {
        mPageNo = pageNo;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int count) {
        mTotalCount = count;
    }

    /**
     * 获取当前层数据
     */
    public BaiduMp3MusicFile getLevelData() {
        return mBmmf;
    }

    public void setLevelData(BaiduMp3MusicFile bmmf) {
        mBmmf = bmmf;
    }

    @Override
    public void stopRequestOnlineData() {

    }

    @Override
    public void refreshList() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false leaves the selection unhandled, so Android continues normal menu
        // processing.
        return false;
    }
}
