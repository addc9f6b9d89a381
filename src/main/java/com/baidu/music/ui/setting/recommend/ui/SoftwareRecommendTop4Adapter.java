/*
 * Adapter for the short top recommendation list. Each row shows only a title and an icon, and a
 * click anywhere on the row opens the controller's download dialog for that item. Any click made
 * on a mobile network first shows a long toast hint. If the only-use-Wi-Fi preference is also on,
 * OnlyConnectInWifiDialog follows, and the download dialog opens only after the user continues.
 * setActivity must be called before clicks, since the Wi-Fi dialog is built from mActivity.
 */
package com.baidu.music.ui.setting.recommend.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.setting.recommend.SoftwareRecommendController;
import com.baidu.music.ui.setting.recommend.vo.SoftwareRecommendItemVo;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

public class SoftwareRecommendTop4Adapter extends BaseAdapter{
	private Context mContext;
	
	private Activity mActivity;
	
	/**
	 * Holds only the row bound by the latest getView call and is overwritten on each call, as are
	 * the view fields below.
	 */
	private View newView;
	
	private ImageView mPic;
	private TextView mTitle;
	
	private List<SoftwareRecommendItemVo> mItems = new ArrayList<SoftwareRecommendItemVo>();
	
	private LayoutInflater factory;
	
	public SoftwareRecommendTop4Adapter(Context context){
		mContext = context;
		factory = LayoutInflater.from(context);
	}
	
	public void addItem(SoftwareRecommendItemVo it) {
		mItems.add(it);
	}
	
	/**
	 * Keeps the caller's list itself, without a copy; it must not be null, since getCount reads
	 * its size.
	 */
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
		// Recycled rows are fully rebound, and the row's click listener is replaced, so a recycled
		// row never acts for its previous item.
		if (convertView == null) {
			newView = factory.inflate(R.layout.layout_software_recommend_top4_row, null);
		} else {
			newView = convertView;
		}
		
		mTitle = (TextView) newView.findViewById(R.id.software_recommend_title);
		mTitle.setText(currItem.title);
    	
    	mPic = (ImageView) newView.findViewById(R.id.software_recommend_pic);
    	mPic.setImageBitmap(currItem.pic);
    	
    	// The whole row is the click target here, unlike the full list, which uses a button.
    	newView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // 如果是移动网络，弹出提示：
                if (NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                    // Shown on every mobile-network click whatever the preference below says; with
                    // the preference on, the Wi-Fi dialog then follows this toast.
                    ToastUtils.showLongToast(TingApplication.getAppContext(), R.string.play_online_show_network_hint);
                }
				PreferencesController pc = PreferencesController
						.getPreferences(TingApplication.getAppContext());
				// Both conditions must hold to divert through the Wi-Fi dialog; otherwise the
				// download dialog opens directly.
				if (pc.getOnlyUseWifi()) {
					if (NetworkHelpers
							.isUsingMobileNetwork(TingApplication.getAppContext())) {
						OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(
								mActivity);
						connectInWifiDialog
								.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

									@Override
									public void onContinue() {
										SoftwareRecommendController controller = new SoftwareRecommendController(mContext);
										controller.showDialog(currItem.title, currItem.version, currItem.link);
									}

									@Override
									public void onCancel() {
									}
								});
						connectInWifiDialog.show();
						// Returning here keeps the direct dialog from also opening; onContinue is
						// the only path to it.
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
