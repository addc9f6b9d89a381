/*
 * Binds one row of the downloading list to a DownloadInfo and turns taps into pause or resume
 * requests. setData builds the title, then sets the progress ring, percent text, subtitle and
 * status icon from the byte counts and status code. It also attaches a DownloadStatusClickListener
 * to the arrow and to long presses. A tap on the container goes to onClick, which picks pause or
 * resume with the same status tests used for drawing and then asks the adapter to redraw. The
 * adapter given to setAdapter is cast to DownloadingView.DownloadAdapter, whose fragment supplies
 * the download controller and the data reload.
 */
package com.baidu.music.common.widget.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.CircleProgressView;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.download.DownloadHelper;
import com.baidu.music.logic.download.DownloadInfo;
import com.baidu.music.ui.local.DownloadFragment;
import com.baidu.music.ui.local.DownloadingView;
import com.baidu.music.ui.local.popupwindow.DownloadStatusClickListener;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class CellDownloading extends LinearLayout implements View.OnClickListener {

	TextView title, subtitle, progressTxt;
	CircleProgressView download_progress;
	ImageView download_status;
	/**
	 * These views are looked up once in onFinishInflate, and every method that writes to them
	 * assumes inflation has finished.
	 */
	View container, progresslayout, list_item_arrow_container;

	/**
	 * Holds the item last bound by setData. onClick reads its status and song id, and it is
	 * cleared on detach.
	 */
	DownloadInfo mDownloadInfo;

	/**
	 * Both onClick and the status callback cast this to DownloadingView.DownloadAdapter.
	 */
	BaseAdapter mAdapter;

	public CellDownloading(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns false even though the container and arrow take clicks, so callers asking whether
	 * this row holds focusable views are told it does not.
	 */
	@Override
	public boolean hasFocusable() {
		return false;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dropping both references makes onClick and the status callback return without acting if
		// this row fires after leaving the window.
		super.onDetachedFromWindow();
		mAdapter = null;
		mDownloadInfo = null;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		container = findViewById(R.id.container);
		download_progress = (CircleProgressView) findViewById(R.id.download_progress);
		download_status = (ImageView) findViewById(R.id.download_status);
		progresslayout = findViewById(R.id.progresslayout);
		progressTxt = (TextView) findViewById(R.id.progressTxt);
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.subtitle);
		list_item_arrow_container = findViewById(R.id.list_item_arrow_container);
		// Taps anywhere on the container go to onClick. Long presses and arrow taps are attached
		// on each bind in setData.
		container.setOnClickListener(this);
	}

	public void setData(int position, DownloadInfo item) {
		mDownloadInfo = item;
		String trackTitle = item.mTrackTitle;
		String artist = item.mArtist;
		// Missing parts fall back to fixed text, so title T with artist A shows "T- A", and a
		// track with neither shows "未知歌曲- 未知歌手".
		if (StringUtils.isEmpty(artist)) {
			artist = "- 未知歌手";
		} else {
			artist = "- " + artist;
		}

		if (StringUtils.isEmpty(trackTitle)) {
			title.setText("未知歌曲" + artist);
		} else {
			title.setText(trackTitle + artist);
		}

		final long totalBytes = item.mTotalBytes;
		final long currentBytes = item.mCurrentBytes;
		final int status = item.mStatus;
		upateDownloadView(status, currentBytes, totalBytes);

		// A new listener is built on every bind with the current position, song id and status, so
		// a reused row does not keep the previous item's values.
		DownloadStatusClickListener dscl = new DownloadStatusClickListener(
				getContext(), this, position, item.mSongId,
				new DownloadStatusClickListener.DownloadStatusAdapterCallback() {
					@Override
					public void viewCallback(int position, View contentView) {
						// Reloads the fragment's data before notifying the adapter so that the
						// redraw sees the new list. Any failure, including a failed cast, is only
						// printed.
						try {
							if (mAdapter != null) {
								DownloadingView.DownloadAdapter adapter = (DownloadingView.DownloadAdapter) mAdapter;
								if (adapter.getDwonloadFragment() != null) {
									adapter.getDwonloadFragment().reloadData();
									adapter.notifyDataSetChanged();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, status);
		list_item_arrow_container.setOnClickListener(dscl);
		container.setOnLongClickListener(dscl);

	}

	public void setAdapter(final BaseAdapter adapter) {
		mAdapter = adapter;
	}

	/**
	 * Tests run in order and the first match wins, so their order decides which display a status
	 * code gets.
	 */
	private void upateDownloadView(final int status, final long currentBytes,
			final long totalBytes) {
		int progressAmount = 0;
		// 获取当前下载进度
		if (totalBytes > 0) {
			// The percent is computed in long arithmetic before the cast, so 512 of 2048 bytes
			// gives 25. A zero or negative total leaves 0 and skips the division.
			progressAmount = (int) (currentBytes * 100 / totalBytes);
		}

		download_progress.setProgress(progressAmount);
		progressTxt.setText(buildProgress(currentBytes, totalBytes));

		// Success overrides the computed percent with a full ring and the text 100, whatever the
		// byte counts say.
		if (DownloadHelper.isStatusSuccess(status)) {
			progresslayout.setVisibility(View.VISIBLE);
			download_status
					.setImageResource(R.drawable.ic_downloadmanage_blank);
			download_progress.setProgress(100);
			progressTxt.setText("100");
			subtitle.setText("已完成");
		} else if (DownloadHelper.isStatusError(status)) {
			progresslayout.setVisibility(View.INVISIBLE);
			download_status.setImageResource(R.drawable.ic_downloadmanage_fail);
			// STATUS_FOREIGN_IP gets the same text that getErrorText gives for it.
			if (status == TingMp3DB.DownloadItemColumns.STATUS_FOREIGN_IP) {
				subtitle.setText("下载服务只在中国内地提供");
			} else {
				subtitle.setText(getErrorText(status));
			}
			download_progress.pasue();
		} else if (status == TingMp3DB.DownloadItemColumns.STATUS_CANCELED
				|| status == TingMp3DB.DownloadItemColumns.STATUS_RUNNING_PAUSED) {
			// Cancelled and running-paused codes are tested before isStatusRunning, so they get
			// the resume prompt whatever isStatusRunning returns for them.
			download_status
					.setImageResource(R.drawable.ic_downloadmanage_download);
			subtitle.setText("点击继续下载");
			download_progress.pasue();
			progresslayout.setVisibility(View.INVISIBLE);
		} else if (DownloadHelper.isStatusRunning(status)) {
			progresslayout.setVisibility(View.VISIBLE);
			// A running download at 100 percent or more is labelled as finished while the ring
			// keeps animating.
			if (progressAmount >= 100) {
				subtitle.setText("已完成");

			} else {
				subtitle.setText("点击暂停");
			}
			download_progress.start();
			download_status
					.setImageResource(R.drawable.ic_downloadmanage_blank);
		} else if (status == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
			subtitle.setText("等待中...");
			download_status.setImageResource(R.drawable.ic_downloadmanage_wait);
			// Both pending states keep the ring at the computed percent, pause it, and hide the
			// percent text.
			progresslayout.setVisibility(View.INVISIBLE);
			download_progress.setProgress(progressAmount);
			download_progress.pasue();
		} else if (status == TingMp3DB.DownloadItemColumns.STATUS_PENDING_PAUSED) {
			download_status
					.setImageResource(R.drawable.ic_downloadmanage_download);
			progresslayout.setVisibility(View.INVISIBLE);
			download_progress.setProgress(progressAmount);
			download_progress.pasue();
			subtitle.setText("点击继续下载");
		} else {
			// Any other code keeps the percent text visible. It changes the subtitle only when the
			// bytes reach 100 percent, and otherwise leaves the subtitle as it was.
			if (progressAmount >= 100) {
				subtitle.setText("已完成");
			}
			progresslayout.setVisibility(View.VISIBLE);
			download_status
					.setImageResource(R.drawable.ic_downloadmanage_blank);
		}
	}

	private String buildProgress(long currentBytes, long totalBytes) {
		// Gives the same percent as the ring, as text: 512 of 2048 bytes gives "25", and a zero or
		// negative total gives "0" without dividing.
		if (totalBytes <= 0) {
			return "0";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(100 * currentBytes / totalBytes);
		return sb.toString();
	}

	/**
	 * STATUS_BAD_REQUEST, STATUS_URL_NOT_FOUND and any unlisted code all fall back to the generic
	 * failed_download string.
	 */
	public String getErrorText(int status) {
		String ret = null;
		// Some messages come from this view's resources and others from the application context.
		// The default case always assigns, so ret is never returned as null.
		switch (status) {

		case TingMp3DB.DownloadItemColumns.STATUS_CANCELED:
			ret = "下载已取消";
			break;
		case TingMp3DB.DownloadItemColumns.STATUS_BAD_REQUEST:
			ret = getString(R.string.failed_download);
			break;
		case TingMp3DB.DownloadItemColumns.STATUS_NOT_ACCEPTABLE:
			ret = "无法下载，此手机不支持此内容";
			break;
		case TingMp3DB.DownloadItemColumns.STATUS_LENGTH_REQUIRED:
			ret = "无法下载，因为无法确定该下载项的大小";
			break;
		case TingMp3DB.DownloadItemColumns.STATUS_PRECONDITION_FAILED:
			ret = "下载中断，请重新开始下载";
			break;
		case TingMp3DB.DownloadItemColumns.STATUS_FILE_ERROR:
			ret = "文件读写错误，请重新开始下载";
			break;
		case 495:
			ret = "因为网络原因下载失败";
			break;
		case TingMp3DB.DownloadItemColumns.STATUS_INSUFFICIENT_SPACE_ERROR:
			ret = "存储空间不足，请扩充空间后再下载";
			break;
		case TingMp3DB.DownloadItemColumns.STATUS_DEVICE_NOT_FOUND_ERROR:
			ret = "存储卡不可用，请重新开始下载";
			break;
		case TingMp3DB.DownloadItemColumns.STATUS_URL_NOT_FOUND:
			ret = getString(R.string.failed_download);
			break;
		case TingMp3DB.DownloadItemColumns.STATUS_FOREIGN_IP:
			ret = "下载服务只在中国内地提供";
			break;

		case TingMp3DB.DownloadItemColumns.STATUS_NETWORK_NOAVAILABLE:
			ret = "当前没有网络连接,请联网重试";
			break;
		case 22001:
			ret = TingApplication.getAppContext().getString(
					R.string.download_fail_get);
			break;
		case 22013:
			ret = TingApplication.getAppContext().getString(
					R.string.download_fail_time);
			break;
		case 22014:
			ret = TingApplication.getAppContext().getString(
					R.string.download_fail_link);
			break;
		case 22015:
			ret = TingApplication.getAppContext().getString(
					R.string.download_fail_decrption);
			break;

		case 22452:
			ret = TingApplication.getAppContext().getString(
					R.string.download_fail_login);
			break;
		case 22463:
			ret = TingApplication.getAppContext().getString(
					R.string.download_fail_ip);
			break;
		case 22465:
			ret = "无法下载，请检查您的VIP权限以及付费情况";
			break;
		case 22466:
			ret = "您下载数已达上限";
			break;
		default:
			ret = getString(R.string.failed_download);
			break;
		}
		return ret;
	}

	String getString(final int res) {
		// Resolves a string resource through the context this view was created with.
		return getContext().getResources().getString(res);
	}

	@Override
	public void onClick(View v) {
		// Nothing happens for a row that was never bound or was detached, or whose adapter was
		// never set.
		if (mDownloadInfo == null) {
			return;
		}
		if (mAdapter == null) {
			return;
		}
		// 暂停或者下载
		int status = mDownloadInfo.mStatus;
		DownloadingView.DownloadAdapter adapter = (DownloadingView.DownloadAdapter) mAdapter;
		DownloadFragment mFragment = adapter.getDwonloadFragment();
		// Without the fragment or its controller there is nowhere to send the request, so the tap
		// is ignored.
		if (mFragment == null || mFragment.mDownloadController == null) {
			return;
		}
		// Mirrors the branches in upateDownloadView so the action matches the prompt shown.
		// Running and STATUS_PENDING pause, and every other non-success status resumes.
		if (DownloadHelper.isStatusSuccess(status)) { // 下载成功
			// Completed items take no action and skip the redraw below.
			return;
		} else if (DownloadHelper.isStatusError(status)) { // 下载失败
			mFragment.mDownloadController
					.resumeFromDownloadList(mDownloadInfo.mSongId);
		} else if (status == TingMp3DB.DownloadItemColumns.STATUS_CANCELED
				|| status == TingMp3DB.DownloadItemColumns.STATUS_RUNNING_PAUSED) {
			mFragment.mDownloadController
					.resumeFromDownloadList(mDownloadInfo.mSongId);
		} else if (DownloadHelper.isStatusRunning(status)) {
			mFragment.mDownloadController
					.pauseFromDownloadList(mDownloadInfo.mSongId);
		} else if (status == TingMp3DB.DownloadItemColumns.STATUS_PENDING) {
			mFragment.mDownloadController
					.pauseFromDownloadList(mDownloadInfo.mSongId);
		} else if (status == TingMp3DB.DownloadItemColumns.STATUS_PENDING_PAUSED) {
			mFragment.mDownloadController
					.resumeFromDownloadList(mDownloadInfo.mSongId);
		} else {
			mFragment.mDownloadController
					.resumeFromDownloadList(mDownloadInfo.mSongId);
		}
		// Redraws the list and then refreshes the fragment's control button. A failure while
		// refreshing is swallowed so the tap still completes.
		adapter.notifyDataSetChanged();
		try {
			mFragment.getDownloadingView().refreshControlBtn();
		} catch (Exception e) {
		}
	}
}
