/*
 * Screen that shows the full software recommendation list. On creation it sets up the title bar
 * and a loading dialog, then asks the loader for the stored list and, when the network is
 * available, for the fresh list as well. Both results pass through printRecommendToUi, which
 * dismisses the dialog and installs a new adapter for any non-empty list. The mNetworkListShown
 * flag is set only by a non-empty network result, and it stops a later database result from
 * replacing that list.
 */
package com.baidu.music.ui.setting.recommend.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.music.ui.setting.recommend.SoftwareRecommendListener;
import com.baidu.music.ui.setting.recommend.SoftwareRecommendLoader;
import com.baidu.music.ui.setting.recommend.ui.SoftwareRecommendAdapter;
import com.baidu.music.ui.setting.recommend.vo.SoftwareRecommendItemVo;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

/**
 * 
 * 软件推荐界面
 */
public class SoftwareRecommendActivity extends BaseMusicActicity{
	public static final String TAG = SoftwareRecommendActivity.class.getSimpleName();	
	private TextView mTitleView;
    private ViewGroup mBackLayout;
    private ListView mSoftwareRecommendListView;
    private LoadingDialog mLoadingDialog;
    
    private ImageButton mDownloadImageButton;
    
    private Context mContext;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The activity itself serves as the context; the loader keeps only its application
		// context.
		mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_software_recommend_list); //设置Activity显示布局。
        showTitle();
        initView();
    }
	
	private void initView() {
		LogUtil.d(TAG, "initView");
		// The dialog is shown before either load starts; each result dismisses it, including empty
		// ones.
		showDialogLoading();
		SoftwareRecommendLoader loader = SoftwareRecommendLoader.getInstance();
		// The database load always starts. The network load follows only when online, so the list
		// can be filled twice. A database result that arrives after a network list has been shown
		// is ignored, since arrival order is not fixed.
		loader.loadFromDb(mDbRecommendListener, mContext, false);
		if (NetworkHelpers.isNetworkAvailable(mContext)) {
			loader.load(mSoftwareRecommendListener, mContext, false);
		}
        
	}
	
	/**
	 * Stays false when the network result is null or empty, so a database list that arrives
	 * afterwards can still fill the screen.
	 */
	private boolean mNetworkListShown = false;
	
	private SoftwareRecommendListener mDbRecommendListener = new SoftwareRecommendListener(){
		@Override
		public void onLoad(List<SoftwareRecommendItemVo> voList) {
			LogUtil.d(TAG, "mDbRecommendListener.onload, voList="+voList);
			// Only dismisses the dialog and leaves the network list in place.
			if (mNetworkListShown) {
				unshowDialogLoading();
				return;
			}
			printRecommendToUi(voList);
		}
	};
	
	private SoftwareRecommendListener mSoftwareRecommendListener = new SoftwareRecommendListener(){
		@Override
		public void onLoad(List<SoftwareRecommendItemVo> voList) {
			LogUtil.d(TAG, "mSoftwareRecommendListener.onload, voList="+voList);
			// An empty network result does not set the flag; if the database list was shown first,
			// it stays, because printRecommendToUi returns early on an empty list.
			if (voList != null && voList.size() > 0) {
				mNetworkListShown = true;
			}
			printRecommendToUi(voList);
		}
	};
	
	private void showTitle() {
		LogUtil.d(TAG, "showTitle");
    	mTitleView = (TextView)findViewById(R.id.title_bar_title);
    	mTitleView.setText(R.string.software_recommend_title);
        
        mBackLayout = (ViewGroup)findViewById(R.id.title_bar); //后退按钮响应区。
        // The whole title bar acts as the back control.
        mBackLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void printRecommendToUi(List<SoftwareRecommendItemVo> voList) {
		unshowDialogLoading();
		// A null or empty list leaves whatever list is already on screen untouched.
		if (voList == null || voList.size() == 0) {
			return;
		}
		LogUtil.d(TAG, "printRecommendToUi, softwareRecommend="+voList);
		SoftwareRecommendAdapter adapter = new SoftwareRecommendAdapter(mContext);
		adapter.setActivity(this);
		adapter.setListItems(voList);
		// The list view is looked up on the first non-empty result and cached after that; either
		// way, the new adapter replaces the old one in setAdapter below.
		if (mSoftwareRecommendListView != null) {
			adapter.notifyDataSetChanged();
		} else {
			mSoftwareRecommendListView = (ListView) findViewById(R.id.software_recommend_list);
		}
		mSoftwareRecommendListView.setAdapter((adapter));
	}
	
    private void showDialogLoading() {
	    // Created once and reused on later calls.
	    if (mLoadingDialog==null) {
	    	mLoadingDialog = new LoadingDialog(this, mContext.getString(R.string.data_loading_message));
	    }
	    mLoadingDialog.show();
    }
    
    private void unshowDialogLoading() {
    	if (mLoadingDialog != null) {
    		mLoadingDialog.dismiss();
    	}
    }
}
