/*
 * Drives a music home screen built from one ListView: a header with account name, avatar, cloud
 * song count, local and download counts and a wifi-only toggle, then a merged list of favorite
 * playlists and user-created playlists each under a title bar with a manage button, then a footer
 * that creates a playlist. onAttach must run first to set mContext and the controllers; onCreate
 * then registers observers, listeners and a broadcast receiver and starts the playlist cursor
 * loader. onCreateView builds the views, onResume refreshes every section, and onDestroyView
 * undoes the registrations and drops the view references. Results from background tasks, content
 * observers, the favorites and caching controllers and the download controller are applied through
 * runOnUiThread, and many of these paths return early while mInited is false. The two playlist
 * lists are read by the adapters and rebuilt by callbacks and tasks, which synchronize on the list
 * objects themselves.
 */
package com.baidu.music.ui.home.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.task.AsyncTaskCallback;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import java.util.HashMap;
import com.baidu.music.common.widget.mergeadapter.MergeAdapter;
import com.baidu.music.common.widget.popup.PopupTipController;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.download.DownloadTask;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.User;
import com.baidu.music.logic.observer.AccountStateChangeObserver;
import com.baidu.music.logic.observer.PreferenceChangeObserver;
import com.baidu.music.logic.offlinecaching.OfflineCachingController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.favorites.FavoriteSong;
import com.baidu.music.ui.favorites.FavoritesDB;
import com.baidu.music.ui.favorites.FavoritesList;
import com.baidu.music.ui.home.MainFragment;
import com.baidu.music.ui.home.MusicHomeController;
import com.baidu.music.ui.home.adapter.MyMusicFavListAdapter;
import com.baidu.music.ui.home.adapter.MyMusicLocalListAdapter;
import com.baidu.music.ui.home.task.BaseMusicHomeAsyncTask;
import com.baidu.music.ui.home.task.MusicCountTask;
import com.baidu.music.ui.home.task.UserInfoTask;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的音乐界面逻辑控制类， 包括相关事件的响应.
 *
 */
public class MyMusicView extends BaseView implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, DownloadTask.DownloadUserStatusListener {
    /**
     * Log tag used by getLocalListMusicIdOfFirstSong; the content observers log under their own
     * literal tag instead.
     */
    public static final String TAG = "MyMusicView";
    // 收藏夹列表更新广播
    public static final String ACTION_FAVLIST_CHANGE = "action_favlist_changed";

    // 刷新账户信息消息
    private static final int MSG_REFRESH_ACCOUNT_DATA = 1;

    // 创建的歌单图片读取完成
    private static final int MSG_LOCAL_PLAY_LIST_IMAGE = 2;

    // 我的创建歌单载入器
    private static final int HOME_LOCAL_LIST_LOADER_ID = 0;

	// 首次使用只使用wifi提示信息
	private static final int MSG_SHOW_USE_GUIDE = 1;

    // 内部通知，本地歌单数量变化
    public static final String INTENAL_ACTION_1 = "locallist.changed";
    
    // 内部通知，添加歌曲到本地歌单
    public static final String INTENAL_ACTION_ADD_TO_LOCALLIST = "add.song.to.locallist";

    /**
     * Saved by onCreateView before the two title bars are inflated, because
     * buildCreateListManagerView and buildFavListManagerView inflate through it and would throw on
     * a null inflater if called earlier.
     */
    private LayoutInflater mInflater;

    /**
     * Combines the two title bars and the two playlist adapters into the single list adapter. It
     * is nulled in onDestroyView, which is why the notify paths test it for null.
     */
    private MergeAdapter mAdapter;
    
    // 收藏歌单管理标题
    private View mFavManager;
    
    // 创建歌单管理标题
    private View mCreateManager;

    /**
     * Both adapters are handed the list objects held in mFavPlayListData and mCreatePlayListData,
     * and the refresh code clears and refills those same objects rather than assigning new lists.
     */
    private MyMusicFavListAdapter mFavAdapter;
    private MyMusicLocalListAdapter mLocAdapter;

    /**
     * Hosts the header, the merged adapter and the footer; assigned in onCreateView and nulled in
     * onDestroyView.
     */
    private ListView mListView;

    // 我的收藏歌单容器
    private ArrayList<FavoritesList> mFavPlayListData = new ArrayList<FavoritesList>();
    // 我的创建歌单容器
    private List<FavoritesList> mCreatePlayListData = new ArrayList<FavoritesList>();

    // 头部视图
    private View mHeadView;
	/**
	 * Footer row. Its click reaches onNewPlaylistClick only through the R.id.mm_my_music_footer
	 * case in onClick, so the footer root has to carry that id.
	 */
	private View mFootView;
	
    // 用户头像
    private ImageView mUserHeadImg;
    // 设置
    private ImageButton mUserSetting;
    // 用户名
    private TextView mUserName;
	// wifi设置
	private TextView mWifiSetting;
    // 云收藏歌曲数
    private TextView mCloudCountView;
    // 创建歌单编辑
    private Button mCreateEdit;
    // 创建歌单标题
    private TextView mCreateTitle;

	// 收藏歌单编辑
    private Button mFavEdit;
    // 收藏歌单标题
    private TextView mFavTitle;

    // 本地歌曲数
    private TextView mLocalCountView;
    // 下载歌曲数
    private TextView mDownCountView;
    //下载标题
    private TextView mDownLoadView;
    // new
    private ImageView mNewTips;

    /**
     * Header areas for local music and downloads; onClick dispatches on their ids to
     * onLocalMusicClick and onDownloadMusicClick.
     */
    private View mLocalView;
    private View mDownView;

    /**
     * Read by the provider and favorites observers, which refresh only while this is true; the
     * playlist observer does not check it.
     */
    private boolean isVisibleToUser = true;//是否对用户可见，可见时才刷新数据
    //有新下载歌曲时，下载标题处显示new标志
    private boolean is_newDownload = false;
    /**
     * Bound to the main looper so refreshAccountData touches views on the UI thread even when the
     * account observer is called on another thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            // MSG_REFRESH_ACCOUNT_DATA shares the value 1 with MSG_SHOW_USE_GUIDE, but that code
            // goes to mUserGuideHandler, a separate handler, so the two never meet in one switch.
            case MSG_REFRESH_ACCOUNT_DATA:
            	refreshAccountData();
                break;
            }
        };
    };

    /**
     * Loaded from preferences by loadLoginPreferences; setUserInfo replaces it with the server
     * nickname only when it is null or blank.
     */
    private String mAuthorizedUserName;
    private String mAuthorizedUserId;
    /**
     * Gate for the account work: startCloudTask returns at once while this is false.
     */
    private boolean mAuthorized;
    /**
     * Chooses the VIP badge and the cloud count text in updateUserInfoView; setUserInfo overwrites
     * the preference value with the level from the server.
     */
    public Integer mLevel = User.LEVEL_NORMAL;
    private FavoriteController mFavController;
    private PreferencesController mPreferencesController;
    private OfflineCachingController mOfflineCachingCtrl;

    /**
     * The activity given to onAttach. ID2String, the controllers and the tasks all use it, so a
     * string lookup before onAttach throws on the null context.
     */
    private Context mContext;

    /**
     * Holds the in-flight user info request so startCloudTask can cancel it before starting the
     * next one.
     */
    private UserInfoTask mUserInfoTask;
    
    // 用户头像图片
    private String mHeadUrl;
    // 异步图片加载
    private ImageFetcher mImageFetcher;
    // 云同步歌曲数
    private int mCloudMusicCount = 0;

