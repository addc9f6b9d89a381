/*
 * Shows one artist tile on the recommendation screen, with picture and name, and opens the
 * artist's page on tap. It is built only through the constructor taking a float, which inflates
 * the layout and fills the image fields inherited from RecmdBaseView. Clicks read the inherited
 * mData, so nothing happens until data with a key is present.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.OnlineRecmdDaily;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class ArtistView extends RecmdBaseView {
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private TextView mTitle = null;
	
	public ArtistView(Context context,float length_p) {
		super(context);
		mContext = context;
		initView(length_p);
	}
	public void initView(float length_p){
		mInflater = LayoutInflater.from(mContext);
		View v = mInflater.inflate(R.layout.recmd_artist_view, this,true);
		mBackground = (ImageView) v.findViewById(R.id.artist_img);
		mClickImage = (ImageView) v.findViewById(R.id.img_album_item_bg);
		mTagImage = (ImageView) v.findViewById(R.id.tag_img);
		mTitle = (TextView)v.findViewById(R.id.artist_name);
		
		mClickImage.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				onItemClick();
			}
		});
	}
	
	public void onItemClick(){
		// No data or no key means there is no target, so the tap is ignored.
		if(mData==null||mData.key==null){
        	return ;
        }
		
        if (!NetworkHelpers.isNetworkAvailable(mContext)) {
        	ToastUtils.showNetFailToast(mContext);
		}else{
			final PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
			// When wifi-only is set and the device is on mobile data, a dialog asks first; its
			// continue button re-enters onItemClick, so all checks run again.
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
		        model.mFrom = "recommend";
		        model.mDataType = -1;
		        // For key "88" the URL is the artist album base URL plus "&tinguid=88", and mId_1
		        // becomes 88 parsed as a long.
		        model.mOnlineUrl = WebConfig.getGetArtistAlbumUrl()+"&tinguid="+mData.key;
		        model.mTrackName = mData.title;
		        long id=-1l;
		        if(mData.key!=null){
		        	id=Long.parseLong(mData.key);
		        }
		        model.mId_1 = id;
				UIController.onHotArtistItem(model, UIMain.getUIMain(),"recommend");
			}
		}
	}
	
	@Override
	public void updateView(OnlineRecmdDaily data,boolean recmd_big) {
		super.updateView(data, recmd_big);
		if(recmd_big){
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		}else{
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
		}
		mTitle.setText(data.author);
		mTagImage.setVisibility(View.GONE);
	}
}
