/*
 * Builds the radio screen as one list: a header with personal and favourite radio buttons, then
 * sections for recently played, public and artist channels, then a footer that adds an artist
 * channel by name. Loading starts in onStartLoadData, which checks cache and network, copies the
 * recently played channels, and asks RadioController for all channels. Its answer arrives in
 * radioDataCallback, which calls setData to sort channels into per-section lists and rebuild a
 * MergeAdapter in resetMergeAdapter. Row taps go through clickListener and playRadio, which may
 * ask for a wifi confirmation before playRealRadio hands the full list to the playing-list manager
 * on a background thread. A recently-played listener registered in onAttach passes its data
 * through a Handler, so the recent section is changed on the handler's thread.
 */
package com.baidu.music.ui.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.config.Config;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.mergeadapter.MergeAdapter;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.log.OnlineLoggerHelper;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.online.OnlineRadioDataController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.playlist.RadioPlayingListManager;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.radio.RadioController;
import com.baidu.music.logic.service.RadioChannel;
import com.baidu.music.logic.user.LoginDialogHelper;
import com.baidu.music.ui.online.popupwindow.RadioArtistClickListener;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 电台主界面
 * 
 */
public class OnlineRadioListFragment extends BaseOnlineListFragment implements RadioController.RadioDataListener {
    private static final String TAG = "OnlineRadioListFragment";
    
    /**
     * Static and public, so every instance shares it and other classes can read it; within this
     * class it is only ever reset to -1, in the user-added artist case of ItemClickListener.
     */
    public static long mShowMenuId = -1;
    
    /**
     * Static flag: setData(null) sets it to true when loading produced nothing, and a non-empty
     * radioDataCallback clears it.
     */
    static boolean needRefresh = false;
    
    static int RecentItemCount = 3;
    
    /**
     * The only message code mRecentlyHandler acts on.
     */
    private static final int MSG_RECENTLY_RADIO_CHANGED = 0;
    
    /**
     * Section codes given to the adapters as mType and stored in ItemClickListener, whose switch
     * uses them to choose which list the row index points into.
     */
    private final int RECENT_LISTEN_TYPE = 0;
    
    private final int PUBLIC_CHANNEL = 1;
    
    private final int ARTIST_CHANNEL = 2;
    
    private final int USERADD_ARTIST_CHANNEL = 3;
    
    private final int ALL_CHANNEL = 4;
    
    /**
     * Holds the two top buttons; its background is set in onPageEnter and removed in onPageExit.
     */
    private View mImageHeaderView;
    
    private View mFootView;
    
    private View mPersonRadioBtn;
    
    private View mFavRadioBtn;
    
    private View mAddSongerView;
 
    
    boolean isSongerExist;
    
    private LoginHelper mLoginHelper = null;
    
    private MergeAdapter mMergeAdapter = null;
    private DefaultAdapter mRecentAdapter = null;
    private DefaultAdapter mPublicAdapter = null;
    private DefaultAdapter mArtistAdapter = null;
    private UserAddArtistAdapter mUserAddAdapter = null;
    
    /**
     * These section lists are handed by reference to the adapters in resetMergeAdapter, so the
     * adapters show whatever they hold; setData and the handler clear and refill them rather than
     * replace them.
     */
    private ArrayList<RadioChannel> mRecentDatas = new ArrayList<RadioChannel>();
    private ArrayList<RadioChannel> mPublicDatas = new ArrayList<RadioChannel>();
    private ArrayList<RadioChannel> mArtistDatas = new ArrayList<RadioChannel>();
    private ArrayList<RadioChannel> mUserAddArtistDatas = new ArrayList<RadioChannel>();
    /**
     * Full channel list from the last non-empty load, including types that no section shows. An
     * empty list makes onStartLoadData fetch again, and playRealRadio gives it to the playing-list
     * manager.
     */
    private ArrayList<RadioChannel> mRadioPlayList = new ArrayList<RadioChannel>();
    
    private RadioController mRc;
    private LogController mLogController;
    OnlineRadioDataController mRdc;
    /**
     * Kept so that a new request can cancel the previous one still in flight.
     */
    private Job mGetRadioListTask;
    private Job mGetArtistChannelTask;
    
    /**
     * Written by mRrcListener and read by mRecentlyHandler; the message between them moves the
     * adapter update onto the handler's thread.
     */
    private ArrayList<RadioChannel> mTempDatas = new ArrayList<RadioChannel>();
    
