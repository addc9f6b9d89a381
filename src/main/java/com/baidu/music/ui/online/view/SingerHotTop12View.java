/*
 * Shows a horizontally paged strip of hot artists. Each page is a GridView filled with a fixed
 * number of Artist entries taken in order from mDatas, and a PageIndicator tracks the current
 * page. onFinishInflate wires up the ViewPager, its pager adapter and the indicator, and sizes the
 * container from the screen width, so the view must be inflated before updateWorkspace runs.
 * setDatas and setImageFetcher must also come first, since updateWorkspace reads both when it
 * builds pages. Each updateWorkspace call rebuilds every page view from scratch and hands the new
 * list to the pager adapter.
 */
package com.baidu.music.ui.online.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.config.Constants;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.widget.PageIndicator;
import com.baidu.music.common.widget.ViewPagerSupportNestLayout;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.ui.online.adapter.OnlineSingerListAdapter;
import com.baidu.music.ui.online.adapter.OnlineSingerTop12PagerAdapter;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 热门歌手
 */
@SuppressLint("NewApi")
public class SingerHotTop12View extends LinearLayout {
	private static final String TAG = "SingerHotTop12View";
	
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	
	private ViewPagerSupportNestLayout mViewPagerSupportNestLayout;
	private ViewPager mWorkspace; // 存放viewPager容器
	private PageIndicator mDocIndicator; // 指示器
	private OnlineSingerTop12PagerAdapter mPagerAdapter; // 热门歌手分页适配器

	/**
	 * 热门歌手列表，每页存放3个歌手信息,总共12个
	 */
	private List<Artist> mDatas = new ArrayList<Artist>();
	/**
	 * Row height shared by the container and by each page's grid; initParam sets it from the
	 * screen width.
	 */
	private int picItemHeight = 0; // 图片的高度
	private float density;  //显示尺寸和像素的比例
	
	//图片下载组件
	private ImageFetcher mImageFetcher;

	public SingerHotTop12View(Context context) {
		super(context);
		this.mContext = context;
	}

	public SingerHotTop12View(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public SingerHotTop12View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}
	
	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.mImageFetcher = imageFetcher;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	
	/***
	 * 获取热门歌手列表，12个
	 * 
	 * @return List<Artist> 返回热门歌手列表
	 */
	public List<Artist> getDatas() {
		return mDatas;
	}

	/**
	 * 设置歌手列表
	 * @param mDatas 热门歌手列表
	 */
	public void setDatas(List<Artist> mDatas) {
		this.mDatas = mDatas;
	}
	
	/***
	 * 获取布局的高度
	 * @return int 返回高度
	 */
	public int getLayoutParamHeight() {
		// Recomputes picItemHeight and density first, so the result is current even if this is
		// called before initView. Example: a screen 1080 px wide at density 3 gives 328 + 21 * 3 =
		// 391.
		initParam();
		
		//高度：  图片高度+图片顶部空白+图片的底部空白
		return (int)(picItemHeight + (6f + 15f) * density);
	}

	/***
	 * 初始化UI
	 */
	public void initView() {
		 mInflater = LayoutInflater.from(mContext);
		
		// 布局监听嵌套分页控件
		this.mViewPagerSupportNestLayout = (ViewPagerSupportNestLayout)this.findViewById(R.id.viewpager_layout);
		
		this.mWorkspace = (ViewPager)this.findViewById(R.id.workspace);
		this.mWorkspace.setOnPageChangeListener(mWorkspaceListener);
		
		//设置嵌套的子ViewPager
		mViewPagerSupportNestLayout.setChildViewpager(this.mWorkspace);
		
		// 分页指示器
		this.mDocIndicator = (PageIndicator)this.findViewById(R.id.indicator);
		
		// Page 适配器
		mPagerAdapter = new OnlineSingerTop12PagerAdapter();
		
		//设置缓存页面四个
		mWorkspace.setOffscreenPageLimit(4);
		
		//设置适配器
		mWorkspace.setAdapter(mPagerAdapter);

		// 这里防止图片高度为0，重新计算一下图片高度
		initParam();

		//动态更改布局的高度
		ViewGroup.LayoutParams param = mViewPagerSupportNestLayout.getLayoutParams();
		// The container height is one grid row plus the container's own vertical padding; it does
		// not use the fixed 21 dp margins of getLayoutParamHeight.
		param.height = picItemHeight + mViewPagerSupportNestLayout.getPaddingTop() + mViewPagerSupportNestLayout.getPaddingBottom();
		mViewPagerSupportNestLayout.setLayoutParams(param);
	}
	
