/*
 * Lets the user tick songs in a list and queue the ticked ones for download. Songs come either as
 * a list in the launching intent or, when the intent carries a batch type, from an artist-song
 * request whose onGetSongList callback fills the list later. Ticked rows are kept in mCheckStates
 * as positions into mMusicFiles. The row click listener and the select-all control both update it,
 * the adapter reads it when drawing rows, and its size drives the confirm label's count.
 * Confirming may ask first on a mobile network, then queues the selected songs and closes the
 * screen.
 */
package com.baidu.music.ui.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.cell.CellListLoading;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.online.OnlineArtistDataController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.music.ui.setting.DirSelectActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

public class BatchDownloadActivity extends BaseMusicActicity implements View.OnClickListener,
        OnlineArtistDataController.ArtistDataListener {
    private static final String TAG = "BatchDownloadSelectActivity";
    public final static String TYPE_ARTIST_BATCH_DOWNLOAD = "artist";
    public final static String TYPE_ALBUM_BATCH_DOWNLOAD = "album";
    /**
     * This field is static, so every instance of the screen shares it. It is written only in
     * dealwithAladdin.
     */
    private static String mBatchDownloadType;
    private Context mContext;
    private ArrayList<BaiduMp3MusicFile> mMusicFiles;
    /**
     * Mirrors both the toggle and the stored preference: it is loaded in initView, updated on each
     * toggle change, and saved again before downloading.
     */
    private boolean mHighQualityChecked = false;
    private View mBackButton;
    private TextView mTitleView;
    private TextView mRightButton;

    private View mHeaderView;
    private TextView mSelectAllText;
    private CheckedTextView mSelectAllCheckBox;
    private View mSelectLayout;
    private ListView mListView;
    private LinearLayout mConFirmLayout;
    private TextView mConFirmTextView;
    private CellListLoading mLoadView;
    private BatchDownloadItemAdapter mAdapter;
    private LinearLayout mEmptyContainer;
    private ToggleButton mHQPChecked;
    private LinearLayout mSelectContanier;
    private TextView mCurrentPathTextView;
    private ImageButton mDownloadPathChangeButton;
    private TextView mEmptyView;
    public static final String BATCH_DOWNLOAD_TYPE = "batch_download_type";
    public static final String DOWNLOAD_LIST = "download_list";
    /**
     * Kept so the request can be cancelled when a new one replaces it or when the screen is
     * destroyed.
     */
    private Job mGetArtistSongTask;
    OnlineArtistDataController mOadc;
    PreferencesController mPc;
    /**
     * Set when the intent carries a batch type. It makes finishActivity send a broadcast before
     * closing.
     */
    boolean isAladdin = false;
    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // Header rows shift ListView positions, so the header count is subtracted to get an
            // index into mCheckStates and the data list. For example, with one header, click
            // position 3 maps to item 2.
            final int realPos = position - mListView.getHeaderViewsCount();

            if (mAdapter == null || mAdapter.getCount() == 0) {
                return;
            } 

            CheckedTextView ctv = (CheckedTextView)v.findViewById(R.id.edit_item_choice);
            // Flips the stored state for this row, then brings the row's check view, the count
            // label and the select-all header into line with it.
            final boolean newValue = !isItemChecked(realPos);
            if (newValue) {
                setItemChecked(realPos, newValue);
            } else {
                setItemChecked(realPos, newValue);
            }
            setCheckedView(ctv, newValue);
            // mCheckStates holds only checked positions, so its size is the selected count.
            setSelectCountText(mCheckStates.size());
            mAdapter.getCount();
            
            checkSelect();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls must stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.batch_download_layout);

        mContext = this;
        mPc = new PreferencesController(mContext);
        // The extras decide where the data comes from. A batch type key means songs are fetched;
        // otherwise the list is read from DOWNLOAD_LIST.
        Bundle extraBundle = getIntent().getExtras();

        // Views must be bound before setData or showLoading runs, because both touch the list, the
        // containers and the loading cell.
        initView();
        if (extraBundle.containsKey(BATCH_DOWNLOAD_TYPE)) {
            isAladdin = true;
            // A valid type shows loading and waits for onGetSongList. A rejected type shows the
            // empty layout at once.
            if (dealwithAladdin(extraBundle)) {
                showLoading();
            } else {
                mEmptyContainer.setVisibility(View.VISIBLE);
                mSelectContanier.setVisibility(View.GONE);
            }
        } else {
            // A missing or empty list ends in the empty layout inside setData.
            setData((ArrayList<BaiduMp3MusicFile>) extraBundle.get(DOWNLOAD_LIST));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if(mCurrentPathTextView != null){
            // Refreshes the path label when the screen returns, so a folder picked in
            // DirSelectActivity is shown.
            mCurrentPathTextView.setText(PreferencesController.getInstance().getDownloadPath());
        }
    }

    @Override
    public void onDestroy() {
        if (mGetArtistSongTask != null) {
            mGetArtistSongTask.cancel();
            mGetArtistSongTask = null;
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        mLoadView = (CellListLoading)findViewById(R.id.loading);
        mSelectContanier = (LinearLayout)findViewById(R.id.batch_download_playlist_container);
        mTitleView = (TextView)findViewById(R.id.title_bar_title);
        mTitleView.setText("\u6279\u91cf\u4e0b\u8f7d");
        mBackButton = findViewById(R.id.title_return_layout);
        mBackButton.setOnClickListener(this);
        mHeaderView = findViewById(R.id.layout_local_edit_header_id);
        mSelectAllText = (TextView)mHeaderView.findViewById(R.id.text_select_all);
        mSelectAllCheckBox = (CheckedTextView)mHeaderView.findViewById(R.id.checkbox_select_all);
        mSelectLayout = mHeaderView.findViewById(R.id.select_all);
        mSelectLayout.setOnClickListener(this);
        mListView = (ListView)findViewById(R.id.batch_download_list);
        mHQPChecked = (ToggleButton)findViewById(R.id.highquality_check);
        // The toggle starts from the saved preference, and each change is written back
        // immediately.
        mHighQualityChecked = mPc.getBatchDownlaodHighQuality();
        mHQPChecked.setChecked(mHighQualityChecked);
        mHQPChecked.setVisibility(View.VISIBLE);
        mHQPChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.d(TAG, "onCheckedChanged, isCheck=" + isChecked);
                mHighQualityChecked = isChecked;
                mPc.setBatchDownlaodHighQuality(mHighQualityChecked);
            }
        });
        mConFirmLayout = (LinearLayout)findViewById(R.id.batch_download_confirm_layout);
        mConFirmTextView = (TextView)findViewById(R.id.batch_download_confirm_text);
        mConFirmLayout.setOnClickListener(this);

        mCurrentPathTextView = (TextView)findViewById(R.id.downloadpath);
        mCurrentPathTextView.setText(PreferencesController.getInstance().getDownloadPath());
        mDownloadPathChangeButton = (ImageButton)findViewById(R.id.download_path_set);
        mDownloadPathChangeButton.setOnClickListener(this);
        mEmptyContainer = (LinearLayout)findViewById(R.id.batch_download_playlist_empty_layout);
    }

    /**
     * Replaces the data and builds a new adapter. Existing entries in mCheckStates are left as
     * they are.
     */
    private void setData(ArrayList<BaiduMp3MusicFile> datas) {
        mMusicFiles = datas;

        if (mMusicFiles != null && mMusicFiles.size() > 0) {
            mEmptyContainer.setVisibility(View.GONE);
            mSelectContanier.setVisibility(View.VISIBLE);
            mAdapter = new BatchDownloadItemAdapter(mContext, mMusicFiles);
            mListView.setAdapter(mAdapter);
            // The item click listener is attached only when there is data to show.
            mListView.setOnItemClickListener(mItemClickListener);
        } else {
            mEmptyContainer.setVisibility(View.VISIBLE);
            mSelectContanier.setVisibility(View.GONE);
        }
    }

    public void onClick(View v) {
        if (v == mBackButton) {
            finishActivity();
        } else if (v == mSelectLayout) {
            LogUtil.d(TAG, "++onClick count,isAllSelected:" + isAllSelected());
            // Either checks every row or clears all of them, then updates the header label and
            // check box to match.
            if (!isAllSelected()) {
                allSelect(true);
                checkSelect();
                mSelectAllText.setText(TingApplication.getAppContext().getResources()
                        .getString(R.string.clear_all));
                mSelectAllCheckBox.setChecked(true);
            } else {
                allSelect(false);
                checkSelect();
                mSelectAllText.setText(TingApplication.getAppContext().getResources()
                        .getString(R.string.select_all));
                mSelectAllCheckBox.setChecked(false);
            }
        } else if (v == mConFirmLayout) {
            SparseBooleanArray booleanArray = mCheckStates;
            int size = booleanArray.size();
            // The download goes ahead only when at least one row is checked; otherwise a short
            // toast is shown.
            if (size == 0) {
                ToastUtils.showShortToast(mContext, "\u5c1a\u672a\u9009\u62e9\u4e0b\u8f7d\u9879");
            } else {
                doBatchDownload();
            }
        }
        else if (v == mDownloadPathChangeButton) {
            // The folder picker opens only when MusicUtils.checkSdCard() returns true.
            if (MusicUtils.checkSdCard()) {
                Intent intent = new Intent(this, DirSelectActivity.class);
                startActivity(intent);
            }
        }
    }

    private void doBatchDownload() {
        // On a mobile network the user must confirm in a dialog. Its message depends on the
        // only-wifi preference. Only onContinue starts the download; cancelling leaves the screen
        // open.
        if (NetworkHelpers.isUsingMobileNetwork(mContext)) {
            OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mContext,
                    mContext.getResources().getString(R.string.wifi_mobile_download_desc_flag_off),
                    mContext.getResources().getString(R.string.wifi_mobile_download_yes),
                    null);
            if (mPc.getOnlyUseWifi()) {
                connectInWifiDialog = new OnlyConnectInWifiDialog(mContext,
                        mContext.getResources().getString(R.string.wifi_mobile_download_desc_flag_on),
                        mContext.getResources().getString(R.string.wifi_mobile_download_yes),
                        null);
            }
            connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                @Override
                public void onContinue() {
                    doDownloadTask();
                }

                @Override
                public void onCancel() {
                }
            });
            connectInWifiDialog.show();
        } else {
            doDownloadTask();
        }
    }

    private void doDownloadTask() {
        mPc.setBatchDownlaodHighQuality(mHighQualityChecked);
        // This runs only after the confirm check has found at least one selection, so
        // getSelectedList does not return null here.
        DownloadController2.getInstance(mContext).batchInsertToDownloadList(getSelectedList(), false, false);
        finishActivity();
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishActivity, so the broadcast is also sent on the batch-type path.
        finishActivity();
    }

    private void finishActivity() {
        if (isAladdin) {
            // Sent only when the screen was opened with a batch type, and always before finish().
            Intent mIntent = new Intent("aladdin_finish_intent");
            this.sendBroadcast(mIntent);
        }
        this.finish();
    }

    /**
     * Keys are data positions. Only true values are stored, because setItemChecked deletes the key
     * on false.
     */
    private SparseBooleanArray mCheckStates = new SparseBooleanArray();

    public boolean isItemChecked(int position) {
        // A position that was never set reads as false.
        return mCheckStates != null ? mCheckStates.get(position) : false;
    }

    public void setItemChecked(int position, boolean value) {
        if (value) {
            mCheckStates.put(position, value);
        } else {
            mCheckStates.delete(position);
        }
    }

    public void setCheckedView(CheckedTextView v, boolean value) {
    	v.setChecked(value);
    }

    /**
     * Counts by testing each position below the ListView's item count instead of using
     * mCheckStates.size(). A null list counts as zero.
     */
    private int getSelectedCount(ListView l) {
        if (l == null) {
            return 0;
        }
        int itemCount = l.getCount();
        int selectedNum = 0;
        for (int i = 0; i < itemCount; i++) {
            if (isItemChecked(i)) {
                selectedNum++;
            }
        }
        return selectedNum;
    }

    /**
     * Writes every position from 0 to count-1. For 20 songs, select-all stores 20 entries and the
     * label shows 20, while clearing removes them all. Rows are then redrawn so their check views
     * follow.
     */
    private void allSelect(boolean isSelect) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            setItemChecked(i, isSelect);
        }
        setSelectCountText(mCheckStates.size());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the selected songs in ascending position order, because SparseBooleanArray keeps its
     * keys sorted; ticking 5 and then 2 yields song 2 and then song 5. It returns null, not an
     * empty list, when nothing is checked.
     */
    public ArrayList<BaiduMp3MusicFile> getSelectedList() {
        SparseBooleanArray booleanArray = mCheckStates;
        int size = booleanArray.size();
        ArrayList<BaiduMp3MusicFile> list = null;
        if (size == 0) {
            list = null;
        } else {
            list = new ArrayList<BaiduMp3MusicFile>();
            for (int j = 0; j < size; j++) {
                int position = booleanArray.keyAt(j);
                list.add(mMusicFiles.get(position));
            }
        }
        return list;
    }

    /**
     * True only when there is data and the number of checked rows equals the adapter count.
     */
    private boolean isAllSelected() {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        } else if (mListView == null) {
            return false;
        }
        int count = getSelectedCount(mListView);
        if (count == mAdapter.getCount()) {
            return true;
        }

        return false;
    }

    /**
     * Brings the header into line after any change. The label and box show the clear-all state
     * only when every row is checked.
     */
    private void checkSelect() {
        if (mAdapter == null) {
            return;
        }
        int count = getSelectedCount(mListView);
        LogUtil.d(TAG, "++check count,select count:" + count + ", count:"
                + mAdapter.getCount());
        if (count == mAdapter.getCount()) {
            mSelectAllText.setText(TingApplication.getAppContext().getResources()
                    .getString(R.string.clear_all));
            mSelectAllCheckBox.setChecked(true);
        } else {
        	mSelectAllText.setText(TingApplication.getAppContext().getResources()
                    .getString(R.string.select_all));
            mSelectAllCheckBox.setChecked(false);
        }
    }

    /**
     * A positive count is added to the label; zero shows the label with no number.
     */
    private void setSelectCountText(int selectCount) {
        String text = "";
        if (selectCount > 0) {
            text = "\u70b9\u51fb\u4e0b\u8f7d\uff08" + selectCount + "\uff09";
        } else {
            text = "\u70b9\u51fb\u4e0b\u8f7d";
        }
        mConFirmTextView.setText(text);
    }

    /**
     * Returns false only when the type is missing or empty, or when reading artistid throws. The
     * artist type starts the song request. Any other non-empty type, album included, is reported
     * as valid without starting a request.
     */
    private boolean dealwithAladdin(Bundle extraBundle) {
        boolean dataValid = false;
        String downloadType = extraBundle.getString(BATCH_DOWNLOAD_TYPE);
        if(StringUtils.isEmpty(downloadType)){
            return dataValid;
        }else{
            mBatchDownloadType = downloadType;
        }
        if(downloadType.equals(TYPE_ARTIST_BATCH_DOWNLOAD)){
            long artistid;
            try {
                artistid = extraBundle.getLong("artistid");
            }catch (Exception e){
                e.printStackTrace();
                return dataValid;
            }
            requestSingerSongs(artistid);
        }
        dataValid = true;
        return dataValid;
    }
    
    /**
     * Cancels any request still running before starting a new one. Results come back through this
     * screen's onGetSongList.
     */
    private void requestSingerSongs(long uId) {
        if (mOadc == null) {
            mOadc = OnlineArtistDataController.getInstance(mContext);
        }

        if (mGetArtistSongTask != null) {
            mGetArtistSongTask.cancel();
        }
        mGetArtistSongTask = mOadc.getArtistSongData(uId, 0, 50, this);
    }
    
    public void showLoading(){
        if (mLoadView != null) {
            mLoadView.setVisibility(View.VISIBLE);
            mLoadView.showLoading();
        }
    }
    
    public void hideLoading(){
        if (mLoadView != null) {
            mLoadView.setVisibility(View.GONE);
        }
    }

    /**
     * Draws one row per song and reads each row's check state from the activity's mCheckStates, so
     * notifyDataSetChanged is enough to show select-all changes.
     */
    public class BatchDownloadItemAdapter extends BaseAdapter {

        private ArrayList<BaiduMp3MusicFile> baiduMp3MusicFiles;
        Context mContext;
        private LayoutInflater inflater;

        public BatchDownloadItemAdapter(Context mContext,
                ArrayList<BaiduMp3MusicFile> baiduMp3MusicFiles) {
            super();
            this.baiduMp3MusicFiles = baiduMp3MusicFiles;
            this.mContext = mContext;
            inflater = (LayoutInflater)this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            BaiduMp3MusicFile item = baiduMp3MusicFiles.get(position);
            if (null == item){
                return convertView;
            }
            
            long mIdInMusicInfo = item.mIdInMusicInfo;

            // Rows are recycled through a holder stored in the view tag. Every field below is set
            // again because a recycled row still shows the previous song.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_batch_download_item_song, null);
                holder = new ViewHolder();
                holder.mCheckView = (CheckedTextView)convertView.findViewById(R.id.edit_item_choice);
                holder.line1 = (TextView)convertView.findViewById(R.id.edit_item_line1);
                holder.line1.setEllipsize(TextUtils.TruncateAt.END);
                holder.line1.setSingleLine(true);

                holder.line2 = (TextView)convertView.findViewById(R.id.edit_item_line2);
                holder.mVip = (ImageView)convertView.findViewById(R.id.icon_vip);
                holder.mDownload = (TextView)convertView.findViewById(R.id.text_download);
                holder.mHq = (ImageView)convertView.findViewById(R.id.hq_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.line1.setText(item.mTrackName);
            holder.line2.setText(item.mArtistName);
            holder.mCheckView.setVisibility(View.VISIBLE);
            holder.mCheckView.setChecked(isItemChecked(position));

            // An mHaveHigh value of 2 shows the HQ icon, and an mCharge value of 0 hides the VIP
            // icon.
            if (item.mHaveHigh == 2) {
                holder.mHq.setVisibility(View.VISIBLE);
            } else {
                holder.mHq.setVisibility(View.GONE);
            }

            if (item.mCharge == 0) {
                holder.mVip.setVisibility(View.GONE);
            } else {
                holder.mVip.setVisibility(View.VISIBLE);
            }

            // Checks the downloaded state by artist, album and track name each time a row is
            // bound. The label is cleared otherwise, so recycled rows do not keep it.
            if (LocalController.isDownloaded(mContext, item.mArtistName, item.mAlbumName,
                    item.mTrackName)) {
                holder.mDownload.setText(R.string.popup_item_downloaded);
            } else {
                holder.mDownload.setText("");
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return baiduMp3MusicFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return baiduMp3MusicFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return baiduMp3MusicFiles.get(position).mId_1;
        }

        private class ViewHolder {
            public CheckedTextView mCheckView;
            public TextView line1;
            public TextView line2;
            public ImageView mVip;
            public ImageView mHq;
            public TextView mDownload;
        }

    }

    /**
     * Nothing is done here; this screen requests only the song list.
     */
    @Override
    public void onGetArtistDetail(Artist artist) {
    }

    @Override
    public void onGetAlbumList(int totalCount, List<BaiduMp3MusicFile> list) {
    }

    @Override
    public void onGetSongList(int count, List<BaiduMp3MusicFile> list) {
        setData((ArrayList<BaiduMp3MusicFile>)list);
        hideLoading();
    }
}
