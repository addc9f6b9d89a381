/*
 * Shows a banner carousel of focus items in a ViewPager that turns to the next page every five
 * seconds and opens a different screen for each item type when a page is tapped. loadFocusList
 * asks OnlineHomeDataController for up to five items, with this view as listener.
 * onGetHomeHeadList passes a usable result to updateWorkspace, which builds one page per non-null
 * item, replaces the adapter's pages and restarts the timer. Page positions index mHeadList on
 * click, and mTotal bounds the wraparound. release stops the timer for good and cancels loading.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.config.State;
import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.BubbleTextView;
import com.baidu.music.common.widget.CellLayout;
import com.baidu.music.common.widget.DocIndicator;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.ViewPagerSupportNestLayout;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.model.FocusItem;
import com.baidu.music.logic.model.FocusList;
import com.baidu.music.logic.model.HomeDescriptionItem;
import com.baidu.music.logic.online.OnlineHomeDataController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.PlaylistDetailFragment;
import com.baidu.music.ui.setting.WebViewActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FocusImageView extends RelativeLayout implements OnlineHomeDataController.HomedataListener{

	private static final String TAG = "FoucsImageView"; 
	private Context mContext = null;
	
	private LayoutInflater mInflater = null;
	private DocIndicator  mDocIndicator ;
	private ViewPagerSupportNestLayout mViewPagerSupportNestLayout;
	/**
	 * Non-null focus items in page order; a page's adapter position indexes this list when it is
	 * tapped.
	 */
	private ArrayList<FocusItem> mHeadList;  
    /**
     * Cap on both the number of pages built and the number of items requested.
     */
    public static final int TOTAL_HEAD_IMAGES_SHOW_COUNT = 5; 
    
    private Job mGetHeadTask;
    private boolean mIsFocusListLoaded = false;
    private long mFocusImageRequestTime = -1;
    /**
     * 7200000 ms is two hours; needLoadFocusList compares the time since the last successful load
     * against it.
     */
    private static final long FOCUS_LIST_EXPIRE_TIME = 7200000;
    
    private ViewPager mWorkspace;
    ImageFetcher mImageFetcher;
    FoucsPagerAdapter mPagerAdapter;
    /**
     * Page count used for wraparound. It is 5 from initWorkspace until a list arrives, then the
     * smaller of the list size and 5.
     */
    public int mTotal = 0;
    public final static int MSG__FCOUSE_IMAGE_SCROLL = 1;
    public final static int FOCUS_IMAGE_TYPE_ARTIST = 1;
    public final static int FOCUS_IMAGE_TYPE_ALBUM = 2;
    public final static int FOCUS_IMAGE_TYPE_TOPIC = 3;
    public final static int FOCUS_IMAGE_TYPE_WEBVIEW = 6;
    /**
     * Set by release; once true, refreshFoucsImage no longer queues scroll messages.
     */
    private boolean mIsReleased = false;
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG__FCOUSE_IMAGE_SCROLL:
				// advance to the next page, wrapping around, and schedule the next scroll
				int current=mWorkspace.getCurrentItem();
				current++;
				// With mTotal 5 and page 4 showing, 5 % 5 gives 0, so the carousel returns to the
				// first page.
				int next = current % mTotal;
				mWorkspace.setCurrentItem(next, true);
				refreshFoucsImage();
				break;
			default:
				break;
			}
		}
	};
	
	public FocusImageView(Context context) {
		super(context);
		mContext = context;
		newImageFetcher();
		initView();
	}
	
	/**
	 * Called from the constructor before initView, so the fetcher is ready when pages are built;
	 * being protected, a subclass can override it.
	 */
	protected void newImageFetcher(){
		mImageFetcher = ImageFetcher.getInstance(UIMain.getUIMain());
	}
	
	public void initView(){
		mInflater = LayoutInflater.from(mContext);
		View v = mInflater.inflate(R.layout.ui_recommend_album, this,true);
		mDocIndicator = (DocIndicator) v.findViewById(R.id.indicator);
		mViewPagerSupportNestLayout = (ViewPagerSupportNestLayout) v.findViewById(R.id.viewpager_layout);
		
        mWorkspace = (ViewPager) v.findViewById(R.id.workspace);
        mWorkspace.setOnPageChangeListener(mWorkspaceListener);
        mViewPagerSupportNestLayout.setChildViewpager(mWorkspace);
        
        mDocIndicator = (DocIndicator) v.findViewById(R.id.indicator);
        
        mPagerAdapter = new FoucsPagerAdapter();
        mWorkspace.setAdapter(mPagerAdapter);
        mWorkspace.setOffscreenPageLimit(1);
        initWorkspace();
	}
	
	/**
	 * Starting does not move the page at once: the first advance comes five seconds later.
	 */
	public void startScroll(){
		refreshFoucsImage();
	}
	
	/**
	 * Removing pending messages before sending keeps at most one scroll queued, so repeated calls
	 * just restart the five-second wait.
	 */
	public void refreshFoucsImage(){
		if(!mIsReleased){
			mHandler.removeMessages(MSG__FCOUSE_IMAGE_SCROLL);
			Message msg=mHandler.obtainMessage(MSG__FCOUSE_IMAGE_SCROLL);
			mHandler.sendMessageDelayed(msg,5000L);
		}
	}

	/**
	 * Sets a provisional total of five while the indicator stays hidden; updateWorkspace later
	 * sets the real count and shows it.
	 */
	private void initWorkspace() {
        int total=TOTAL_HEAD_IMAGES_SHOW_COUNT;
        mDocIndicator.setTotal(total);
        mDocIndicator.setVisibility(View.GONE);
        mTotal = total;
    }
	
	public void stopScroll(){
		// A null token removes every pending message and callback of this handler.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	public void release(){
		// The flag is set first so that refreshFoucsImage calls made afterwards, such as from a
		// later updateWorkspace, cannot queue a new scroll.
		mIsReleased = true;
		stopScroll();
		stopRefreshOnlineHomeHeadTask();
	}
	
	private void updateWorkspace(ArrayList<FocusItem> list, boolean needRemove) {
        if (mHeadList != null) {
            mHeadList.clear();
        } else {
            mHeadList = new ArrayList<FocusItem>();
        }

        LogUtil.d(TAG, "updateWorkspace ,needRemove " + needRemove);
        if (list != null) {
        	// size is the smaller of the list size and 5: eight items give 5 pages, three items
        	// give 3.
        	int size = TOTAL_HEAD_IMAGES_SHOW_COUNT;
        	if(list.size()<TOTAL_HEAD_IMAGES_SHOW_COUNT){
        		size = list.size();
        	}
            mDocIndicator.setTotal(size);
            mTotal = size;
            mDocIndicator.setVisibility(View.VISIBLE);
            // Icons are requested at this view's current size, which is 0 before layout.
            int w=getWidth();
            int h=getHeight();
            List<View> pagerViewList = new ArrayList<View>();
            for (int i = 0; i < size; i++) {
            	CellLayout cellLayout=(CellLayout) mInflater.inflate(R.layout.ui_application_card, null);
            	BubbleTextView btv=(BubbleTextView)cellLayout.findViewById(R.id.bubble);
            	FocusItem item = list.get(i);
            	// A null item gets no page and is not added to mHeadList, which keeps page
            	// positions and list indexes aligned.
            	if(item!=null){
            		btv.setIconUrl(item.mImageUrl,w, h,mImageFetcher);
                	btv.setTag(item);
                	pagerViewList.add(cellLayout);
                	mHeadList.add(item);
            	}
            }
            // Because getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds every
            // page from the new list; the scroll timer is then restarted.
            mPagerAdapter.setListViews(pagerViewList);
            mPagerAdapter.notifyDataSetChanged();
            refreshFoucsImage();
        }else{
        	LogUtil.d(TAG, "updateWorkspace list is null ");
        }
    }

	@Override
	public void onGetHomeHeadList(FocusList result) {
        // Only an available result marks the list as loaded and stamps the time. An empty item
        // list still counts as loaded but keeps the old pages.
        if (BaseObject.isAvailable(result)) {
            mIsFocusListLoaded = true;
            mFocusImageRequestTime = System.currentTimeMillis();
            FocusList focusListData = result;
            ArrayList<FocusItem> HeadList = (ArrayList<FocusItem>) focusListData.getItems();
            if (HeadList != null && HeadList.size() > 0) {
            	updateWorkspace(HeadList, true);
            }
        }
	}
	
	public void loadFocusList(){
		// Any earlier request job is cancelled before a new one starts, and the new job is kept so
		// release can cancel it.
		if (mGetHeadTask != null) {
            mGetHeadTask.cancel();
        }
        mGetHeadTask = OnlineHomeDataController.getHeadFocusImages(TOTAL_HEAD_IMAGES_SHOW_COUNT, this);
	}
	
	public void stopRefreshOnlineHomeHeadTask(){
		if (mGetHeadTask != null) {
            mGetHeadTask.cancel();
            mGetHeadTask = null;
        }
	}

	@Override
	public void onGetHomeDespList(List<HomeDescriptionItem> list) {
		
	}
	
	/**
	 * True when nothing has loaded yet, a new push message is flagged, or more than two hours have
	 * passed since the last load; for example, a load 7200001 ms ago gives true. It also clears
	 * the global push flag, so only the first caller after a push sees it.
	 */
	public boolean needLoadFocusList() {
        boolean result = false;
        long time = System.currentTimeMillis();
        if (!mIsFocusListLoaded
                || State.HAS_NEW_PUSH_MESSAGE
                || (time - mFocusImageRequestTime > FOCUS_LIST_EXPIRE_TIME)) {
            result = true;
        }
        
        if (State.HAS_NEW_PUSH_MESSAGE){
            State.HAS_NEW_PUSH_MESSAGE = false;
        }
        return result;
    }
    
	/**
	 * Serves the pages built by updateWorkspace; setListViews swaps in a whole new list of page
	 * views.
	 */
	public class FoucsPagerAdapter extends PagerAdapter implements IconPagerAdapter {
		private List<View> mListViews = new ArrayList<View>();

		public List<View> getListViews() {
			return mListViews;
		}

		public void setListViews(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			container.addView(mListViews.get(position),0);
			mListViews.get(position).setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					LogUtil.d(TAG, "onClick");
					onFocusImageClicked(position);
				}
			});
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so identity comparison
			// matches them.
			return arg0 == arg1;
		}

		@Override
		public int getIconResId(int index) {
			return R.drawable.ic_default_dot;
		}

		// always recreate pages so a new list of views is shown after notifyDataSetChanged()
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	private ViewPager.OnPageChangeListener mWorkspaceListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// The indicator follows both swipes and the timer's setCurrentItem calls, since both
			// select a page.
			int current_page = position;
			mDocIndicator.setCurrent(current_page);
		}
	};
	
	private void onFocusImageClicked(final int index) {

        LogUtil.d("FoucsImageView", "@@@@@@@@onClick FocusItemData : " + index);

        // An index at or beyond the list size returns without action, as does a null item.
        if (mHeadList == null || mHeadList.size() < (index + 1)) {
            return;
        }

        FocusItem item = mHeadList.get(index);

        if (item == null) {
        	return ;
        }
        
        if (!NetworkHelpers.isNetworkAvailable(mContext)) {
        	ToastUtils.showNetFailToast(mContext);
		}else{
			final PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
			// On mobile data with the wifi-only preference on, the dialog's continue button calls
			// this method again with the same index, so every check runs again.
			if(pc.getOnlyUseWifi()&&NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())){
				OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mContext);
				connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
					
					@Override
					public void onContinue() {
						onFocusImageClicked(index);
					}

					@Override
					public void onCancel() {
						
					}
				});
				connectInWifiDialog.show();
			}else{
		        LogUtil.d(TAG, "onClick FocusItemData : " + item.toString());
		
				LogController.createInstance(mContext).pvListClicked(
						"a" + + 11);
				BaiduMp3MusicFile model = new BaiduMp3MusicFile();
		        model.mFrom = "focus";
				
		        // Item types 1, 2, 3, 6 and 7 open artist, album, topic, web page and playlist
		        // screens; any other type does nothing after the click is logged.
		        switch (item.mType) {
		        case FOCUS_IMAGE_TYPE_ARTIST:
		
		            model.mDataType = -1;
		            // mCode is the artist id here: it is appended as tinguid and, when present,
		            // parsed into mId_1.
		            model.mOnlineUrl = WebConfig.getGetArtistAlbumUrl()+"&tinguid="+item.mCode;
		            model.mTrackName = item.mImageDescription;
		            long id=-1l;
		            if(item.mCode!=null){
		            	id=Long.parseLong(item.mCode);
		            }
		            model.mId_1 = id;
					UIController.onHotArtistItem(
							model,
							UIMain.getUIMain(),"focus");
		
					break;
		
				case FOCUS_IMAGE_TYPE_ALBUM:
		
					model.mDataType = 0;
		            model.mOnlineUrl = WebConfig.getGetAlbumUrl()+"&album_id="+item.mCode;
		            model.mTrackName = item.mImageDescription;
					model.mAlbumImage = item.mImageUrl;
					UIController.onAlbumsItem(
							model,
							UIMain.getUIMain(),"focus");
		
					break;
		
				case FOCUS_IMAGE_TYPE_TOPIC:
		
		            model.mOnlineUrl = WebConfig.getGetTopicUrl()+"&code="+item.mCode;
		            model.mTrackName = item.mImageDescription;
					model.mDataType = 1;
					model.mSingerImage = item.mImageUrl;
					// A topic with no code but a link uses the trimmed link plus "&format=xml" as
					// its URL instead of the code-based one.
					if(TextUtils.isEmpty(item.mCode)&&!TextUtils.isEmpty(item.mLink)){
						model.mOnlineUrl = item.mLink.trim()+"&format=xml";
					}
		
					LogUtil.d("FoucsImageView",
							"FOCUS_IMAGE_TYPE_TOPIC  model : " + model.toString());
		
					UIController.onDiyAlbumsItem(
							model,
							UIMain.getUIMain(),"focus");
		
					break;
					
				case FOCUS_IMAGE_TYPE_WEBVIEW:
		            // Here mCode holds a whole page address. from=android and the login token from
		            // LoginHelper are appended as its query before it opens in WebViewActivity.
		            model.mOnlineUrl = item.mCode+"?from=android&bduss="+LoginHelper.getInstance(mContext).getBduss();
		            Intent i = new Intent(mContext,WebViewActivity.class);
		            i.putExtra("url", model.mOnlineUrl);
					mContext.startActivity(i);
					break;
				case 7:
					// playlist
					int list_id = -1;
					// If mCode is missing or not a number, list_id stays -1 and is still passed to
					// the playlist screen, together with a string made of a fixed prefix and that
					// id.
					if(item.mCode!=null){
						try{
							list_id=Integer.parseInt(item.mCode);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					Fragment f=PlaylistDetailFragment.newInstance(list_id,"","歌单-"+list_id);
					UIMain.getUIMain().onShow(f, true, null);
					break;
				default:
					break;
					
				}
			}
		}
	}
}