	/**
	 * 初始化参数并设置
	 */
	private void initParam() {
		//获取分辨率
		DisplayMetrics  mDisplayMetrics = new DisplayMetrics();
		mDisplayMetrics = getResources().getDisplayMetrics();
		
		//密度比例：显示尺寸和像素密度的比例  设备的显示尺寸/定义的px尺寸=显示尺寸和像素密度的比例
		density = mDisplayMetrics.density;
		
		//分辨的宽度
		float mWidth = mDisplayMetrics.widthPixels;
		// Three pictures share the width left after 32 dp of margins. Example: 1080 px at density
		// 3 gives (1080 - 96) / 3 = 328 px.
		picItemHeight = (int) ((mWidth - (32f * density))/3f);
		LogUtil.d(TAG, "initParam, pic height=" + picItemHeight);
	}

	/***
	 * 动态刷新
	 */
	public void updateWorkspace() {
		updateWorkspace(true);
	}

	/***
	 * 动态刷新
	 */
	public void updateWorkspace(boolean isShowPic) {
		List<View> pagerViewList = new ArrayList<View>();

		// With no data, no artist pages are built, and the pager gets either a single placeholder
		// image or, when isShowPic is false, an empty page list.
		if (mDatas != null && mDatas.size() != 0) {
			// 只需要12个数据
			for (int i = 0; i < Constants.ONLINE_SINGER.HOT_PAGE_NUM; i++) {
				// 热门歌手分页布局
				ViewGroup pager = (ViewGroup)mInflater.inflate(R.layout.online_singer_index_hot_top12_page, null);

				/*****************start, 初始化listview **********************/
				// 歌手列表控件
				GridView gridView = (GridView)pager.findViewById(R.id.singer_grid_list);
				// Gives a grid that has no layout params a params object, so the height assignment
				// below has something to write to.
				if (gridView.getLayoutParams() == null) {
					gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				gridView.getLayoutParams().height = picItemHeight;
				// Re-applying the same params object makes the grid take the new height.
				gridView.setLayoutParams(gridView.getLayoutParams());

				// 初始化适配器
				OnlineSingerListAdapter mAdapter = new OnlineSingerListAdapter(mContext, R.layout.online_singer_index_hot_top12_item);
				// 设置图片下载组件
				mAdapter.setImageFetcher(this.mImageFetcher);
				
				//创建数据列表
				List<Artist> artistTop3 = new ArrayList<Artist>(3);
				//一页需要总共显示三个，所以每页循环三个歌手
				for (int j = 0; j < Constants.ONLINE_SINGER.HOT_PAGE_SIZE; j++) {
					//创建歌手实体bean
					Artist artist = null;
					//拿到位置
					int currPos = Constants.ONLINE_SINGER.HOT_PAGE_SIZE * i + j;
		
					// Positions past the end of the list are skipped, as are null entries, so a
					// page can show fewer artists.
					if (currPos < mDatas.size()) {
						// The index runs across pages: with a page size of 3, page 2 slot 1 reads
						// mDatas index 7.
						artist = mDatas.get(currPos);
					}
					if(artist != null) {
						artistTop3.add(artist);		
					}					
				}
				
				//加载数据
				mAdapter.setListItems(artistTop3);
				//设置适配器
				gridView.setAdapter(mAdapter);
				
				/*****************end, 初始化listview **********************/
			
				pagerViewList.add(pager);
			}
		} else {
			if (isShowPic) {
				// 热门歌手默认图片
				ImageView mImgView = new ImageView(mContext);
				mImgView.setImageResource(R.drawable.default_ticker);
				// The padding scales with density, which initParam set during initView.
				int padding = (int) (8f * density);
				mImgView.setPadding(padding, 0, padding, 0);
				mImgView.setScaleType(ImageView.ScaleType.FIT_XY);
				//增加默认图片页
				pagerViewList.add(mImgView);
			}
		}

		// Clears any background resource on the pager now that the page content is set.
		mWorkspace.setBackgroundResource(0);

		mPagerAdapter.setListViews(pagerViewList);
		mPagerAdapter.notifyDataSetChanged();
		// The indicator count follows the built list: the page count when there is data, 1 for the
		// placeholder, 0 otherwise. Selection resets to the first page.
		mDocIndicator.setCount(pagerViewList.size());
		mDocIndicator.setVisibility(View.VISIBLE);
		mDocIndicator.onItemSelect(0);
	}

	/***
	 * 新的分页监听器
	 */
	private ViewPager.OnPageChangeListener mWorkspaceListener = new ViewPager.OnPageChangeListener() {
		// 页面滚动状态改变
		public void onPageScrollStateChanged(final int arg0) {

		}

		//正在滚动...
		public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
			LogUtil.d(TAG, "mWorkspaceListener, onPageScrolled");
			// The indicator follows the position reported during scrolling, so it updates while
			// dragging; onPageSelected only logs.
			mDocIndicator.onItemSelect(arg0);
		}

		// 新的页面被选中
		public void onPageSelected(final int current_page) {
			LogUtil.d(TAG, "mWorkspaceListener, onPageSelected");	
		}
	};
}
