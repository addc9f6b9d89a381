/*
 * Backs the downloading list screen. After inflation it looks up its list, empty-state and content
 * views, and wires the edit and start-all/pause-all buttons to itself. It switches between an
 * empty state and the content layout; the empty state shows either plain text or a message with a
 * tappable link back to online music. The control button reads the controller from
 * DownloadController2.getInstance, but resumes through the fragment's mDownloadController; on a
 * mobile network it asks through a dialog first. setFragment must be called before the link or the
 * control button is used. The nested DownloadAdapter feeds DownloadInfo rows into CellDownloading
 * cells.
 */
package com.baidu.music.ui.local;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.common.widget.cell.CellDownloading;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.download.DownloadInfo;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class DownloadingView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

    private static final String TAG = "DownloadingView";
	ListView listview;
	Button downloadcontrol;
	DownloadFragment mFragment;
	OnlyConnectInWifiDialog connectInWifiDialog;
	Button downloading_edit; // 编辑
	TextView mNoSdcardView; // sdcard unmount view;
	View mEmptyView;
	View mContent;

	public DownloadingView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Every id looked up here must exist in the inflated layout; if the edit or control button
	 * were absent, findViewById would return null and the setOnClickListener calls below would
	 * throw.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		listview = (ListView) findViewById(R.id.listview);
		mEmptyView = findViewById(R.id.empty_layout);

		mContent = findViewById(R.id.content);

		
		downloading_edit = (Button) findViewById(R.id.downloading_edit);

		mNoSdcardView = (TextView) findViewById(R.id.offline_sdcard_unmount);
		downloadcontrol = (Button) findViewById(R.id.downloadcontrol);
		downloading_edit.setOnClickListener(this);
		downloadcontrol.setOnClickListener(this);
	}
	
	public void setFragment(DownloadFragment fragment) {
		mFragment = fragment;
	}

	/**
	 * Sets the label from the current controller state: "全部暂停" while all tasks run, otherwise
	 * "全部开始". Call it after any pause or resume so the label matches the state.
	 */
	public void refreshControlBtn() {
		DownloadController2 mController = DownloadController2
				.getInstance(getContext());
		if (mController.isAllRunning()) {
			downloadcontrol.setText("全部暂停");
		} else {
			downloadcontrol.setText("全部开始");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Items are cast to DownloadInfo, so the adapter must be a DownloadAdapter; a click only
		// logs the item.
		DownloadInfo di = (DownloadInfo) ((Adapter) parent.getAdapter())
				.getItem(position);
		LogUtil.d(TAG, "onItem click >>" + di);
	}

	/**
	 * showEmptyView(false) does nothing; use showContent to leave the empty state.
	 */
	public void showEmptyView(boolean show) {
		if (show) {
			String mEmptyString = getContext().getString(R.string.download_list_none_message);
			String mTabOnline = getContext().getString(R.string.tab_online_music);
			SpannableStringBuilder ssb = new SpannableStringBuilder(mEmptyString);
			// The message must contain the online tab label, because the span covers exactly that
			// substring. For example, a label found at index 4 with length 4 gives the span [4,
			// 8).
			final int start = mEmptyString.indexOf(mTabOnline);
			final int end = start + mTabOnline.length();

			ssb.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					gotoOnlineMusic();
				}
				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setARGB(255, 39, 156, 233);
					ds.setFakeBoldText(true);
					ds.setUnderlineText(true);
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			showEmpty(ssb);
			// LinkMovementMethod is what routes taps to the ClickableSpan; without it the link
			// text would not respond.
			mNoSdcardView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	// 显示暂无歌单
	public void showEmpty(SpannableStringBuilder text) {
		mEmptyView.setVisibility(View.VISIBLE);
		// 下面view 隐藏
		mContent.setVisibility(View.GONE);

		mNoSdcardView.setText(text);
	}
	
	/**
	 * Assumes the fragment's activity is UIMain. It switches that activity to its home view, then
	 * backs out of the download screen.
	 */
	private void gotoOnlineMusic() {
		UIMain ui = (UIMain) mFragment.getActivity();
		ui.setCurrentHomeView();
		mFragment.getActivity().onBackPressed();
	}

	// sd卡不存在 show text
	public void showEmpty(String text) {
		mEmptyView.setVisibility(View.VISIBLE);
		// 显示unmount text
		mNoSdcardView.setText(text);
		mContent.setVisibility(View.GONE);
	}

	// 显示content layout
	public void showContent() {
		mEmptyView.setVisibility(View.GONE);
		mContent.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves long clicks unconsumed.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.downloading_edit:
			gotoEditPlayist();
			break;

		case R.id.downloadcontrol: {
			DownloadController2 mController = DownloadController2.getInstance(getContext());
			// If every task is running, pause them all. Otherwise resume, but only when a network
			// is available.
			if (mController.isAllRunning()) {
				mController.pauseAllTask();
			} else {
				if (NetworkHelpers.isNetworkAvailable(getContext())) {

					Context mContext = getContext();

					PreferencesController pc = PreferencesController
							.getPreferences(mContext);
					// On a mobile network the user must confirm first. The dialog text depends on
					// the only-use-wifi preference: the first dialog is replaced when that flag is
					// on.
					if (NetworkHelpers.isUsingMobileNetwork(mContext)) {
						connectInWifiDialog = new OnlyConnectInWifiDialog(
								mContext,
								mContext.getResources()
										.getString(R.string.wifi_mobile_download_desc_flag_off),
								mContext.getResources().getString(
										R.string.wifi_mobile_download_yes),
								null);
						if (pc.getOnlyUseWifi()) {
							connectInWifiDialog = new OnlyConnectInWifiDialog(
									mContext,
									mContext.getResources()
											.getString(R.string.wifi_mobile_download_desc_flag_on),
									mContext.getResources().getString(
											R.string.wifi_mobile_download_yes),
									null);
						}
						connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {

							@Override
							public void onContinue() {
								// The fragment may already have been dropped by relase by the time
								// the dialog answers, hence the null checks.
								if(mFragment!= null && mFragment.mDownloadController!= null){
									mFragment.mDownloadController.resumeAllTask();
								}
								refreshControlBtn();
							}

							@Override
							public void onCancel() {
								
								
							}
						});
						connectInWifiDialog.show();
						// Leaves the switch early, so the refresh and reload below are skipped;
						// onContinue refreshes the label itself once the user agrees.
						break;
					}else{
						// On a non-mobile connection, resume immediately without asking.
						mFragment.mDownloadController.resumeAllTask();
					}
				} else {
					Toast.makeText(getContext(),
							getContext().getString(R.string.online_network_connect_error), Toast.LENGTH_SHORT)
							.show();
				}
			}
			// Also reached after the no-network toast, so the label and list are refreshed even
			// when nothing changed.
			refreshControlBtn();
			mFragment.reloadData();
		}
			break;

		default:
			break;
		}
	}

	/**
	 * setActivity must be called before getView, because mContext comes from the fragment's
	 * activity. clear() drops the fragment, the context and every row.
	 */
	public static class DownloadAdapter extends BaseAdapter {
		ArrayList<DownloadInfo> data = new ArrayList<DownloadInfo>();
		Context mContext;
		DownloadFragment mFragment;

		public DownloadFragment getDwonloadFragment() {
			return mFragment;
		}

		public void setActivity(DownloadFragment fragment) {
			this.mFragment = fragment;
			mContext = mFragment.getActivity();
		}

		public ArrayList<DownloadInfo> getData() {
			return data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public DownloadInfo getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so row ids cannot tell items apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when one is given. The root of cell_downloading must be a
			// CellDownloading for the cast below.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.cell_downloading, null);
			}

			CellDownloading cell = (CellDownloading) convertView;
			// Hands the cell a back reference to this adapter along with its row position and
			// item.
			cell.setAdapter(this);
			cell.setData(position, getItem(position));

			return convertView;
		}

		public void clear() {
			mFragment = null;
			mContext = null;
			data.clear();
		}

	}

	
	/**
	 * Tells the controller that editing starts, then opens EditActivity at level
	 * EDIT_EDIT_DOWNLOAD, which that activity maps to EditDownloadFragment.
	 */
	void gotoEditPlayist() {
		DownloadController2.getInstance(getContext()).startDownloadEdit();
		Intent intent = new Intent();
		intent.setClass(getContext(), EditActivity.class);
		intent.putExtra("local_edit_level", EditActivity.EDIT_EDIT_DOWNLOAD);
		getContext().startActivity(intent);
	}

	
	/**
	 * Drops the fragment, the dialog and all view references. The click and show methods
	 * dereference these fields, so the view must not be used afterwards.
	 */
	public void relase(){
		mFragment = null;
		connectInWifiDialog = null;
		
		listview = null;
		mEmptyView = null;
		mNoSdcardView = null;
		mContent = null;
		downloading_edit = null;
		downloadcontrol = null;
		
	}

}
