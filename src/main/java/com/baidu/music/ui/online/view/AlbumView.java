/*
 * Shows one album tile on the recommendation screen (cover, title, artist and an optional tag
 * badge) and opens that album's page when the overlay image is tapped. Each constructor stores the
 * context and inflates the layout into this view, which fills the image fields inherited from
 * RecmdBaseView. Either updateView overload fills the texts and sets mAlbumID. onItemClick later
 * reads that id and the title text back, so a tile that has not been bound yet ignores taps.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.security.MD5Util;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.image.ImageFileNameGenerator;
import com.baidu.music.logic.model.Album;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.OnlineRecmdDaily;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class AlbumView extends RecmdBaseView {	
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private TextView mTitle = null;
	private TextView mArtist = null;
	/**
	 * Album id from the last bound data; while it is null, onItemClick returns without doing
	 * anything.
	 */
	private String mAlbumID = null;
	private String mAlbumDesp = "";
	
	public AlbumView(Context context) {
		super(context);
		mContext = context;
		initView();
	}
	public AlbumView(Context context,float length_p) {
		super(context);
		mContext = context;
		initView();
	}
	
	public AlbumView(Context context,AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		initView();
	}

	public AlbumView(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		mContext = context;
		initView();
	}

	/**
	 * Inflating with attachToRoot true adds the layout to this view, so lookups on v find its
	 * children. mContext must already be set, which is why every constructor assigns it first.
	 */
	public void initView(){
		mInflater = LayoutInflater.from(mContext);
		View v = mInflater.inflate(R.layout.recmd_alubm_view, this,true);
		mBackground = (ImageView) v.findViewById(R.id.album_img);
		mClickImage = (ImageView) v.findViewById(R.id.img_album_item_bg);
		mTagImage = (ImageView) v.findViewById(R.id.tag_img);
		mTitle = (TextView)v.findViewById(R.id.album_title);
		mArtist = (TextView)v.findViewById(R.id.album_artist);
		
		mClickImage.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				onItemClick();
			}
		});
	}
	
	public void onItemClick(){
		if(mAlbumID==null){
        	return ;
        }
        if (!NetworkHelpers.isNetworkAvailable(mContext)) {
        	ToastUtils.showNetFailToast(mContext);
		}else{
			final PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
			// With no network only a failure toast appears. When the user allows only wifi and the
			// device is on mobile data, a dialog asks first; continuing calls onItemClick again
			// from the top, so every check runs once more.
			if(pc.getOnlyUseWifi()&&NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())){
				OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mContext);
				connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
					
					@Override
					public void onContinue() {
						onItemClick();
					}

					@Override
					public void onCancel() {
						
					}
				});
				connectInWifiDialog.show();
			}else{
		        BaiduMp3MusicFile model = new BaiduMp3MusicFile();
		        model.mFrom = "";
		        model.mDataType = 0;
		        // For id "123" the URL is the album base URL followed by "&album_id=123". The
		        // title is read back from the text view, so it is whatever the last updateView
		        // call displayed.
		        model.mOnlineUrl = WebConfig.getGetAlbumUrl()+"&album_id="+mAlbumID;
		        model.mTrackName = mTitle.getText().toString();
		        model.mAlbumImage = mPicUrl;
				UIController.onAlbumsItem(model, UIMain.getUIMain(),"recommend");
			}
		}
	}	
	
	@Override
	public void updateView(OnlineRecmdDaily data,boolean recmd_big) {
		super.updateView(data, recmd_big);
		mAlbumID = data.key;
		if(recmd_big){
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			mArtist.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
			
		}else{
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
			mArtist.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
		}
		mTitle.setText(data.title);
		mArtist.setText(data.author);
		// status is a bit set; the first matching flag picks the tag image
		if(data.status==0){
			mTagImage.setVisibility(View.GONE);
		}else if((data.status & 4)==4){
			mTagImage.setVisibility(View.VISIBLE);
			mTagImage.setImageResource(R.drawable.ic_mark_first);
		}else if((data.status & 8)==8){
			mTagImage.setVisibility(View.VISIBLE);
			mTagImage.setImageResource(R.drawable.ic_mark_exclusive);
		}else if((data.status & 0x10)==0x10){
			mTagImage.setVisibility(View.VISIBLE);
			mTagImage.setImageResource(R.drawable.ic_mark_global);
		}else if((data.status & 0x20)==0x20){
			mTagImage.setVisibility(View.VISIBLE);
			mTagImage.setImageResource(R.drawable.ic_mark_prevue);
		}else{
			mTagImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Binding from an Album always uses the small 12/10 dip sizes and hides the badge. mPicUrl is
	 * assigned before update_images so the refresh sees the new cover URL.
	 */
	public void updateView(Album data){
		mPicUrl = data.mPicBig;
		mAlbumID = data.mId;
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
		mArtist.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
		mTitle.setText(data.mTitle);
		mArtist.setText(data.mArtist);
		update_images();
		mTagImage.setVisibility(View.GONE);
	}

	@Override
	protected void LoadImage(String url) {
		// A null URL leaves the image untouched. The cache file name comes from the MD5 of the
		// URL, and the requested size is the background's measured size, which is 0 before the
		// first layout pass.
		if(url!=null){
			
			ImageParam param=new ImageParam(url, ImageFileNameGenerator.getOnlineImageName(MD5Util.encode(url)),2);
			param.setDefaultResDrawableId(R.drawable.default_recommend);
			param.setWidth(mBackground.getMeasuredWidth());
			param.setHeight(mBackground.getMeasuredHeight());
			param.setCacheMemable(false);
			mImageFetcher.loadImage(param, mBackground);
		}
	}
}
