/*
 * List adapter for the full recommendation screen. Each row shows an item's title, description and
 * icon bitmap, and the row's button opens the controller's dialog with that item's title, version
 * and link. When the only-use-Wi-Fi preference is on and the device is on a mobile network, the
 * button first shows OnlyConnectInWifiDialog, and the download dialog opens only if the user
 * continues. setActivity must be called before any row is clicked, because that dialog is built
 * from mActivity.
 */
package com.baidu.music.ui.setting.recommend.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.setting.recommend.SoftwareRecommendController;
import com.baidu.music.ui.setting.recommend.vo.SoftwareRecommendItemVo;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 软件推荐列表显示适配器
 */
public class SoftwareRecommendAdapter extends BaseAdapter{

	private Context mContext;
	
	private Activity mActivity;
	
	/**
	 * This field and the view fields below hold only the row bound by the latest getView call;
	 * each call overwrites them.
	 */
	private View newView;
	
	private ImageView mPic;
	private TextView mTitle;
	private TextView mDesc;
	private Button mDownloadImageButton;
	
	/**
	 * Starts empty. setListItems swaps in the caller's list itself, without a copy, so a later
	 * addItem adds to the caller's list. getCount reads its size, so the list must not be null.
	 */
	private List<SoftwareRecommendItemVo> mItems = new ArrayList<SoftwareRecommendItemVo>();

	private LayoutInflater factory;
	
	public SoftwareRecommendAdapter(Context context){
		mContext = context;
		factory = LayoutInflater.from(context);
	}
	
	public void addItem(SoftwareRecommendItemVo it) {
		mItems.add(it);
	}
	
	public void setListItems(List<SoftwareRecommendItemVo> lit) {
		mItems = lit;
	}
	
	public void setActivity(Activity activity){
		mActivity = activity;
	}
	
	public int getCount() {
		return mItems.size();
	}
	
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * These two methods report no row as selectable; clicks are handled by the row's button.
	 */
	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}
	
	/**
	 * The id is simply the position.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		final SoftwareRecommendItemVo currItem = mItems.get(position);
		LogUtil.d("SoftwareRecommendAdapter", "position="+position+", item="+currItem+", convertView="+convertView);
		// A recycled row is reused, but every field is rebound and a new click listener replaces
		// the old one, so a recycled row never acts for its previous item.
		if (convertView == null) {
			newView = factory.inflate(R.layout.layout_software_recommend_row, null);
		} else {
			newView = convertView;
		}
		
		mTitle = (TextView) newView.findViewById(R.id.software_recommend_title);
		mTitle.setText(currItem.title);
    	
		mDesc = (TextView) newView.findViewById(R.id.software_recommend_desc);
		mDesc.setText(currItem.desc);
    	
    	mPic = (ImageView) newView.findViewById(R.id.software_recommend_pic);
    	mPic.setImageBitmap(currItem.pic);
    	
    	mDownloadImageButton = (Button)newView.findViewById(R.id.software_recommend_down);
    	// The listener captures the final currItem, so a click always acts on the item bound when
    	// this listener was set.
    	mDownloadImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PreferencesController pc = PreferencesController
						.getPreferences(TingApplication.getAppContext());
				// The Wi-Fi dialog is used only when the preference is on and the device is on a
				// mobile network; every other case falls through to the direct dialog below.
				if (pc.getOnlyUseWifi()) {
					if (NetworkHelpers
							.isUsingMobileNetwork(TingApplication.getAppContext())) {
						OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(
								mActivity);
						connectInWifiDialog
								.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

									@Override
									public void onContinue() {
										// A fresh controller is created per click, built with the
										// adapter's context.
										SoftwareRecommendController controller = new SoftwareRecommendController(mContext);
										controller.showDialog(currItem.title, currItem.version, currItem.link);
									}

									@Override
									public void onCancel() {
									}
								});
						connectInWifiDialog.show();
						// Returning here keeps the direct dialog below from also opening; the
						// download dialog then appears only through onContinue.
						return;
					}
				}
				SoftwareRecommendController controller = new SoftwareRecommendController(mContext);
				controller.showDialog(currItem.title, currItem.version, currItem.link);
			}
		});
    	
		return newView;
	}

}
