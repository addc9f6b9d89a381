/*
 * Base LinearLayout for online list views. It holds paging counters, a current data item and a
 * share dialog that is created lazily. release, cancelTask, refreshList and onContextItemSelected
 * are empty, and handleBack returns false, leaving them for subclasses to override.
 */
package com.baidu.music.ui.online;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.ShareWebsiteDialog;
import com.baidu.music.logic.model.BaiduMp3MusicFile;

public class OnlineBaseView extends LinearLayout {

    private int mPage = 0;

    private int mPageNo = 0;

    protected BaiduMp3MusicFile mBmmf;

    ShareWebsiteDialog mShareDialog;
    
    /**
     * -1 until setTotalCount is called.
     */
    private int mTotalCount = -1;

    public OnlineBaseView(Context context) {
        this(context, null);
    }

    public OnlineBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * 释放资源
     */
    public void release() {

    }

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        this.mPage = page;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public void setPageNo(int pageNo) {
        this.mPageNo = pageNo;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int mTotalCount) {
        this.mTotalCount = mTotalCount;
    }

    public BaiduMp3MusicFile getLevelData() {
        return mBmmf;
    }

    public void setLevelData(BaiduMp3MusicFile bmmf) {
        mBmmf = bmmf;
    }

    public void cancelTask() {

    }

    public boolean handleBack() {
        return false;
    }
    
    public void refreshList(){

    }

    public void onContextItemSelected(MenuItem item){
        
    }
    
    /**
     * 显示分享到网站菜单
     */
    void showShareDialog(Context context, BaiduMp3MusicFile item) {

        // A null context or item makes this a no-op. The dialog object is created once and reused,
        // and is filled with the item's track name, artist, id and album image before it is shown.
        if (null == context || null == item)
            return;
        if (null == mShareDialog) {
            mShareDialog = new ShareWebsiteDialog();
        }
        if (item.mAlbumImage != null) {
            LogUtil.d("songlistview", "mAlbumImage is " + item.mAlbumImage);
        } else {
            LogUtil.d("songlistview", "albumIamge is null");
        }
        mShareDialog.setDate(item.mTrackName, item.mArtistName, true, true, item.mId_1, item.mAlbumImage);

        final Dialog alert = mShareDialog.getAlertDialogInstance(context);
        alert.show();
    }

    /**
     * 取消分享到网站菜单
     */
    void unshowShareDialog(Context context) {
        if (null == context || null == mShareDialog)
            return;
        // After dismissing, the reference is dropped, so the next showShareDialog builds a new
        // dialog.
        final Dialog alert = mShareDialog.getAlertDialogInstance(context);
        alert.dismiss();
        mShareDialog = null;
    }
}