	/**
	 * Collected song count reported by the server; refreshFavoritesList adds it to the online
	 * favorites entry when the local online favorite count is 0.
	 */
	private int mFavMusicCount = 0;
    // 初始化云歌曲数
    private boolean mCloudCountInit = false;

	/**
	 * Created anew each time the wifi guide message is handled.
	 */
	private PopupTipController popupTipController;
    // 账户信息更新接收器
    private AccountStateChangeObserver mAccountStateChangeObserver = new AccountStateChangeObserver() {

        @Override
        public void onAccountStateChange(boolean authorized, Bundle extra) {
            // The header refresh goes through mHandler so it runs on the main thread. The
            // favorites refresh passes true so the online favorites entry also fetches its songs
            // for the new account.
            mHandler.sendEmptyMessage(MSG_REFRESH_ACCOUNT_DATA);
            refreshFavoritesList(true);
        }
    };

    // 播放设置属性改变通知接收函数
    private PreferenceChangeObserver mPreferenceChangeObserver = new PreferenceChangeObserver() {

        @Override
        public void onPreferenceChange(String preferenceKey, Bundle extra) {
        	// Any preference key triggers this, and the wifi icon is recomputed from the stored
        	// flag, so the icon follows the setting whichever screen changed it.
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean mOnlyUseWifi = PreferencesController.getInstance()
							.getOnlyUseWifi();
					if(mOnlyUseWifi){
						mWifiSetting.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_mymusic_wifi_hl, 0, 0, 0);				
					}else{
						mWifiSetting.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_mymusic_wifi_nor, 0, 0, 0);
					}
				}
			});         
        }
    };

    /**
     * Held so stopLocalTask can stop a running count before a new one starts.
     */
    private BaseMusicHomeAsyncTask mMusicCountTask;
    /**
     * Held so startFavListImageTask can cancel the previous run.
     */
    private FavLocalPlaylistImageTask mFavListImageTask;

    // 本地乐曲数
    private int mLocalCount = 0;
    // 下载乐曲数
    private int mDownloadCount = 0;

    private boolean mLocalInit = false;

    // 异步加载回调
    private AsyncTaskCallback mCallback = new AsyncTaskCallback() {

        @Override
        public void onTaskComplete(int taskId, Object object, Bundle extra) {
            // Results that arrive before init, or after it ends, are dropped. A null extra is
            // ignored, and only task id TYPE_LOCAL_COUNT carries counts.
            if (!mInited) {
                return;
            }
            
            // Counts are applied on the UI thread because setMusicCountFromDB ends by writing the
            // header text views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null == extra) {
                        return;
                    }
                    switch (taskId) {
                        case MusicHomeController.TYPE_LOCAL_COUNT: {
                            setMusicCountFromDB(extra);
                            break;
                        }
                    }
                }
            });
        }
    };

    // 本地歌曲数、下载数量更新监听
    private ContentObserver mProviderStatusObserver = new ContentObserver(
            new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            LogUtil.d("MyMusicFragment", "mProviderStatusObserver.onChange, isVisible=" + isVisibleToUser);
            if(isVisibleToUser){
                // Clearing the flag makes refreshLocalCount start a new MusicCountTask instead of
                // reusing the cached counts.
                mLocalInit = false;
                refreshLocalCount();
            }
        }
    };

    // 收藏歌单数据更新监听

    private FavoriteController.OnGetFavoritesSongsListener mFavListner = new FavoriteController.OnGetFavoritesSongsListener() {
        @Override
        public void onGetFavoritesSongs(int callbackType, final int callbackListId, final ArrayList<FavoriteSong> whichList) {
        	// With a null mActivity the result is dropped; runOnUiThread checks for an activity
        	// again before posting.
        	if(mActivity != null){
        		 runOnUiThread(new Runnable() {
						@Override
						public void run() {
				        	// A null or empty song list leaves the displayed count unchanged and
				        	// only triggers a redraw. Only the first item with listid -1 is updated.
				        	if (whichList == null || whichList.size() == 0){
				        		notifyDataSetChanged();
				        		return ;
				        	}
				        	
				        	for(int i = 0; i < mFavPlayListData.size(); i++) {
				        		FavoritesList item = mFavPlayListData.get(i);
				        		// Entry -1 is the one refreshFavoritesList treats as the online
				        		// favorites list; its count becomes the number of songs fetched,
				        		// e.g. 42 songs give songCount 42.
				        		if(item.listid == -1){
				        			item.songCount = whichList.size() ;
				        			notifyDataSetChanged();
				        			// After the count is set, the image task looks up missing
				        			// images for local favorites and redraws once more.
				        			startFavListImageTask(mContext);
				        			return ; 
				        		}
				        	}
						}
				 });
        	}
        }

        // On failure the count stays as refreshFavoritesList set it; this redraw stands in for the
        // one refreshFavoritesList skipped when it started the fetch.
        public void onError(int state){
        	if(mActivity != null){
       		 runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
				 });
        	}
        }
    };

    /**
     * Registered on five favorites URIs by registerFavListObserver. Any change reloads the
     * favorites with accountchange false, so no cloud songs are fetched, and when logged in it
     * also requests fresh user info for the cloud count.
     */
    private ContentObserver mFavListObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            LogUtil.d("MyMusicFragment", "mProviderStatusObserver.onChange, isVisible=" + isVisibleToUser);
            if(isVisibleToUser){
                refreshFavoritesList(false);
                refreshCloudCount();
            }
        }
    };

    // 我的创建歌单更新监听
    private ContentObserver mLocalPlayListObserver = new ContentObserver(new Handler()) {
        // Restarts the created-playlist loader on every playlist table change, whether or not the
        // view is visible.
        @Override
        public void onChange(boolean selfChange) {
            refreshMyCreatePlaylist();
        }
    };

    // 歌单的显示内容：歌曲数和图片
    public class LocalCountImg{
    	/**
    	 * In songCountMap only count is used and in imageMap only url is used; each map keeps one
    	 * of the two fields per playlist id.
    	 */
    	public int count;
    	public String url;
    }

    /**
     * songCountMap caches song counts and imageMap caches image strings, both keyed by playlist
     * id. makeMyCreatePlaylist reads both when it rebuilds items.
     */
    private Map<Integer,LocalCountImg> songCountMap = new HashMap<Integer,LocalCountImg>();

    // 本地歌单相关内容
    private LocalPlaylistController lpc = null;
    /**
     * lpc and lc are set by the constructors of the two local playlist tasks, and
     * getLocalListMusicIdOfFirstSong reads lpc, so it only works after one of those tasks has been
     * constructed.
     */
    private LocalController lc = null;

    /**
     * Filled by LocalPlaylistImageTask with one entry per playlist id; makeMyCreatePlaylist reads
     * it to choose each item's image uri.
     */
    private Map<Integer,LocalCountImg> imageMap = new HashMap<Integer,LocalCountImg>();

    /**
     * Progress from the caching controller updates the favorites entry with the same id and
     * redraws. For status 1 caching stays on until the cached count reaches the song count, e.g.
     * songCount 20 with cachedNum 12 leaves caching true and cachedNum 20 turns it off; status 2
     * stores the count and turns caching off whatever the numbers are.
     */
    OfflineCachingController.SongListOfflineProgressListener mCachingListener = new OfflineCachingController.SongListOfflineProgressListener(){
        @Override
        public void onProgressUpdate(long songListId, int status, int cachedNum) {
            // The parameters are copied into final locals so the posted Runnable can capture them.
            final long listid = songListId;
            final int cacheStatus = status;
            final int cachedCount = cachedNum;
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Progress that arrives before init, or after it ends, is dropped.
                    if(!mInited){
                        return ;
                    }
                    for(int i = 0; i < mFavPlayListData.size(); i++){
                        FavoritesList item = mFavPlayListData.get(i);
                        if(item.listid == listid){
                            if(cacheStatus == 1){
                                LogUtil.e("zhaodsh", String.format("running  songc:%d, cache:%d", item.songCount, item.cacheCount));
                                item.cacheCount = cachedCount;
                                if(item.songCount == item.cacheCount) {
                                    item.caching = false; 
                                }else{
                                    item.caching = true; 
                                }
                            }

                            if(cacheStatus == 2){
                                LogUtil.e("zhaodsh", String.format("complete  songc:%d, cache:%d", item.songCount, item.cacheCount));
                                item.cacheCount = cachedCount;
                                item.caching = false;
                            }
                            if(mAdapter!=null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            // Only the first entry with a matching list id is updated.
                            break;
                        }
                    }
                }
            });
        }
    };
    //仅wifi联网时管理歌单的确认对话框
    Dialog dialog = null;
    /**
     * Snapshot of the favorites ids from before the latest replacement, each id stored as both key
     * and value; isSongListExist reads it.
     */
    HashMap<Integer,Integer> list_ids = new HashMap<Integer,Integer>();

    /**
     * Work that needs the activity waits for onAttach and onCreate.
     */
    public MyMusicView(Context context) {
        super(context);
    }

    /**
     * Relies on onAttach having run: registerOffcacheListener passes mContext, and the account and
     * preference registrations cast getActivity() to UIMain. Each registration made here is undone
     * in onDestroyView.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerFavListObserver();
        registerProviderObserver();
        registerDataSetObserver();
        registerAccountObserver();
        registerPreferenceObserver();
        RegisterPlayListBroadCastReceiver();
        registerOffcacheListener();
        // initLoader reuses an existing loader with this id if there is one, and its cursor
        // reaches makeMyCreatePlaylist through onLoadFinished.
        getMyCreatePlaylist();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity serves as the context for string lookups, toasts, tasks and the login view;
        // onLoginBarClicked casts it back to Activity.
        mContext = activity;
        mFavController = new FavoriteController(activity);
        mPreferencesController = PreferencesController.getPreferences(getActivity());
        mOfflineCachingCtrl = OfflineCachingController.getInstance(activity);
    }

    /**
     * Builds the header, title bars, adapters and footer, wires the header controls and sets the
     * wifi icon; account and count values are filled in later by onResume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mInflater = inflater;
        //主布局
        View root = inflater.inflate(R.layout.ui_main_my_music_fragment, null);

        // mImageFetcher is whatever setImageFetcher stored, so that must be called before this
        // method for the favorites adapter and the avatar to load images.
        mFavAdapter = new MyMusicFavListAdapter(getActivity(), mFavPlayListData, mListView, this);
        mFavAdapter.setImageFetcher(mImageFetcher);
        // The title bars are built only after this, because they inflate through mInflater set
        // above.
        mLocAdapter = new MyMusicLocalListAdapter(getActivity(), mCreatePlayListData, mListView, this);
        //歌单管理的构造
        buildCreateListManagerView();
        buildFavListManagerView();

        // The order of these additions is the on-screen order: favorites title, favorites, created
        // title, created playlists.
        mAdapter = new MergeAdapter();
        //加入我的收藏的标题栏
        mAdapter.addView(mFavManager);
        mAdapter.addAdapter(mFavAdapter);
        //加入我的创建的标题栏
        mAdapter.addView(mCreateManager);
        mAdapter.addAdapter(mLocAdapter);

        //获取listview布局
        mListView = (ListView) root.findViewById(R.id.my_music_favlist);
        //前head view
        mHeadView = inflater.inflate(
                R.layout.ui_main_my_music_header, null, false);
        mFootView = inflater.inflate(
                R.layout.ui_main_my_music_foot, null, false);
        // The header row is added with isSelectable false, so only its child views take clicks.
        // Header and footer are both added before setAdapter.
        mListView.addHeaderView(mHeadView, null, false);
        //listview加入FootView
        mListView.addFooterView(mFootView);
        mListView.setAdapter(mAdapter);
        //设置事件初始化
        mUserSetting = (ImageButton) mHeadView.findViewById(R.id.mm_setting);
        mUserSetting.setOnClickListener(this);
		//wifi设置初始化
		mWifiSetting = (TextView) mHeadView
				.findViewById(R.id.mm_setting_wifi);
		mWifiSetting.setOnClickListener(this);

		// 仅使用wifi联网设置初始化
		boolean mOnlyUseWifi = PreferencesController.getInstance().getOnlyUseWifi();
		// Sets the starting icon from the stored flag; the preference observer and onOnlyUseWifi
		// keep it in step afterwards.
		if(mOnlyUseWifi){
			mWifiSetting.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_mymusic_wifi_hl, 0, 0, 0);				
		}else{
			mWifiSetting.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_mymusic_wifi_nor, 0, 0, 0);
		}
        //分别为 本地音乐 下载管理 的统计
        mLocalCountView = (TextView) mHeadView.findViewById(R.id.mm_local_count);
        mDownCountView = (TextView) mHeadView.findViewById(R.id.mm_down_count);
        mDownLoadView = (TextView) mHeadView.findViewById(R.id.mm_download_name);
        //下面均是用户信息
        mUserHeadImg = (ImageView) mHeadView.findViewById(R.id.mm_user_icon);
        mUserName = (TextView) mHeadView.findViewById(R.id.mm_user_name);
        mCloudCountView = (TextView) mHeadView.findViewById(R.id.mm_cloud_count);
        //new图标显示
        mNewTips = (ImageView) mHeadView.findViewById(R.id.new_tips);
        //分别是本地音乐 下载管理的布局
        mLocalView = mHeadView.findViewById(R.id.mm_local_music);
        mDownView = mHeadView.findViewById(R.id.mm_my_download);
        //注册点击事件
        mLocalView.setOnClickListener(this);
        mDownView.setOnClickListener(this);
        mFootView.setOnClickListener(this);

        // Download status callbacks raise the new badge; the listener is removed in onDestroyView.
        // is_newDownload outlives the views, so a badge raised while the view was gone is shown
        // again when it is rebuilt.
        DownloadController2.getInstance(mContext).addUserStatusListener(this);
        // 加载下载管理new图标
        if (is_newDownload) {
            updateNewTips();
        }
        return root;
    }

    /**
     * A null view is ignored, and any Throwable from the handlers is printed rather than thrown,
     * so a failing action leaves the screen up.
     */
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        try {
            switch (v.getId()) {
            	case R.id.mm_my_music_footer:
                    onNewPlaylistClick();
                    break;
                case R.id.mm_setting:
                    UIController.showSettingActivity(mContext);
                    break;
    			case R.id.mm_setting_wifi:
    				onOnlyUseWifi();
    				break;
                case R.id.mm_local_music:
                    onLocalMusicClick();
                    break;
                case R.id.mm_my_download:
                    onDownloadMusicClick();
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each resume reloads account data, counts, favorites and created playlists, then may schedule
     * the one-time wifi guide.
     */
    public void onResume() {
        super.onResume();
        refreashAllData();
		showWifiNewGuide();
    }
    //刷新信息
    public void refreashAllData() {
        // The account header is updated right away from preferences; the counts, favorites and
        // created playlists finish asynchronously through their tasks, callbacks and loader.
        refreshAccountData();
        refreshLocalCount();
        refreshFavoritesList(false);
        refreshMyCreatePlaylist();
    }
    //资源释放
    public void onDestroyView() {
        super.onDestroyView();
        unregisterProviderObserver();
        unregisterDataSetObserver();
        unregisterAccoutObserver();
        unregisterFavListObserver();
        unregisterPreferenceObserver();
        unRegisterPlayListBroadCastReceiver();
        unregisterOffcacheListener();
        DownloadController2.getInstance(mContext).removeUserStatusListener(this);
        closeMyCreatePlaylistLoader();
        mListView = null;
        mAdapter = null;
        mFavAdapter = null;
        mLocAdapter = null;
        mHeadView = null;
		mFootView = null;
        mUserHeadImg = null;
        mUserSetting = null;
        mUserName = null;
        mCloudCountView = null;
		mWifiSetting = null;
        mLocalCountView = null;
        mDownCountView = null;
        mDownLoadView = null;
        mNewTips = null;
        mLocalView = null;
        mDownView = null;
        mFavManager = null;
        mFavEdit = null;
        mFavTitle = null;
        mCreateManager = null;
        mCreateEdit = null;
        mCreateTitle = null;
    }

    /**
     * Must be called before onCreateView; see the adapter setup there.
     */
    public void setImageFetcher(ImageFetcher fetcher) {
        mImageFetcher = fetcher;
    }

    private void onNewPlaylistClick() {
        //点下创建播放列表建立播放列表
        new LocalPlaylistController(mContext).onMainPlaylistCreate(1);
    }

    /**
     * Does nothing unless the hosting fragment is a MainFragment.
     */
    private void onLocalMusicClick() {
    	//获得主界面点击本地音乐导至本地音乐
        if (getFragment() != null && (getFragment() instanceof MainFragment)) {
            ((MainFragment) getFragment()).onLocalMusicClick();
        }
    }

    /**
     * Opening downloads clears both the new badge and the flag that would restore it on the next
     * view build.
     */
    private void onDownloadMusicClick() {
        //到下载界面
        UIController.showDownloadMusicFragment(UIMain.getUIMain());
        mDownLoadView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        is_newDownload = false;
    }

	/**
	 * Flips the stored wifi-only flag and its icon; the toast is shown only when the flag turns
	 * on.
	 */
	private void onOnlyUseWifi() {
	    boolean mOnlyUseWifi = PreferencesController.getInstance()
				.getOnlyUseWifi();
        if (mOnlyUseWifi) {
        	PreferencesController.getInstance().setOnlyUseWifi(false);
			mWifiSetting.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.bt_mymusic_wifi_nor, 0, 0, 0);
		}else{
			PreferencesController.getInstance().setOnlyUseWifi(true);
			mWifiSetting.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.bt_mymusic_wifi_hl, 0, 0, 0);	
			Toast.makeText(mContext, ID2String(R.string.only_use_wifi),
				Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Does nothing before init. A favorites list with exactly one entry, or an empty created list,
     * hides that section's manage button and forces it out of edit mode, e.g. deleting the last
     * created playlist resets its button text to the manage string. The list itself is redrawn
     * only while mAdapter exists.
     */
    private void notifyDataSetChanged() {
        if (mInited) {
            if (mFavPlayListData.size() == 1) {
                mFavEdit.setVisibility(View.INVISIBLE);
                mFavEdit.setText(ID2String(R.string.my_fav_manager));
                mFavAdapter.setFavListEdit(false);
                mFavEdit.setTextColor(0xff666666);
                mFavEdit.setBackgroundResource(R.drawable.bg_btn);
            } else {
                mFavEdit.setVisibility(View.VISIBLE);
            }
            //创建歌单为0时候 编辑按钮消失，文字更改为 管理
            if (mCreatePlayListData.size() == 0) {
                mCreateEdit.setVisibility(View.INVISIBLE);
                mCreateEdit.setText(ID2String(R.string.my_fav_manager));
                mLocAdapter.setCreateListEdit(false);
                mCreateEdit.setTextColor(0xff667780);
                mCreateEdit.setBackgroundResource(R.drawable.bg_btn);
            } else {
                mCreateEdit.setVisibility(View.VISIBLE);
            }
            
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The host activity must be a UIMain, or the cast throws.
     */
    private void registerAccountObserver() {
    	//观察者注册
        ((UIMain) getActivity()).registerAccountStateChangeObserver(mAccountStateChangeObserver);
    }

    private void unregisterAccoutObserver() {
        ((UIMain) getActivity()).unRegisterAccountStateChangeObserver(mAccountStateChangeObserver);
    }

    private void registerPreferenceObserver() {
        ((UIMain) getActivity()).registerPreferenceChangeObserver(mPreferenceChangeObserver);
    }

    private void unregisterPreferenceObserver() {
        ((UIMain) getActivity()).unRegisterPreferenceChangeObserver(mPreferenceChangeObserver);
    }

    /**
     * Skipped before init. Reloads login state from preferences, then either shows the account
     * header and requests the cloud count, or shows the login prompt and clears all account
     * fields.
     */
    private void refreshAccountData() {
        if (mInited) {
        	//获取用户信息
            loadLoginPreferences();
            // The avatar url is dropped, so updateUserInfoView below skips the image load until
            // setUserInfo supplies a fresh url.
            mHeadUrl = null;
            //用户ID和名字取自sharedpreference
            if (mAuthorized) {
                updateUserInfoView();
                //线程刷新cloudCount
                refreshCloudCount();
            } else {
                showUnAuthorizedView();
                clearAuthorizedData();
            }
        }
    }

    /**
     * mAuthorized comes from LoginHelper, while the id, name and level come from stored
     * preferences.
     */
    private void loadLoginPreferences() {
        mAuthorized = LoginHelper.isLogin();
        mAuthorizedUserId = mPreferencesController.getUserId();
        mAuthorizedUserName = mPreferencesController.getUserName();
        mLevel = mPreferencesController.getUserVip();
    }

    /**
     * Resets the server-derived counts and mCloudCountInit too, so after the next login the cloud
     * line stays hidden until its request returns.
     */
    private void clearAuthorizedData() {
        mAuthorized = false;
        mAuthorizedUserName =   "";
        mAuthorizedUserId = null;
        mHeadUrl = null;
        mCloudMusicCount = 0;
        mFavMusicCount = 0;
        mCloudCountInit = false;
    }

    /**
     * Does nothing while logged out, because startCloudTask checks mAuthorized.
     */
    public void refreshCloudCount() {
        startCloudTask(getActivity());
    }

    private void startCloudTask(Context context) {
        if (!mAuthorized) {
            return;
        }

        // Only the latest request is kept; the previous one is cancelled first.
        stopCloudTask();

        mUserInfoTask = new UserInfoTask() {
            @Override
            public void onTaskComplete(User result) {
                // A result that arrives before init is dropped; otherwise the cloud count line
                // becomes visible from here on.
                if (!mInited) {
                    return;
                }
                mCloudCountInit = true;
                MyMusicView.this.setUserInfo(result);
            }
        };
        mUserInfoTask.parallelExecute();
    }

    private void stopCloudTask() {
        if (mUserInfoTask != null) {
            mUserInfoTask.cancel(true);
            mUserInfoTask = null;
        }
    }

    /**
     * Ignores a null result. The server nickname fills the name only when none is stored, while
     * avatar url, counts and level are replaced every time before the header is redrawn.
     * mSongfavNum goes through parseInt, so "35" gives 35 and null, blank or "abc" give 0.
     */
    private void setUserInfo(User userInfo) {
        if (userInfo == null) {
            return;
        }

        String name = userInfo.mNickName;
        if (mAuthorizedUserName == null || mAuthorizedUserName.trim().length() == 0 ) {
            mAuthorizedUserName = name;
        }

        mHeadUrl = userInfo.mAvatarBig;

        mCloudMusicCount = parseInt(userInfo.mSongfavNum);
        mFavMusicCount =  userInfo.mSongCollectNum; 
        mLevel = userInfo.level;
        updateUserInfoView();
    }

    /**
     * Clears the login click listeners that showUnAuthorizedView installed. The cloud line stays
     * hidden until the first user info result sets mCloudCountInit, and its text uses the VIP or
     * normal format string depending on mLevel.
     */
    private void updateUserInfoView() {
        mUserName.setText(mAuthorizedUserName);
        mUserName.setClickable(true);
        mUserName.setOnClickListener(null);
        mUserHeadImg.setClickable(true);
        mUserHeadImg.setOnClickListener(null);

        if (!mCloudCountInit) {
            mCloudCountView.setVisibility(View.GONE);
        } else {
            mCloudCountView.setVisibility(View.VISIBLE);
        }
        if (mLevel == User.LEVEL_VIP) {
        	mUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.mymusic_vip, 0);
        	mCloudCountView.setText(String.format(ID2String(R.string.cloud_count_vip),
        			mCloudMusicCount));
        } else {
        	mUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	mCloudCountView.setText(String.format(ID2String(R.string.cloud_count_nor),
        			mCloudMusicCount));
        }

        displayUserHeadImage();
    }

    /**
     * 显示用户头像.
     */
    private void displayUserHeadImage() {
        // A null or blank url loads nothing and the current image stays. The target size is the
        // view's measured size, which is 0 before the first layout pass.
        if (mHeadUrl == null || mHeadUrl.trim().length() == 0) {
            return;
        }

        ImageParam param = new ImageParam(mHeadUrl, 0);
        param.setDefaultResDrawableId(R.drawable.bg_mymusic_face_default);
        param.setHeight(mUserHeadImg.getMeasuredHeight());
        param.setWidth(mUserHeadImg.getMeasuredWidth());
        mImageFetcher.loadImage(param, mUserHeadImg);
    }

    /**
     * 未授权时，显示未授权模块.
     */
    private void showUnAuthorizedView() {
        // Logged-out header: the name shows the login prompt, the avatar resets to the default,
        // the cloud count hides, and both name and avatar open the login view.
        mUserName.setText(ID2String(R.string.reg_login));
        mUserName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mCloudCountView.setVisibility(View.GONE);
        mUserHeadImg.setImageResource(R.drawable.bg_mymusic_face_default);
        mUserName.setClickable(true);
        mUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginBarClicked();
            }
        });
        mUserHeadImg.setClickable(true);
        mUserHeadImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginBarClicked();
            }
        });
    }

    /**
     * mContext must be the activity from onAttach for this cast to hold.
     */
    private void onLoginBarClicked() {
        LoginHelper.getInstance(mContext).showLoginView((Activity) mContext);
    }

    /*刷新本地数据
     * 分别刷新本地音乐 和下载
     **/
    public void refreshLocalCount() {
        // Reuses the cached counts once a count task has finished; otherwise, or after the
        // provider observer clears mLocalInit, starts a new count query.
        if (mLocalInit) {
            updateMusicCount();
        } else {
            startLocalTask(getActivity());
        }
    }

    /**
     * Any previous count task is stopped first; exceptions from execute are printed and the shown
     * counts stay as they were.
     */
    private void startLocalTask(Context context) {
        stopLocalTask();
        mMusicCountTask = new MusicCountTask(context, mCallback);
        try{
        	mMusicCountTask.execute();
        }catch (Throwable e) {
			e.printStackTrace();
		}    
    }

    private void stopLocalTask() {
        if (mMusicCountTask != null) {
            mMusicCountTask.stop();
            mMusicCountTask = null;
        }
    }

    /**
     * Marks the counts as cached. A missing key yields 0 through Bundle.getInt.
     */
    private void setMusicCountFromDB(Bundle extra) {
        mLocalInit = true;
        mLocalCount = extra.getInt("com.baidu.music.ui.home.EXTRA_LOCAL_MUSIC_COUNT");
        mDownloadCount = extra.getInt("com.baidu.music.ui.home.EXTRA_DOWNLOAD_MUSIC_COUNT");
        updateMusicCount();
    }

    /**
     * Skipped once the header views are gone. Each text is the number followed by the unit string,
     * e.g. 12 local songs give "12" plus song_unit.
     */
    private void updateMusicCount() {
    	//判空 从DB获取数据进行个数统计刷新
        if(null != mLocalCountView && null != mDownCountView){
        	mLocalCountView.setText(new StringBuilder(String.valueOf(
        			String.valueOf(mLocalCount))).append(ID2String(R.string.song_unit)).toString());
        	mDownCountView.setText(new StringBuilder(String.valueOf(
        			String.valueOf(mDownloadCount))).append(ID2String(R.string.song_unit)).toString());
        }
    }

    /**
     * notifyForDescendants is false, so only changes reported on exactly this URI reach the
     * observer.
     */
    private void registerProviderObserver() {
        getActivity()
                .getContentResolver()
                .registerContentObserver(TingMp3DB.MusicInfoColumns.getContentUri(), false,
                        mProviderStatusObserver);
    }

    private void unregisterProviderObserver() {
        getActivity().getContentResolver().unregisterContentObserver(mProviderStatusObserver);
    }



    /**
     * Loads all favorites lists through the controller and rebuilds mFavPlayListData from them.
     * With accountchange true the online favorites entry also fetches its songs, and mFavListner
     * then sets that entry's count and redraws; otherwise the redraw and the image task are posted
     * from here.
     */
    public void refreshFavoritesList(boolean accountchange) {
        mFavController.getAllFavoritesList(new FavoriteController.OnGetFavoritesListsListener() {
            @Override
            public void onGetFavoritesLists(ArrayList<FavoritesList> list) {
                if (!mInited) {
                    return;
                }
                // 创建歌单列表
                ArrayList<FavoritesList> templist = new ArrayList<FavoritesList>();
                boolean cloudFetched = false;
                for (int i = 0; i < list.size(); i++) {
                    FavoritesList item = list.get(i);
                    if (item.listid == -1) { // 假如是在线收藏，那么显示云同步的歌曲数量
                        // The local online-favorite count only decides whether the server count is
                        // added: with a local count of 0 and mFavMusicCount 35, an entry reporting
                        // 0 songs shows 35; with any nonzero local count the entry keeps its own
                        // songCount.
                        int count = FavoriteController.getOnlineFavoriteSongCout(getActivity());
                        if(count == 0 && mFavMusicCount != 0)
                        item.songCount += mFavMusicCount;
                        
                        if (accountchange){ //登录信息改变，获取云端同步的收藏歌曲
                            mFavController.getFavoritesSongs(item.type, item.listid, mFavListner);
                            cloudFetched = true;
                        }
                    }
                    // Each entry is flagged as caching when the caching controller has a running
                    // job for its id, and as new when the adapter has recorded its id through
                    // refreshTabFavNewTips.
                    item.caching = mOfflineCachingCtrl.isRuningList(item.listid);
                    if(mFavAdapter.isNewSongList(item.listid)){
                        item.newList = true;
                    }else{
                        item.newList = false;
                    }
                    templist.add(item);
                }

                // collectSongListIds reads the old list before it is cleared, so list_ids keeps
                // the ids from before this refresh. The lock keeps FavLocalPlaylistImageTask from
                // iterating while the entries are swapped.
                synchronized (mFavPlayListData) {
                	collectSongListIds();
                    mFavPlayListData.clear();
                    mFavPlayListData.addAll(templist);
                }
 
                // When the account changed and cloud songs are fetched, no redraw is posted here.
                // The redraw comes from mFavListner after the cloud songs arrive or fail.
                if(!accountchange || !cloudFetched) // 歌单数据库信息改变，更新界面
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                        startFavListImageTask(mContext);
                    }
                });
            }
        });
    }

    /**
     * One observer on five favorites URIs; the single unregisterContentObserver call in
     * unregisterFavListObserver detaches it from all of them.
     */
    private void registerFavListObserver() {
        getActivity()
                .getContentResolver()
                .registerContentObserver(FavoritesDB.FavoritesMusicColumns.getContentUri(), false,
                        mFavListObserver);

        getActivity()
                .getContentResolver()
                .registerContentObserver(FavoritesDB.FavoritesOnlineListTable.getContentUri(), false,
                        mFavListObserver);
        getActivity()
                .getContentResolver()
                .registerContentObserver(FavoritesDB.FavoritesLocalListTable.getContentUri(), false,
                        mFavListObserver);
        getActivity()
                .getContentResolver()
                .registerContentObserver(FavoritesDB.FavoritesOnlineListSongsTable.getContentUri(), false,
                        mFavListObserver);
        getActivity()
                .getContentResolver()
                .registerContentObserver(FavoritesDB.FavoritesLocalListSongsTable.getContentUri(), false,
                        mFavListObserver);

    }

    private void unregisterFavListObserver() {
        getActivity().getContentResolver().unregisterContentObserver(mFavListObserver);
    }

    /**
     * Cancels any running image task before starting a new one.
     */
    private void startFavListImageTask(Context context) {
        stopFavListImageTask();
        mFavListImageTask = new FavLocalPlaylistImageTask(context);
        mFavListImageTask.execute();
    }

    private void stopFavListImageTask() {
        if (mFavListImageTask != null) {
            mFavListImageTask.cancel(true);
            mFavListImageTask = null;
        }
    }

    /**
     * initLoader is used once from onCreate; later refreshes use restartLoader, which discards the
     * current load and queries again.
     */
    private void getMyCreatePlaylist() {
        getLoaderManager().initLoader(HOME_LOCAL_LIST_LOADER_ID, null, this);
    }

    public void refreshMyCreatePlaylist() {
        getLoaderManager().restartLoader(HOME_LOCAL_LIST_LOADER_ID, null, this);
    }

    public void closeMyCreatePlaylistLoader() {
        getLoaderManager().destroyLoader(HOME_LOCAL_LIST_LOADER_ID);
    }

    /**
     * Null projection, selection and sort order request every column and row of the playlist table
     * in the provider's default order.
     */
    private CursorLoader newCusrsorLoader() {
        Uri uri = TingMp3DB.PlaylistColumns.getContentUri();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, projection, selection,
                selectionArgs, sortOrder);
        return cursorLoader;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return newCusrsorLoader();
    }

    /**
     * Every new cursor rebuilds the created list; onLoaderReset passes null, which empties it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
        makeMyCreatePlaylist(newCursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        makeMyCreatePlaylist(null);
    }
    
    /**
     * Rebuilds the created list on the UI thread. Items take id and name from the cursor, the
     * image string cached in imageMap or a fixed fallback string, and the count cached in
     * songCountMap or 0. A count task then refreshes all counts, so a playlist first seen here
     * shows 0 until that task finishes.
     */
    private void makeMyCreatePlaylist(final Cursor cursor) {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dropped before init, leaving the previous rows in place.
				if (!mInited) {
                    return;
                }
		    	synchronized (mCreatePlayListData) {
		    		mCreatePlayListData.clear();
		    		if (null != cursor) {
		    			while (cursor.moveToNext()) {
		    				FavoritesList item = new FavoritesList();
		    				item.listid = MusicHomeController.getPlayListId(cursor);
		    				item.title = MusicHomeController.getPlayListName(cursor);
		    				item.type = 101;

		    				LocalCountImg lci =  imageMap.get(item.listid);
		    				LocalCountImg lcc = songCountMap.get(item.listid);

		    				if(null != lci && null != lci.url) {
		    					item.imageuri = Uri.parse(lci.url);
		    				}else{
		    					item.imageuri = Uri.parse("baidu");
		    				}

		    				if(null != lcc) {
		    					item.songCount = lcc.count;
		    				}else{
		    					item.songCount = 0;
		    				}
		    				mCreatePlayListData.add(item);
		    			}
		    		}
		    	}
		    	
		    	notifyDataSetChanged();
		    	// No count task is started for an empty list.
		    	if(mCreatePlayListData.size() != 0) {
		    		startLocalPlayListCountTask(mContext);
		    	}
			}
		});
    }

    /**
     * Watches the playlist table; mLocalPlayListObserver restarts the loader on each change.
     */
    private void registerDataSetObserver() {
        getActivity()
                .getContentResolver()
                .registerContentObserver(TingMp3DB.PlaylistColumns.getContentUri(), false,
                        mLocalPlayListObserver);
    }

    private void unregisterDataSetObserver() {
        getActivity().getContentResolver().unregisterContentObserver(mLocalPlayListObserver);
    }

    /**
     * Only one count task is kept; a running one is cancelled before the new one starts.
     */
    private void startLocalPlayListCountTask(Context context) {
        stopLocalPlayListCountTask();
        mLocalPlayListCountTask = new LocalPlaylistCountTask(context);
        mLocalPlayListCountTask.execute();
    }

    private void stopLocalPlayListCountTask() {
        if (mLocalPlayListCountTask != null) {
            mLocalPlayListCountTask.cancel(true);
            mLocalPlayListCountTask = null;
        }
    }

    /**
     * Held so stopLocalPlayListCountTask can cancel the running count.
     */
    private LocalPlaylistCountTask mLocalPlayListCountTask;


    /**
     * Returns the music id of the first track in the playlist, or -1 when the cursor is null or
     * empty or the query throws; the cursor is closed in every case. lpc must already have been
     * set by a task constructor.
     */
    private long getLocalListMusicIdOfFirstSong(int listid){
        final String[] cursorCols = new String[] {
                "music_id"
        };
        Cursor cursor = null;
        try{
            cursor = lpc.getPlaylistTracksCursor(null, cursorCols, listid);
            if (null != cursor && cursor.moveToNext()) {
                int colidx = cursor.getColumnIndexOrThrow("music_id");
                return cursor.getLong(colidx);
            }else{
                return -1;
            }
        }catch(Exception e){
            LogUtil.e(TAG, "getLocalListMusicIdOfFirstSong error",e);
        }finally{
            if (null != cursor) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Uses mContext from onAttach; called from onCreate and undone in onDestroyView.
     */
    private void registerOffcacheListener(){
        OfflineCachingController.getInstance(mContext).setSongListOfflineProgressListeners(mCachingListener);
    }

    private void unregisterOffcacheListener(){
        OfflineCachingController.getInstance(mContext).removeSongListOfflineProgressListener(mCachingListener);
    }
    //LayoutInflater 的处理 在 inflater 的时候分别取得的create Fav 用于如下显示
    private void buildCreateListManagerView() {
        // Both title bars use the same layout and differ only in background and title text.
        mCreateManager = mInflater.inflate(R.layout.ui_main_my_music_manager_header, null);
        mCreateManager.setBackgroundResource(R.drawable.bg_subhead);
        mCreateEdit = (Button) mCreateManager.findViewById(R.id.mm_item_manager);
        mCreateTitle = (TextView) mCreateManager.findViewById(R.id.mm_item_head);

        mCreateTitle.setText(ID2String(R.string.my_create_list));
        mCreateEdit.setOnClickListener(new View.OnClickListener() {       
            @Override
            public void onClick(View v) {
                onCreateEdit();
            }
        });
    }

    /**
     * The button text holds the edit state: while it equals the manage string a click enters edit
     * mode and relabels it with the done string, otherwise it leaves edit mode.
     * notifyDataSetChanged then resets the button at once if the created list is empty.
     */
    public void onCreateEdit() {
        String text = mCreateEdit.getText().toString();
        if(text.equals(ID2String(R.string.my_fav_manager))) {
            mCreateEdit.setText(ID2String(R.string.my_fav_allready));
            mLocAdapter.setCreateListEdit(true);
            mCreateEdit.setTextColor(0xFFFFFFFF);
            mCreateEdit.setBackgroundResource(R.drawable.bt_mymusic_finish);
        }else{
            mCreateEdit.setText(ID2String(R.string.my_fav_manager));
            mLocAdapter.setCreateListEdit(false);
            mCreateEdit.setTextColor(0xFF667780);
            mCreateEdit.setBackgroundResource(R.drawable.bg_btn);
        }
        notifyDataSetChanged();
    }

    private void buildFavListManagerView() {
        mFavManager = mInflater.inflate(R.layout.ui_main_my_music_manager_header, null);
        mFavManager.setBackgroundResource(R.drawable.bg_list_top);
        mFavEdit = (Button) mFavManager.findViewById(R.id.mm_item_manager);
        mFavTitle = (TextView) mFavManager.findViewById(R.id.mm_item_head);

        mFavTitle.setText(ID2String(R.string.my_fav_list));
        mFavEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFavEdit();
            }
        });
    }

    /**
     * Entering favorites edit mode on a mobile network with wifi-only on asks first through a
     * dialog; confirming runs _doFavEdit and cancelling leaves the state as it was. Leaving edit
     * mode goes straight to _doFavEdit with no dialog.
     */
    public void onFavEdit() {

        String text = mFavEdit.getText().toString();
        if(text.equals(ID2String(R.string.my_fav_manager))){
        	//3G网络状态 选择“仅使用WiFi”的提示
        	PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        	if(NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())
        			&&pc.getOnlyUseWifi()){
            	UIMain uiMain = UIMain.getUIMain();
            	// The dialog is kept in a field so the button listeners can dismiss it.
            	dialog =DialogUtils.getMessageDialog(uiMain, "注意", "你已经开启示了仅wlan联网 是否继续管理歌单", new View.OnClickListener()
                {
    				@Override
    				public void onClick(View v) {	
    					dialog.dismiss();
    					_doFavEdit();
    				}
    			}, new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});	
            	dialog.show();
            	return;
        	}
        }
    	
    	_doFavEdit();

    }
    
    /**
     * Same text-driven toggle as onCreateEdit, applied to the favorites adapter and button.
     */
    private void _doFavEdit(){
    	String text = mFavEdit.getText().toString();
        if(text.equals(ID2String(R.string.my_fav_manager))){
            mFavEdit.setText(ID2String(R.string.my_fav_allready));
            mFavAdapter.setFavListEdit(true);
            mFavEdit.setTextColor(0xFFFFFFFF);
            mFavEdit.setBackgroundResource(R.drawable.bt_mymusic_finish);
        }else{
            mFavEdit.setText(ID2String(R.string.my_fav_manager));
            mFavAdapter.setFavListEdit(false);
            mFavEdit.setTextColor(0xFF667780);
            mFavEdit.setBackgroundResource(R.drawable.bg_btn);
        }
        notifyDataSetChanged();
    }

    //  取字符串，做一下封装，解耦合
    private String ID2String(int res_id) {
        return mContext.getString(res_id);
    }

    /**
     * Returns 0 for null, blank or non-numeric input, e.g. "12" gives 12 but " 12" gives 0,
     * because the trimmed text is used only for the blank check.
     */
    private static final int parseInt(String str) {
        int value = 0;
        if (str == null || str.trim().length() == 0) {
            return value;
        }

        try {
            value = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }

        return value;
    }

    //下面为异步加载数据类，例如加载图片

    // 加载歌单图片
    public final class LocalPlaylistImageTask extends
            AsyncTask<Void, Void, Integer> {

        private Context mContext;

        /**
         * The constructor replaces the outer lpc and lc that getLocalListMusicIdOfFirstSong and
         * doInBackground use.
         */
        public LocalPlaylistImageTask(Context context) {
            mContext = context;
            lpc = new LocalPlaylistController(mContext);
            lc = new LocalController(mContext);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The whole loop, including each database query, runs while holding the list's lock,
            // so UI code that synchronizes on mCreatePlayListData waits until it finishes.
            synchronized (mCreatePlayListData) {
                for(int i = 0; i < mCreatePlayListData.size(); i++) {
                    FavoritesList item = mCreatePlayListData.get(i);
                    LocalCountImg item_c = new LocalCountImg();
                    if(item == null || item.songCount == 0){
                        item_c.url = "baidu";
                        imageMap.put(item.listid, item_c);
                        continue;
                    }
                    // A negative id means no first track could be read, and that playlist gets no
                    // new imageMap entry from this pass.
                    long musicid = getLocalListMusicIdOfFirstSong(item.listid);
                    if(musicid >= 0 ) {
                        BaiduMp3MusicFile bmpf = lc.getBaiduMp3FileByMusicInfoId(musicid);
                        if(null != bmpf) {
                            // The image string joins artist, album, track and music id with
                            // semicolons, e.g. artist A, album B, track C and id 7 give "A;B;C;7";
                            // a null name appears as the text null.
                            String path =new StringBuilder(
                            		String.valueOf(bmpf.mArtistName))
                            		.append(";")
                            		.append(bmpf.mAlbumName)
                            		.append(";").append(bmpf.mTrackName)
                            		.append(";")
                                    .append(String.valueOf(musicid)).toString();
                            item_c.url = path;
                            imageMap.put(item.listid, item_c);
                        }
                    }  
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Items with no imageMap entry keep their current image uri.
					for(int i = 0; i < mCreatePlayListData.size(); i++) {
						FavoritesList item = mCreatePlayListData.get(i);

						LocalCountImg lci =  imageMap.get(item.listid);

						if(null != lci && null !=  lci.url) {
							item.imageuri = Uri.parse(lci.url);
						}
					}
		        	notifyDataSetChanged();					
				}
			});   
        }
    }

    // 加载歌单统计信息
    public final class LocalPlaylistCountTask extends
            AsyncTask<Void, Void, Integer> {

        private Context mContext;

        /**
         * Like the image task, the constructor replaces the outer lpc and lc.
         */
        public LocalPlaylistCountTask(Context context) {
            mContext = context;
            lpc = new LocalPlaylistController(mContext);
            lc = new LocalController(mContext);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Counts are read under the list's lock, one query per playlist, and stored by id in
            // songCountMap so makeMyCreatePlaylist can reuse them after the next reload.
            synchronized (mCreatePlayListData) {
                for(int i = 0; i < mCreatePlayListData.size(); i++) {
                    FavoritesList item = mCreatePlayListData.get(i);
                    LocalCountImg item_c = new LocalCountImg();
                    item_c.count = LocalPlaylistController.getSongNumOfPlaylist(mContext, item.listid);
                    songCountMap.put(item.listid, item_c);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Copies each cached count into its item and redraws; items with no entry for
					// their id keep their count.
					synchronized (mCreatePlayListData) {
		                for(int i = 0; i < mCreatePlayListData.size(); i++) {
		                    FavoritesList item = mCreatePlayListData.get(i);
		                    LocalCountImg lci = songCountMap.get(item.listid);
		                    if(null != lci ) {
		                        item.songCount = lci.count;
		                    }
		                }
		            }
		        	notifyDataSetChanged();	
				}
			});   
            
        }
    }

    /**
     * Fills missing image urls for favorites entries of type 3 from the favorites controller, then
     * redraws.
     */
    public final class FavLocalPlaylistImageTask extends
            AsyncTask<Void, Void, Integer> {


        public FavLocalPlaylistImageTask(Context context) {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            synchronized (mFavPlayListData) {
		    	// Without a network nothing is fetched, but onPostExecute still runs and redraws.
		    	if(!NetworkHelpers.isNetworkAvailable(mContext)){
		    		return 0; // 不能联网的话，不要浪费时间了!
		    	}
		    	
		        for(int i = 0; i < mFavPlayListData.size(); i++) {
		            FavoritesList item = mFavPlayListData.get(i);		
		            // Entries that already have an ImageUrl are skipped, and an empty result
		            // leaves the field null so a later run asks again.
		            if(item.type == 3 && item.ImageUrl == null) {//本地
		                String url = mFavController.getLocalFavListImageUrl(item.listid);
		                if(!TextUtils.isEmpty(url)) {
		                    item.ImageUrl = url;
		                }
		            }
		        }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	notifyDataSetChanged();
                }
            });
        }
    }

    /* 
     *  用来接受下载完成通知做界面更新
     * **/
    @Override
    public void onStatusUpdate(BaiduMp3MusicFile downloadFile,int status) {
        // Only STATUS_ADD_TO_DOWNLOAD marks a new download. Other statuses are ignored.
        if(status == DownloadController2.STATUS_ADD_TO_DOWNLOAD) {
             // The flag and badge are set on the UI thread because the header view is touched.
             runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     is_newDownload = true;
                     updateNewTips();
                 }
             });
        }
    }

    /**
     * Shows the new icon to the right of the download title with 5 px spacing; does nothing once
     * the header is gone.
     */
    private void updateNewTips() {
        if(mDownLoadView != null) {
        	// 图标与文字的间距像素
            mDownLoadView.setCompoundDrawablePadding(5);
            mDownLoadView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_new, 0);
        }
    }

	/**
	 * Unlike onStatusUpdate, any batch status raises the new badge.
	 */
	@Override
	public void onStatusBatchUpdate(int status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				is_newDownload = true;
				updateNewTips();
			}
		});
	}
	
	// 收藏tab-new标记传递
	public void refreshTabFavNewTips(int listid) {
        // Forwards the id to the favorites adapter, whose isNewSongList answer sets newList on the
        // next favorites refresh.
        if(mFavAdapter != null) {
            mFavAdapter.addNewList(listid);
        }
	}
	
	/**
	 * Rebuilds list_ids from the current favorites entries; refreshFavoritesList calls it just
	 * before replacing them.
	 */
	private void collectSongListIds(){
		list_ids.clear();
		for(int i = 0; i < mFavPlayListData.size(); i++) {
	        FavoritesList item = mFavPlayListData.get(i);
	        int id = item.listid;
			list_ids.put(id,id);
		}
	}
	
	/**
	 * True when the id was in the previous favorites snapshot, and also whenever the snapshot is
	 * empty, so before the first refresh any id counts as existing.
	 */
	private boolean isSongListExist(int listid){
        if(list_ids.size() == 0 || list_ids.get(listid) != null) {
            return true;
		}
		return false;
	}

	/**
	 * Two null lists are the same, one null list is not, and lists of different size are not;
	 * otherwise each id in mDataOrg must appear somewhere in mDataNew. Order is ignored and
	 * duplicates are not counted, so ids [1, 1] against [1, 2] compare as the same.
	 */
	private boolean isSameFavList( ArrayList<FavoritesList> mDataOrg,ArrayList<FavoritesList> mDataNew ){
	    boolean isSame = false;
	    if( ( mDataOrg == null && mDataNew == null) ) {
	    	isSame = true;
	    } else if( mDataOrg == null || mDataNew == null) {
	    	isSame = false;
	    } else if(mDataOrg.size() != mDataNew.size()) {
	    	isSame = false;
	    } else {
	    	isSame = true;
	        int size = mDataOrg.size();
	        for(int i = 0; i < size; i++) {
	            FavoritesList newListItem = mDataOrg.get(i);
	            boolean havMatch = false;
	            for(FavoritesList oldListItem : mDataNew) {
	            	if(newListItem.listid == oldListItem.listid ) {
	            		havMatch = true;
	            		break;
	            	}
	            }
	            if(isSame && !havMatch) {
	                isSame = false;
	            }
	        }
	    }
		return isSame;
	}
	
    // 通知消息接收，音乐歌单数量变化
    public class BroadcastRec extends BroadcastReceiver {
        /**
         * The count action only recounts songs for the rows already shown, while the add action
         * reloads the playlist cursor, whose rebuild then starts a recount as well.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(INTENAL_ACTION_1)) {
                startLocalPlayListCountTask(mContext);
            }

            if (action.equals(INTENAL_ACTION_ADD_TO_LOCALLIST)) {
                refreshMyCreatePlaylist();
            }
        }
    }
    
    /**
     * Registered in onCreate and unregistered in onDestroyView.
     */
    private void RegisterPlayListBroadCastReceiver() {
        IntentFilter filter = new IntentFilter(INTENAL_ACTION_1);
        filter.addAction(INTENAL_ACTION_ADD_TO_LOCALLIST);
        getActivity().registerReceiver(mBroadcast, filter);
    }

    private void unRegisterPlayListBroadCastReceiver() {
        getActivity().unregisterReceiver(mBroadcast);
    }
	
	/**
	 * One receiver instance per view, shared by the register and unregister calls.
	 */
	public BroadcastRec mBroadcast = new BroadcastRec();
		
	   /**
	    * Posts to the activity's UI thread and drops the action when there is no activity;
	    * Throwables thrown while posting or while running are printed, not propagated.
	    */
	   private void runOnUiThread(final Runnable action) {
	        if (getActivity() != null) {
	            try {
	                getActivity().runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        try {
	                            action.run();
	                        } catch (Throwable e) {
	                            e.printStackTrace();
	                        }
	                    }
	                });
	            } catch (Throwable e) {
	                e.printStackTrace();
	            }
	        }
	    }
	   
		/**
		 * Only while the first-run flag is set, the guide is scheduled 500 ms later on
		 * mUserGuideHandler.
		 */
		public void showWifiNewGuide(){
			boolean isFirst = PreferencesController.getPreferences(mContext)
					.getFirstWifiOnlySetting();
			if (isFirst) {
				Message msg = mUserGuideHandler.obtainMessage(MSG_SHOW_USE_GUIDE);
				mUserGuideHandler.sendMessageDelayed(msg, 500);
			}
			
		}
		
	    /**
	     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
	     * creates the view. After the popup is shown on the wifi control the first-run flag is
	     * cleared, so the guide appears once; if showing throws, the flag stays set and the guide
	     * is tried again on the next resume.
	     */
	    private Handler mUserGuideHandler = new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case MSG_SHOW_USE_GUIDE:
			           	try {	
			        		popupTipController = new PopupTipController(mContext,null,
			        				R.layout.popup_tip_wifi_guide);
			        		popupTipController.showPopup(mWifiSetting);
			        		PreferencesController.getPreferences(mContext).setFirstWifiOnly(false);
			        	}catch (Exception e) {
			        		e.printStackTrace();
			        	}		
			       	break;
	            }
	        };
	    };
}
