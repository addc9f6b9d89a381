/*
 * Hosts three tab pages (my music, local music and online music) in one fragment, running each
 * page view's lifecycle by hand and switching pages by toggling tab selection and container
 * visibility. newInstance seeds the starting tab from a stored preference. onViewCreated builds
 * all three pages into their containers and applies that tab, or the online tab when the push flag
 * is set. The click handlers switch tabs and write the choice back. mCurrentTab is the state they
 * all share. Download and favourite callbacks set bNewTips and draw a "new" badge on the my-music
 * tab while another tab is current.
 */
package com.baidu.music.ui.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.download.DownloadTask;
import com.baidu.music.logic.log.UserBehaviorLogHelper;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseFragment;
import com.baidu.music.ui.home.view.LocalMainView;
import com.baidu.music.ui.home.view.MyMusicView;
import com.baidu.music.ui.home.view.OnlineFrameView;
import com.ixderex.mp3.oemc.android.R;

public class MainFragment extends BaseFragment implements View.OnClickListener, DownloadTask.DownloadUserStatusListener {

    //选中项的索引
    public final int TAB_MYMUSIC = 0;
    public final int TAB_LOCALMUSIC = 1;
    public final int TAB_ONLINEMUSIC = 2;
    public Context mContext = null;
    /**
     * A constant true, so onViewCreated always runs its build block.
     */
    public static final boolean useView = true;
    /**
     * Set by the download and favourite callbacks and cleared when the user switches to my music;
     * onViewCreated re-applies the badge if it is still set when the view is rebuilt.
     */
    private boolean bNewTips = false;
	private TextView tabLocalMusic;
	private TextView tabMyMusic;
	private TextView tabOnlineMusic;
    private ImageView mNewTips;
    private View tabMyMusicLay;
    /**
     * newInstance overwrites this with the stored first-show page, so the local default only holds
     * for instances built without it.
     */
    private int mCurrentTab = TAB_LOCALMUSIC;
    private MyMusicView mMyMusicView;
    private LocalMainView mLocalMainView;
    private OnlineFrameView mOnlinFrameView;
    private ViewGroup mViewMyMusic;
    private ViewGroup mViewLocal;
    private ViewGroup mViewOnline;
    private boolean mInit = false;

    /**
     * Preference key that newInstance reads and the tab click handlers write.
     */
    public static final String TAB_SHOW_FIRST = "tab_show_first";

    /**
     * Overrides the stored page in onViewCreated without changing what is stored.
     */
    public boolean mPushFlag = false; // 为true时显示在线音乐页

    /**
     * The stored page read here is only applied in onViewCreated; a stored value other than 0 or 1
     * falls into the online branch there.
     */
    public static MainFragment newInstance(boolean flag) {
        MainFragment instance = new MainFragment();
        instance.mPushFlag = flag;

        // 从本地配置文件中读取app启动后第一次要显示的页面(本地/在线/我的)
        instance.mCurrentTab = PreferencesController.getInstance().getFirstShowPage(TAB_SHOW_FIRST);
        return instance;
    }

    public OnlineFrameView getonlineMusicFragment() {
        return mOnlinFrameView;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Kept for the DownloadController2 listener calls in onViewCreated and onDestroyView.
        mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout_ attributes are not
        // resolved against container.
        return inflater.inflate(R.layout.ui_main_fragment, null);
    }

	@Override
	public void onClick(View v) {
		// My music is clicked through its wrapper layout, tab_my_music_lay, while local and online
		// are clicked on their TextViews; the listeners set in onViewCreated match these ids.
		switch (v.getId()) {
		case R.id.tab_my_music_lay:
            onMyMusicClick();
            break;
        case R.id.tab_local_music:
            onLocalMusicClick();
            break;
        case R.id.tab_online_music:
            onOnlineMusicClick();
            break;
        }

        // Logs after every click, even on the tab already shown, using the index as it stands
        // after the switch.
        UserBehaviorLogHelper.onLocalMainTabViewStart(mCurrentTab);
	}