    /**
     * Does not touch the lists or adapters itself; it only stores the new recent list and posts
     * MSG_RECENTLY_RADIO_CHANGED.
     */
    private RadioController.OnRecentlyRadioChangedListener mRrcListener = new RadioController.OnRecentlyRadioChangedListener() {
        
        @Override
        public void onRecentlyRadioChanged() {
            mTempDatas  =  mRc.getRecentlyPlayedRadioChannel();
            mRecentlyHandler.sendEmptyMessage(MSG_RECENTLY_RADIO_CHANGED);
        }
    };
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        mRc = RadioController.getInstance(mContext);
        
        // Paired with the unregister call in onDetach, so the controller stops calling back into
        // this fragment once it is detached.
        mRc.registerRecentlyRadioChangedListener(mRrcListener);
        
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        mRc.unregisterRecentlyRadioChangedListener(mRrcListener);
    }
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Login state decides whether the personal and favourite buttons play or open a login
        // dialog.
        mLoginHelper = LoginHelper.getInstance(TingApplication.getAppContext());
        mLogController = LogController.createInstance(TingApplication.getAppContext());

        // Inflated without a parent because the ListView adds it as a header row below.
        mImageHeaderView = getActivity().getLayoutInflater().inflate(
                R.layout.radio_image_head, null);
        mImageHeaderView.setFocusable(false);
        mPersonRadioBtn = mImageHeaderView.findViewById(R.id.radio_personal_channel_btn);
        mFavRadioBtn = mImageHeaderView.findViewById(R.id.radio_tingting_channel_btn);
        mPersonRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenPersonalRadio();
            }
        });
        mFavRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenFavRadio();
            }
        });

        mFootView = getActivity().getLayoutInflater().inflate(
                R.layout.radio_main_layout_footview, null);
        // False makes the header row not selectable as a list item; its two buttons handle their
        // own clicks.
        mListView.addHeaderView(mImageHeaderView, null, false);
        // On older platform versions ListView only takes header and footer views before
        // setAdapter, so they are added here when the view is created.
        mListView.addFooterView(mFootView);
        
        mAddSongerView = mFootView.findViewById(R.id.radio_addsonger_text);
        mAddSongerView.setOnClickListener(new AddSongerClickListern());
       
        
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Dropping the adapter makes the next onStartLoadData build a new one through
        // resetMergeAdapter for the new ListView, while the channel lists are kept.
        mMergeAdapter = null;

    }
    
    /**
     * Two paths: with no channel list held yet it shows loading and fetches; otherwise it
     * reattaches or rebuilds the adapter from the kept lists and restores the scroll position from
     * fristposition and offset.
     */
    @Override
    public void onStartLoadData() {
        super.onStartLoadData();
        if (mRadioPlayList == null || mRadioPlayList.size() == 0) {
            startLoading();
            //如果没有缓存,则再检查网络及其下配置
            boolean isCache = OnlineRadioDataController.getInstance(
                    TingApplication.getAppContext()).hasRadioCache();
            // The network and wifi-only checks run only without a cache; with a cache getRadioData
            // is called even when offline.
            if (!isCache) {
                if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
                    // mRetry simply calls onStartLoadData again.
                    mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                            getString(R.string.blank_not_network), "",
                            getString(R.string.blank_retry_btn), mRetry);
                    return;
                } else if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())
                        && mPreferencesController.getOnlyUseWifi()) {
                    // The button here runs mCloseOnlyWifi, which turns off the wifi-only setting
                    // before retrying.
                    mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem, 
                            getString(R.string.blank_only_wifi), "", 
                            getString(R.string.blank_only_wifi_btn), mCloseOnlyWifi);
                    return;
                }
            }
            
            getRadioData();
        } else {
            if (mMergeAdapter != null) {
                mListView.setAdapter(mMergeAdapter);
            } else {
                resetMergeAdapter();
            }
            mListView.setSelectionFromTop(fristposition, offset);
            endLoading();
            
        }
    }

    private void showContentView() {
        // The list may have been made INVISIBLE by setData(null), so it is shown again here.
        if (mListView.getVisibility() != View.VISIBLE) {
            mListView.setVisibility(View.VISIBLE);
        }
        // Only attaches the merge adapter when none is set, so an adapter already in place is not
        // swapped.
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mMergeAdapter);
        }
    }
    
    private OnlineLoggerHelper mOnlineLoggerHelper;
    private void getRadioData() {
        // Starts the page-load log entry that radioDataCallback closes with a success or failure
        // flag.
        mOnlineLoggerHelper = new OnlineLoggerHelper();
        mOnlineLoggerHelper.startLoadPage("电台");

        //最近收听的数据立即进行填充
        mRecentDatas.clear();
        ArrayList<RadioChannel> recentlist = mRc.getRecentlyPlayedRadioChannel();
        if (recentlist != null) {
            mRecentDatas.addAll(recentlist);
        }
       
        getRadioDataFromNet();
    }
    
    private void getRadioDataFromNet() {
        // Cancelling first means only the latest request can deliver into this fragment's
        // callback.
        if (mGetRadioListTask != null) {
            mGetRadioListTask.cancel();
        }
        mGetRadioListTask = mRc.getAllRadioChannels(this);
    }
    
    @Override
    public void radioDataCallback(ArrayList<RadioChannel> radiolist) {
        // A null or empty list is treated the same way: the empty page with a retry button, and a
        // failed load log entry.
        ArrayList<RadioChannel> content = radiolist;
        if (content != null && content.size() > 0) {
            setData(content);
            needRefresh = false;

            // The null check covers a callback that arrives without getRadioData having created
            // the helper.
            if (mOnlineLoggerHelper != null)
                mOnlineLoggerHelper.finishLoadPage("电台", true);
        } else {
            setData(null);

            if (mOnlineLoggerHelper != null)
                mOnlineLoggerHelper.finishLoadPage("电台", false);
        }
    }
 
    /**
     * Result of getArtistDetailMessageFromNet. Null means the lookup found no such artist, and a
     * toast says so. The name is checked again because the same artist may have been added since
     * the request started; hasThisArtistName shows its own toast. It relies on mMergeAdapter
     * having been built by an earlier setData.
     */
    @Override
    public void addArtistRadioChannel(RadioChannel artist) {
        RadioChannel content = artist;
        if (content == null) {
            ToastUtils.showShortToast(getActivity(), "抱歉，暂无该歌手");
            return;
        }
        if (hasThisArtistName(content.getName())) {
            return;
        }
        //数据缓存好了数据之后再进行显示
        mUserAddArtistDatas.add(content);
        mMergeAdapter.notifyDataSetChanged();
    }
    
    /**
     * Checks run in order: debug flag, network, login; only then is the click logged with tag "p"
     * and the private channel played.
     */
    private void listenPersonalRadio() {
        if (Config.DEBUG_FOR_MONKEY_ONLINE_ONLY) {
            return;
        }
        if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
            ToastUtils.showLongToast(getActivity(), getString(R.string.online_network_connect_error));
            return;
        }
        if (!mLoginHelper.isLoginSuccess()) {
            LoginDialogHelper.showLoginDialog(getActivity(), "私人电台", "马上登录，开启我的\n私人电台");
            return;
        }
        
        mLogController.pvListClicked("p");
        playRadio(RadioChannel.createPrivateRadioChannel());
    }
    
    /**
     * Same order as listenPersonalRadio. When the activity is finishing the login dialog is not
     * shown and the call goes on to playRadio.
     */
    private void listenFavRadio() {
        if (Config.DEBUG_FOR_MONKEY_ONLINE_ONLY) {
            return;
        }
        if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
            ToastUtils.showLongToast(getActivity(), getString(R.string.online_network_connect_error));
            return;
        }
        if (!mLoginHelper.isLoginSuccess() && !getActivity().isFinishing()) {
            LoginDialogHelper.showLoginDialog(getActivity(),
                            getString(R.string.radio_fav_title), getString(R.string.radio_login_tip));
            return;
        }
        
        mLogController.pvListClicked("redheart");
        playRadio(RadioChannel.createFavRadioChannel());
    }
    
    /**
     * Runs on a new thread. It stops with a toast when no channel list is loaded, gives the
     * manager the full list, then plays rc. The channel-name broadcast goes out only when rc
     * differs from the channel playing before; the queue-changed broadcast is always sent.
     */
    private void playRealRadio(final RadioChannel rc) {
        new Thread() {
            public void run() {
                if(mRadioPlayList == null || mRadioPlayList.size() == 0) {
                    ToastUtils.showShortToast(getActivity(), "电台数据为空,请重试.");
                    return;
                }
                //刷新正在播放的列表
                RadioPlayingListManager manager = RadioPlayingListManager.getInstance(mContext);
                manager.setRadioChannels(mRadioPlayList);
                // Read before playAllRadio starts rc, so it compares against the channel that was
                // playing beforehand.
                boolean isSame = manager.isPlayingRadioChannel(rc);
                //播放
                MusicPlayServiceController.playAllRadio(TingApplication.getAppContext(), rc);
                // 发送播放列表切换的消息
                if (!isSame) {
                    mContext.sendBroadcast(new Intent(
                            "com.ixderex.mp3.radio.channelname.change"));
                }
                mContext.sendBroadcast(new Intent("com.ixderex.mp3.playlist_queue_changed"));
            };
        }.start();
    }
    
    /**
     * Gate before playing: null or the debug flag does nothing, a TYPE_FAV channel needs login,
     * and wifi-only on mobile data asks first. Continue in that dialog plays and cancel does
     * nothing. In every other case playRealRadio runs at once.
     */
    public void playRadio(final RadioChannel rc) {
        if (rc == null) {
            return;
        }
        
        if (Config.DEBUG_FOR_MONKEY_ONLINE_ONLY_NO_PLAYER) {
            return;
        }
        
        // TYPE_FAV 的电台需要登录才能收听
        if (rc.getChannelType() == RadioChannel.TYPE_FAV && !LoginHelper.isLogin()) {
            ToastUtils.showLongToast(TingApplication.getAppContext(), "该电台需要登录才能收听");
            return;
        }
        
        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
            OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mContext,
                    mContext.getResources().getString(R.string.wifi_mobile_play_desc_flag_on),
                    mContext.getResources().getString(R.string.wifi_mobile_play_yes), null);
            connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                @Override
                public void onContinue() {
                    playRealRadio(rc);
                }

                @Override
                public void onCancel() {
                }
            });
            connectInWifiDialog.show();
            return;
        }
        
        playRealRadio(rc);
    }
    

    /**
     * Entry point for list row taps: without a network only a toast is shown and nothing is
     * played.
     */
    private void clickListener(RadioChannel data){
        if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
            ToastUtils.showLongToast(getActivity(), "网络未能成功连接,电台无法使用");
            return;
        }
        
        playRadio(data);
    }
    
    /**
     * Makes new adapters over the shared lists and joins them in this order: recent, public,
     * built-in artists, user-added artists, with the last two under one header. For example, 2
     * recent, 5 public, 3 built-in and 1 user-added channel give 3 + 2 + 5 + 3 + 1 = 14 merged
     * rows. The adapter is attached here and the base class is told loading has finished.
     */
    private void resetMergeAdapter() {
        mRecentAdapter = new DefaultAdapter(mContext, RECENT_LISTEN_TYPE, mRecentDatas);
        mPublicAdapter = new DefaultAdapter(mContext, PUBLIC_CHANNEL, mPublicDatas);
        mArtistAdapter = new DefaultAdapter(mContext, ARTIST_CHANNEL, mArtistDatas);
        mUserAddAdapter = new UserAddArtistAdapter(
                mContext, RECENT_LISTEN_TYPE, USERADD_ARTIST_CHANNEL, mUserAddArtistDatas);
        
        mMergeAdapter = new MergeAdapter();
        // The recent header is decided only at build time, so a change between an empty and a
        // non-empty recent list needs a rebuild; mRecentlyHandler does this.
        if (mRecentDatas != null && mRecentDatas.size() != 0) {
            mMergeAdapter.addView(getChannelHeadView("最近收听").mLayoutHeaderView);
        }
        mMergeAdapter.addAdapter(mRecentAdapter);

        mMergeAdapter.addView(getChannelHeadView("公共频道").mLayoutHeaderView);
        mMergeAdapter.addAdapter(mPublicAdapter);

        mMergeAdapter.addView(getChannelHeadView("音乐人频道").mLayoutHeaderView);
        mMergeAdapter.addAdapter(mArtistAdapter);
        mMergeAdapter.addAdapter(mUserAddAdapter);

        mListView.setAdapter(mMergeAdapter);
        onLoadFinished();
    }
    /**
     * Inflates one section title row; an empty title shows a fixed fallback text instead.
     */
    private ChannelView getChannelHeadView(String title) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ChannelView channel = new ChannelView(mContext);
        channel.mLayoutHeaderView = inflater.inflate(R.layout.radio_list_section_title, null, false);
        channel.mChannelTitle = (TextView) channel.mLayoutHeaderView
                .findViewById(R.id.radio_list_section_title_text1);
        if (channel.mChannelTitle != null) {
            if (StringUtils.isEmpty(title)) {
                channel.mChannelTitle.setText("未知频道");
            } else {
                channel.mChannelTitle.setText(title);
            }
        }
        return channel;
    }
 
    /**
     * Used only to carry the inflated title row and its text view; the ChannelView itself is never
     * added to the list.
     */
    private class ChannelView extends View{
        public ChannelView(Context context) {
            super(context);
        }
        public View mLayoutHeaderView;
        public TextView mChannelTitle;
    }
 

    /**
     * Rows of music-file items that mark the one whose id is playing or paused.
     */
    public class RadioListAdapter extends ArrayAdapter<BaiduMp3MusicFile> {
        private Context mContext;
        private int mType;
        private List<BaiduMp3MusicFile> mBaiduMp3MusicFiles;
        private LayoutInflater mInflater;
        private ListView mListView;
        private boolean mHomeView;
       
        public RadioListAdapter(Context context, int type,
                List<BaiduMp3MusicFile> objects) {
            super(context, 1,  type,objects);
            mContext = context;
            mBaiduMp3MusicFiles = objects;
            mType = type;
            mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BaiduMp3MusicFile item = mBaiduMp3MusicFiles.get(position);
            ViewHolder holder = null;
            
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.radio_list_item_1,
                        parent, false);
                holder.channelTitle = (TextView) convertView
                        .findViewById(R.id.radio_list_item_1_title);
                holder.radioPlayStatus = convertView
                        .findViewById(R.id.radio_song_indicater_1);
                holder.radioListItem = (RelativeLayout)convertView
                        .findViewById(R.id.radio_list_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Both branches set the text, because a recycled view still shows the text of its
            // previous row.
            if (StringUtils.isEmpty(item.mTrackName)) {
                holder.channelTitle.setText("未知电台");
            } else {
                holder.channelTitle.setText(item.mTrackName);
            }
            long id = item.mIdInMusicInfo;
            boolean isPlaying = MusicPlayServiceController.isRadioPlaying(id);             
            // An id above 0 that is playing or paused shows the indicator and the highlight
            // colour. Otherwise the indicator is hidden with INVISIBLE, which keeps its space, and
            // the normal colour is set back for recycled rows.
            if(id>0 && (isPlaying || MusicPlayServiceController.isRadioPause(id))){
                holder.radioPlayStatus.setVisibility(View.VISIBLE);
                ColorStateList textColor =mContext.getResources().getColorStateList(R.color.music_play_status_text);
                holder.channelTitle.setTextColor(textColor);
            }else{
                holder.radioPlayStatus.setVisibility(View.INVISIBLE);
                ColorStateList textColor =mContext.getResources().getColorStateList(R.color.listitem_second_title);
                holder.channelTitle.setTextColor(textColor);
            }
            // A new listener on every bind, so a recycled view points to its current position and
            // not its old one.
            holder.radioListItem.setOnClickListener(new ItemClickListener(position, holder,mType));
           
            return convertView;
        }

    }
    
    /**
     * Rows for the recent, public and built-in artist sections; mType tells ItemClickListener
     * which of those lists to index.
     */
    public class DefaultAdapter extends ArrayAdapter<RadioChannel> {
        private Context mContext;
        private int mType;
        private List<RadioChannel> mChannels;
        private LayoutInflater mInflater;
        
        public DefaultAdapter(Context context, int type,
                List<RadioChannel> objects) {
            super(context, 1, type, objects);
            mContext = context;
            mChannels = objects;
            mType = type;
            mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final RadioChannel item = mChannels.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.radio_list_item_2,
                        parent, false);
                holder.radioListItem = convertView
                        .findViewById(R.id.radio_default_layout);
                holder.channelTitle = (TextView) convertView
                        .findViewById(R.id.radio_list_item_2_title);              
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (holder != null) {
                if (StringUtils.isEmpty(item.getName())) {
                    holder.channelTitle.setText("未知电台");
                } else {
                    holder.channelTitle.setText(item.getName());
                }
                //添加点击事件
                holder.radioListItem.setClickable(true);
                // Rebound on each call, so the recycled row's listener carries the current
                // position and section code.
                holder.radioListItem.setOnClickListener(new ItemClickListener(position,holder,mType));
            }
            return convertView;
        }
       
    }
    
    /**
     * Rows for user-added artist channels. A tap on the row plays the channel through
     * MenuClickListener. The arrow, its container and a long press are handled by
     * RadioArtistClickListener, which reports back through callback with the row position.
     */
    public class UserAddArtistAdapter extends ArrayAdapter<RadioChannel> {
        private Context mContext;
        private List<RadioChannel> mChannels;
        private LayoutInflater mInflater;
        private ListView mListView;
        private boolean mHomeView;

        public UserAddArtistAdapter(Context context, int resource,
                int textViewResourceId, List<RadioChannel> objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
            mChannels = objects;
            mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The position indexes mChannels, the same list object as mUserAddArtistDatas, which
            // the callbacks below also use.
            final RadioChannel item = mChannels.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.radio_list_item_3,
                        parent, false);
                holder.radioPlayStatus = convertView
                        .findViewById(R.id.radio_song_indicater_3);
                holder.channelTitle = (TextView) convertView
                        .findViewById(R.id.radio_list_item_3_title);
                
                holder.hintContainer = (RelativeLayout) convertView
                        .findViewById(R.id.radio_singer_list_right_container);
                
                holder.hint = (ImageView) convertView
                        .findViewById(R.id.radio_singer_list_item_3_arrow);
                holder.radioListItem = (RelativeLayout) convertView
                        .findViewById(R.id.radio_layout_list_item3);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            if (holder != null) {
                if (StringUtils.isEmpty(item.getName())) {
                    holder.channelTitle.setText("未知电台");
                } else {
                    holder.channelTitle.setText(item.getName());
                }
                
                //添加点击事件
                holder.hint.setOnClickListener(new RadioArtistClickListener(
                        OnlineRadioListFragment.this,convertView, position, callback));
                
                holder.hintContainer.setOnClickListener(new RadioArtistClickListener(
                        OnlineRadioListFragment.this,convertView, position, callback));

                holder.radioListItem.setOnClickListener(new MenuClickListener(position,holder,0));
                
                holder.radioListItem.setOnLongClickListener(new RadioArtistClickListener(
                        OnlineRadioListFragment.this,convertView, position, callback));
            }
            
            return convertView;
        }
    }
    
    /**
     * Receives RadioArtistClickListener's results for a user-added artist row, by position in
     * mUserAddArtistDatas.
     */
    RadioArtistClickListener.AdapterCallback callback= new  RadioArtistClickListener.AdapterCallback(){

        @Override
        public void viewCallback(int position, View contentView) {
        }
        
        @Override
        public void playCallback(int position){
            // Same steps as MenuClickListener with menuType 0: play, refresh, log "artist", and
            // set MusicUtils.mPlayIterfaceType to 2.
            RadioChannel data = mUserAddArtistDatas.get(position);
            clickListener(data);
            
            mUserAddAdapter.notifyDataSetChanged();
            mLogController.pvListClicked("artist");
            MusicUtils.mPlayIterfaceType = 2;
        }
        
        @Override
        public void deleteCallback(int position){
            // The channel is taken before removal so the background thread deletes the right one.
            // The row leaves the list at once, and the controller's delete runs off the calling
            // thread.
            final RadioChannel data = mUserAddArtistDatas.get(position);
            mUserAddArtistDatas.remove(position);
            new Thread(){
                public void run(){
                    mRc.deleteArtistRadioChannel(data);
                }
            }.start();
            mMergeAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The index and section code are fixed when the row is bound, and the click reads the list
     * that matches that code.
     */
    class ItemClickListener implements View.OnClickListener {
         private int id;
         ViewHolder vh;
         int mType;
         ItemClickListener(int index,ViewHolder v,int type) {
            this.id = index;
            mType = type;
            vh = v;
         }
         @Override
         public void onClick(View v) {
             switch(mType){
                 case RECENT_LISTEN_TYPE:
                     RadioChannel data = mRecentDatas.get(id);
                     clickListener(data);
                     break;
                 case PUBLIC_CHANNEL:
                     data = mPublicDatas.get(id);
                     clickListener(data);
                     break;
                 case ARTIST_CHANNEL:
                     data = mArtistDatas.get(id);
                     clickListener(data);
                     break;
                 case USERADD_ARTIST_CHANNEL:
                     mShowMenuId = -1;
                     data = mUserAddArtistDatas.get(id);
                     clickListener(data);
                     mUserAddAdapter.notifyDataSetChanged();
                     break;
                 // The index points into the full loaded list rather than a section list.
                 case ALL_CHANNEL:
                     data = mRadioPlayList.get(id);
                     clickListener(data);
                     break;
                 default:
                     break;
             }
         }
         
     }
     
    /**
     * menuType 0 plays the user-added channel and logs it. Any other value removes it from the
     * list and deletes it through the controller on the calling thread.
     */
    class MenuClickListener implements View.OnClickListener {
       private int id;
       ViewHolder vh;
       int menuType;
       MenuClickListener(int index,ViewHolder v,int menuType) {
          this.id = index;
          vh = v;
          this.menuType = menuType;
       }
       @Override
       public void onClick(View v) {
           if(menuType == 0){
               RadioChannel data = mUserAddArtistDatas.get(id);
               clickListener(data);
               mUserAddAdapter.notifyDataSetChanged();
               mLogController.pvListClicked("artist");
               MusicUtils.mPlayIterfaceType = 2;
           }else{
               RadioChannel data = mUserAddArtistDatas.get(id);
               mUserAddArtistDatas.remove(id);
               mRc.deleteArtistRadioChannel(data);
               mUserAddAdapter.notifyDataSetChanged();
           }
       }
    }
  
    /**
     * Reloads the recent list in place and only redraws the visible rows. The merge adapter is not
     * rebuilt, so the recent header's presence stays as it was.
     */
    public void refreshList() {
        LogUtil.d(TAG,"++++refreshList!!");
        //再将数据进行一次显示
        if(mRecentDatas == null){
            mRecentDatas = new ArrayList<RadioChannel>();
        }
        mRecentDatas.clear();
        ArrayList<RadioChannel> recentlist = mRc.getRecentlyPlayedRadioChannel();
        if (recentlist != null) {
            mRecentDatas.addAll(recentlist);
        }
        if (mMergeAdapter != null && mListView != null) {
            mListView.invalidateViews();
        }
    }
    
    public void setData(ArrayList<RadioChannel> rclist) {
        // A null list hides the list, shows the empty page with retry, and sets needRefresh.
        if (rclist == null) {
            mListView.setVisibility(View.INVISIBLE);
            mLoadView.showNothing(R.drawable.ic_blank_empty,
                    getString(R.string.blank_nothing), "",
                    getString(R.string.blank_retry_btn), mRetry);
            needRefresh = true;
            return;
        }
        if (mListView.getVisibility() == View.INVISIBLE) {
            mListView.setVisibility(View.VISIBLE);
        }
        endLoading();
        mListView.setVisibility(View.VISIBLE);
        mPublicDatas.clear();
        mArtistDatas.clear();
        // User-added artists are cleared too, so after a reload this section shows only what the
        // loaded list marks as user customised.
        mUserAddArtistDatas.clear();
        // TYPE_PUBLIC channels go to the public section. TYPE_ARTIST channels go to the two artist
        // sections, split by isUserCustomed. Channels of any other type appear in no section but
        // stay in mRadioPlayList and can still be played.
        for (int i = 0; i < rclist.size(); i++) {
            RadioChannel rc = rclist.get(i);
            int type = rc.getChannelType();
           
            if (type == RadioChannel.TYPE_PUBLIC) {
                //公共频道
                mPublicDatas.add(rc);
            } else  if (type == RadioChannel.TYPE_ARTIST) {
                //音乐人频道
                if(!rc.isUserCustomed()){
                    mArtistDatas.add(rc);
                }else{
                    mUserAddArtistDatas.add(rc);
                }
                
            }
        }
        // A new list object replaces the old one. For example, a load of 4 channels with 1 public,
        // 1 built-in artist, 1 user-added artist and 1 of another type puts 3 in sections and all
        // 4 here.
        mRadioPlayList = new ArrayList<RadioChannel>();
        mRadioPlayList.addAll(rclist);
        //最近收听---作为一个独立栏目在Mergeadapter中显示
        if(mRecentDatas == null){
            mRecentDatas = new ArrayList<RadioChannel>();
        }
        //初始化与刷新
        resetMergeAdapter();
    } 
    /*** add singer start ***/

    Dialog mAddSongerDialog;
    /**
     * Set again each time the dialog opens, because onClickAddSinger inflates new views.
     */
    EditText mSongerName;
    TextView mConfirmBtn;
    TextView mCancelBtn;

    class AddSongerClickListern implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onClickAddSinger();
        }
    }

    /**
     * Checks network, then the wifi-only setting on mobile data. Continue in that dialog calls
     * this method again from the top. Only after both checks is the name dialog built.
     */
    private void onClickAddSinger() {
        if (!NetworkHelpers.isNetworkAvailable(mContext)) {
            ToastUtils.showShortToast(getActivity(), "网络未能成功连接,功能无法使用");
            return;
        }

        PreferencesController pc = PreferencesController.getPreferences(
                TingApplication.getAppContext());
        if (pc.getOnlyUseWifi() && NetworkHelpers.isUsingMobileNetwork(
                TingApplication.getAppContext())) {
            OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mContext);
            connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                @Override
                public void onContinue() {
                    onClickAddSinger();
                }

                @Override
                public void onCancel() {
                }
            });
            connectInWifiDialog.show();
            return;
        }

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.radio_addsong_dialog,
                null);
        mSongerName = (EditText) contentView.findViewById(R.id.radio_songer_input);
        mSongerName.requestFocus();
        mConfirmBtn = (TextView) contentView.findViewById(R.id.radio_addsoner_commit);
        mConfirmBtn.setOnClickListener(mAddSongerCommitClicked);
        mCancelBtn = (TextView) contentView.findViewById(R.id.radio_addsoner_cancel);
        mCancelBtn.setOnClickListener(mAddSongerCancelClicked);

        // ADJUST_PAN moves the window so the keyboard does not hide the input, rather than
        // resizing it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mAddSongerDialog = DialogUtils.createDialog(mContext);
        mAddSongerDialog.setContentView(contentView);
        mAddSongerDialog.show();
    }

    private View.OnClickListener mAddSongerCommitClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                ToastUtils.showShortToast(getActivity(),
                        getString(R.string.online_network_connect_error));
                return;
            }

            // Trimmed first, so input of only spaces counts as empty and "  Ann  " is stored as
            // "Ann".
            String content = mSongerName.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtils.showLongToast(getActivity(), "歌手名不能为空");
                return;
            }
            String newName = mSongerName.getText().toString().trim();
            // On a duplicate the dialog stays open, and hasThisArtistName has already shown its
            // toast.
            if (hasThisArtistName(newName)) {
                return;
            }
            //将数据请求下来，显示到歌手列表中
            getArtistDetailMessageFromNet(newName);

            // The dialog closes as soon as the request starts; the result arrives later in
            // addArtistRadioChannel.
            if (mAddSongerDialog != null) {
                mAddSongerDialog.dismiss();
            }
        }
    };

    private View.OnClickListener mAddSongerCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAddSongerDialog != null) {
                mAddSongerDialog.dismiss();
            }
        }
    };

    /**
     * Only TYPE_ARTIST channels are compared, by exact name; callers pass the entered text
     * trimmed. On a match this method shows the duplicate toast itself, so callers just return.
     */
    private boolean hasThisArtistName(String newName) {
        //判断是否有这个歌手,有则直接提醒且不进行添加,没有则进行添加
        ArrayList<RadioChannel> mAllSonger = new ArrayList<RadioChannel>();
        // Built-in and user-added artists are checked together, so a name in either section counts
        // as existing.
        mAllSonger.addAll(mArtistDatas);
        mAllSonger.addAll(mUserAddArtistDatas);
        RadioChannel rc = null;
        for (int i = 0; i < mAllSonger.size(); i++) {
            rc = mAllSonger.get(i);
            if (rc.getChannelType() != RadioChannel.TYPE_ARTIST) {
                continue;
            }
            // equals is exact and case-sensitive, so "Ann" and "ann" are different names; every
            // channel checked must have a non-null name.
            if(rc.getName().equals(newName) ){
                ToastUtils.showLongToast(getActivity(), "当前已存在该歌手");
                return true;
            }
                
        }
        return false;
    }

  
    private void getArtistDetailMessageFromNet(String artistName) {
        // Only the latest add request stays active; an earlier one that has not finished is
        // cancelled.
        if (mGetArtistChannelTask != null) {
            mGetArtistChannelTask.cancel();
        }
        mGetArtistChannelTask = mRc.addRadioArtistChannel(artistName,this);
    }
    
    /**
     * Created without a Looper argument, so it handles messages on the thread that constructed the
     * fragment. It acts only once the base class has set mInited.
     */
    private Handler mRecentlyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "++handleMessage,msg:" + msg.what);
            if(mInited && msg.what == MSG_RECENTLY_RADIO_CHANGED) {
                boolean needResetAdapter = false;
                // A rebuild is needed whenever the old or the new recent list is empty, because
                // the header depends on that. For example, going from 0 to 1 channel adds the
                // header, and going from 3 to 0 drops it. With both lists non-empty a notify is
                // enough.
                if (mRecentDatas == null || mRecentDatas.isEmpty() ||  mTempDatas == null || mTempDatas.isEmpty()) {
                    needResetAdapter = true;
                }
                mRecentDatas.clear();

                if(mTempDatas!=null && !mTempDatas.isEmpty()) {
                    mRecentDatas.addAll(mTempDatas);
                }
                // 最近收听的电台被点一个时显示最近收听栏目
                if (needResetAdapter) {
                    resetMergeAdapter();
                }
                // Even after a rebuild this is called on the adapter that holds the refilled
                // recent list.
                mMergeAdapter.notifyDataSetChanged();
                
            }
        };
    };
    
    /**
     * Turns off the wifi-only setting and restarts loading from the top.
     */
    private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            PreferencesController.getInstance().setOnlyUseWifi(false);
            onStartLoadData();
        }
    };
    
    private View.OnClickListener mRetry = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            onStartLoadData();
        }
    };

    /**
     * Shared by all three adapters; each fills only the fields its own row layout has, so
     * DefaultAdapter sets only channelTitle and radioListItem.
     */
    static class ViewHolder{
        TextView channelTitle;
        ImageView hint;
        RelativeLayout hintContainer;
        View radioListItem;
        View radioPlayStatus;
    }
    @Override
    public void onPageEnter() {
        super.onPageEnter();
        // Throwable also catches Errors such as OutOfMemoryError, so a failure while loading the
        // drawable is only printed and the page still opens.
        try {
            mImageHeaderView.setBackgroundResource(R.drawable.bg_radio_channelhead);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onPageExit() {
        super.onPageExit();
        // Resource 0 removes the background, so the drawable is only in use while the page is
        // showing.
        mImageHeaderView.setBackgroundResource(0);
    }
    /*** add singer end ***/

}