    @Override
    public void onResume() {
        super.onResume();
        // The page views are built in onViewCreated, which runs before onResume in the fragment
        // lifecycle, so they are set by now.
        mMyMusicView.onResume();
        mLocalMainView.onResume();
        UserBehaviorLogHelper.onLocalMainTabViewStart(mCurrentTab);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (useView) {
			tabMyMusic = (TextView) view.findViewById(R.id.tab_my_music);
			tabLocalMusic = (TextView) view.findViewById(R.id.tab_local_music);
			tabOnlineMusic = (TextView) view.findViewById(R.id.tab_online_music);
            mNewTips = (ImageView) view.findViewById(R.id.new_tips);
            tabMyMusicLay = view.findViewById(R.id.tab_my_music_lay);
            mViewMyMusic = (ViewGroup) view.findViewById(R.id.mymusic_container);
            mViewLocal = (ViewGroup) view.findViewById(R.id.local_container);
            mViewOnline = (ViewGroup) view.findViewById(R.id.online_container);

            tabMyMusicLay.setOnClickListener(this);
			tabLocalMusic.setOnClickListener(this);
            tabOnlineMusic.setOnClickListener(this);
            setFragmentCached();

            // The page objects are kept across view rebuilds; only a missing one is created, but
            // each still gets onAttach, onCreate and onCreateView again.
            if(null == mMyMusicView ){
                mMyMusicView = new MyMusicView(getActivity());
            }

            // Each page is driven in fragment order: setFragment, onAttach, onCreate,
            // onCreateView, then onViewCreated once all three are added.
            mMyMusicView.setFragment(this);
            mMyMusicView.setImageFetcher(mImageFetcher);
            mMyMusicView.onAttach(getActivity());
            mMyMusicView.onCreate(savedInstanceState);

            View myMusicContentView = mMyMusicView.onCreateView(getActivity().getLayoutInflater(), null,
                    savedInstanceState);

            mViewMyMusic.addView(myMusicContentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

            if(null == mLocalMainView ){
                mLocalMainView = new LocalMainView(getActivity());
            }

            mLocalMainView.setFragment(this);
            mLocalMainView.onAttach(getActivity());
            mLocalMainView.onCreate(savedInstanceState);

            View localContentView = mLocalMainView.onCreateView(getActivity().getLayoutInflater(), null,
                    savedInstanceState);

            mViewLocal.addView(localContentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

            if(null == mOnlinFrameView ){
                mOnlinFrameView = new OnlineFrameView(getActivity());
            }

            mOnlinFrameView.setFragment(this);
            mOnlinFrameView.onAttach(getActivity());
            mOnlinFrameView.onCreate(savedInstanceState);

            View onlineContentView = mOnlinFrameView.onCreateView(getActivity().getLayoutInflater(), null,
                    savedInstanceState);

            mViewOnline.addView(onlineContentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

            // onViewCreated runs for each page only after all three content views are in their
            // containers.
            mMyMusicView.onViewCreated(mViewMyMusic,savedInstanceState);
            mLocalMainView.onViewCreated(mViewLocal,savedInstanceState);
            mOnlinFrameView.onViewCreated(mViewOnline,savedInstanceState);

            if (mPushFlag) {
                mCurrentTab = TAB_ONLINEMUSIC;
            }
            // Stored 0 shows my music and stored 1 shows local; any other value, such as 2, shows
            // online and normalises mCurrentTab to 2.
            if (mCurrentTab == TAB_MYMUSIC) {
                mCurrentTab = TAB_MYMUSIC;
                tabMyMusicLay.setSelected(true);
                tabLocalMusic.setSelected(false);
                tabOnlineMusic.setSelected(false);
                mViewMyMusic.setVisibility(View.VISIBLE);
                mViewLocal.setVisibility(View.GONE);
                mViewOnline.setVisibility(View.GONE);
            } else if (mCurrentTab == TAB_LOCALMUSIC) {
                mCurrentTab = TAB_LOCALMUSIC;
                tabMyMusicLay.setSelected(false);
                tabLocalMusic.setSelected(true);
                tabOnlineMusic.setSelected(false);
                mViewLocal.setVisibility(View.VISIBLE);
                mViewMyMusic.setVisibility(View.GONE);
                mViewOnline.setVisibility(View.GONE);
            } else {
                mCurrentTab = TAB_ONLINEMUSIC;
                tabMyMusicLay.setSelected(false);
                tabLocalMusic.setSelected(false);
                tabOnlineMusic.setSelected(true);
                mViewOnline.setVisibility(View.VISIBLE);
                mViewLocal.setVisibility(View.GONE);
                mViewMyMusic.setVisibility(View.GONE);
            }
            // Registered here and removed in onDestroyView, so callbacks only arrive while this
            // view exists.
            DownloadController2.getInstance(mContext).addUserStatusListener(this);
            // Restores the badge if a callback set bNewTips before the view was rebuilt.
            if (bNewTips) {
                updateNewTips();
            }

		}
	}

    @Override
    public void onDestroyView() {
        removeFragmentFromStack();
        super.onDestroyView();
        // Unregisters after super.onDestroyView, then tears down the three page views.
        DownloadController2.getInstance(mContext).removeUserStatusListener(this);

        mMyMusicView.onDestroyView();
        mLocalMainView.onDestroyView();
        mOnlinFrameView.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Page teardown mirrors onDestroyView: views are released there, the pages themselves
        // here.
        mMyMusicView.onDestory();
        mLocalMainView.onDestory();
        mOnlinFrameView.onDestory();
    }

    public void onMyMusicClick() {
        // A click on the tab already shown does nothing, so bNewTips is not cleared in that case.
        if (mCurrentTab == TAB_MYMUSIC) {
        } else {
            bNewTips = false;
            // Resetting the compound drawables drops the icon_new badge that updateNewTips adds on
            // the right.
            tabMyMusic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bt_mymusic_navigation_localmusic, 0, 0);
            mCurrentTab = TAB_MYMUSIC;

            /**
             *  @desc: 保存当前显示的标签页到配置文件里，
             *  @see: MainFragment.newInstance(boolean flag)
             */
            PreferencesController.getInstance().setFirstShowPage(TAB_SHOW_FIRST, TAB_MYMUSIC);
            tabMyMusicLay.setSelected(true);
            tabLocalMusic.setSelected(false);
            tabOnlineMusic.setSelected(false);

            mViewMyMusic.setVisibility(View.VISIBLE);
            mViewLocal.setVisibility(View.GONE);
            mViewOnline.setVisibility(View.GONE);

            // Runs only when switching into my music, not on a repeated click.
            mMyMusicView.showWifiNewGuide();
        }
    }

    public void onLocalMusicClick() {

        // Besides the index, this also checks the container and the tab state, so it re-applies
        // local when mCurrentTab says local but the view shows otherwise.
        if(mCurrentTab != TAB_LOCALMUSIC || mViewLocal.getVisibility() != View.VISIBLE || !tabLocalMusic.isSelected()){
            mCurrentTab = TAB_LOCALMUSIC;
            tabMyMusicLay.setSelected(false);
            tabLocalMusic.setSelected(true);
            tabOnlineMusic.setSelected(false);
            mViewLocal.setVisibility(View.VISIBLE);
            mViewMyMusic.setVisibility(View.GONE);
            mViewOnline.setVisibility(View.GONE);
            PreferencesController.getInstance().setFirstShowPage(TAB_SHOW_FIRST, TAB_LOCALMUSIC);
        }

    }

    public void onOnlineMusicClick() {
        // Unlike onLocalMusicClick, only the index is checked before switching.
        if (mCurrentTab != TAB_ONLINEMUSIC) {
            mCurrentTab = TAB_ONLINEMUSIC;

            /**
             *  @desc: 在线音乐页不记录，配置文件里保存为本地音乐页
             *  @see: MainFragment.newInstance(boolean flag)
             */
            PreferencesController.getInstance().setFirstShowPage(TAB_SHOW_FIRST, TAB_LOCALMUSIC);
            tabMyMusicLay.setSelected(false);
            tabLocalMusic.setSelected(false);
            tabOnlineMusic.setSelected(true);

            mViewOnline.setVisibility(View.VISIBLE);
            mViewMyMusic.setVisibility(View.GONE);
            mViewLocal.setVisibility(View.GONE);
        }
    }

    /**
     * 设置TAB的状态改变 0-我的音乐 1-本地音乐 2-在线音乐
     */
    private void setStateChange(int ntab, int otab1, int otab2) {
        View[] tvs_tab = { tabMyMusicLay, tabLocalMusic, tabOnlineMusic };

        View[] v_content = {mViewMyMusic, mViewLocal, mViewOnline };

        int[] res_id_press = { R.drawable.bt_mymusic_navigation_mymusic_press, R.drawable.bt_mymusic_navigation_localmusic_press, R.drawable.bt_mymusic_navigation_onlinemusic_press };
        int[] res_id = { R.drawable.bt_mymusic_navigation_mymusic_nor, R.drawable.bt_mymusic_navigation_localmusic_nor, R.drawable.bt_mymusic_navigation_onlinemusic_nor };

        tvs_tab[ntab].setSelected(true);
        tvs_tab[otab1].setSelected(false);
        tvs_tab[otab2].setSelected(false);

        v_content[ntab].setVisibility(View.VISIBLE);
        v_content[otab1].setVisibility(View.GONE);
        v_content[otab2].setVisibility(View.GONE);
    }

    public void removeFragmentFromStack() {
    }

	@Override
	public void onStatusUpdate(BaiduMp3MusicFile file, int status) {
		// Only STATUS_ADD_TO_DOWNLOAD raises the badge; every other value is ignored.
		Activity activity = getActivity();
		if (status == DownloadController2.STATUS_ADD_TO_DOWNLOAD && activity != null) {
			// The badge change is posted to the UI thread; the null check above skips it once the
			// fragment is detached.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					bNewTips = true;
					updateNewTips();
				}
			});
		}
	}

	private void updateNewTips() {
		// The badge is drawn only while another tab is current; on my music bNewTips stays set but
		// nothing is drawn.
		if (mCurrentTab != TAB_MYMUSIC) {
			if (tabMyMusic != null) {
			    // Adds a 5-pixel gap and puts icon_new on the right of the tab's top icon.
			    tabMyMusic.setCompoundDrawablePadding(5);
			    tabMyMusic.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bt_mymusic_navigation_localmusic, R.drawable.icon_new, 0);
			}
		}
	}

    public void refreshTabFavNewTips(final int type) {

        // Forwards type to the my-music page when it exists, then raises the badge, all on the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (null != mMyMusicView ) {
                    mMyMusicView.refreshTabFavNewTips(type);
                }
                bNewTips = true;
                updateNewTips();

            }
        });
    }

    @Override
    public void onStatusBatchUpdate(int status) {
        // Detached means no update; the status value is not examined, so any batch update raises
        // the badge.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	bNewTips = true;
            	updateNewTips();
            }
        });
    }
}
