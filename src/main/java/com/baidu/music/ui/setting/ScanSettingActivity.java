/*
 * Edits two scan filters, a minimum file size in KB and a list of excluded folders, and stores
 * them only on confirm; cancel and the title bar discard the edits. initSharePreference loads the
 * saved values and builds mALLPaths, the folders offered in FilterDirDialog. These come from
 * LocalController's audio folders minus the download subfolder, plus saved filter paths. The
 * picker and the dialog change mFilterSize and mFilterPaths in memory and refresh the summary
 * text. A preference listener reloads the paths when the music_directory_filter preference
 * changes.
 */
package com.baidu.music.ui.setting;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.FilterDirDialog;
import com.baidu.music.common.widget.FilterSizePicker;
import com.baidu.music.logic.download.DownloadHelper;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * 扫描设置
 */
public class ScanSettingActivity extends BaseMusicActicity {

	private TextView mConfirmBtn;

	private TextView mCancelBtn;

	private TextView mSettingFilterDirBtn;

	private TextView mFilterSizeMessageTextView;

	private TextView mFilterDirMessageTextView;

	private FilterSizePicker mSizePicker;

	private int mFilterSize;

	/**
	 * Working list of excluded folders; null or empty means nothing is excluded. It is written to
	 * preferences only by saveScanSetting.
	 */
	private ArrayList<String> mFilterPaths;

	/**
	 * Every folder the dialog can offer, so a saved exclusion stays selectable even when the scan
	 * no longer finds it.
	 */
	private ArrayList<String> mALLPaths;

	/**
	 * Picker range in KB, which matches the KB suffix in the summary text.
	 */
	private final int MIN_SIZE = 0;

	private final int DEFAULT_SIZE = 500;

	private final int MAX_SIZE = 5000;

	private FilterDirDialog mFilterDirDialog;

	private Dialog mAlertDialog;

	private PreferencesController mSp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_scan_layout);

		mConfirmBtn = (TextView) findViewById(R.id.confirm);
		mCancelBtn = (TextView) findViewById(R.id.cancel);
		mSettingFilterDirBtn = (TextView) findViewById(R.id.setting_button);
		mFilterSizeMessageTextView = (TextView) findViewById(R.id.filter_size_message);
		mFilterDirMessageTextView = (TextView) findViewById(R.id.filter_dir_message);
		mSizePicker = (FilterSizePicker) findViewById(R.id.filter_size);
		mSizePicker.setRange(MIN_SIZE, MAX_SIZE);
		mSizePicker.setOnChangeListener(new FilterSizePicker.OnChangedListener() {

			@Override
			public void onChanged(FilterSizePicker picker, int oldVal,
					int newVal) {
				mFilterSize = newVal;
				updateFilterSizeView();
			}
		});

		mConfirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stores the values before closing. Cancel skips this, so the saved values stay as
				// they were.
				saveScanSetting();
				finish();
			}
		});

		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mSettingFilterDirBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFilterDirDialog();
			}
		});

		initSharePreference();
		updateViews();
	}

	@Override
	protected void onDestroy() {
		dismissFilterDirDialog();
		dismissAlertDialog();
		super.onDestroy();
	}

	private void initSharePreference() {
		mSp = PreferencesController.getPreferences(getApplicationContext());
		mSp.addListener(mPreferenceListener);
		mFilterSize = mSp.getFilterSize();
		mFilterPaths = mSp.getFilterPaths();

		mALLPaths = new ArrayList<String>();
		// 获取当前所有的路径
		LocalController controller = new LocalController(
				getApplicationContext());
		// Keys are folder paths; the Integer values are not read here.
		TreeMap<String, Integer> mapPaths = controller.getAudioFolders("");
		
		// 去除默认下载目录
		String offlineDirName = DownloadHelper.DEFAULT_DL_SUBDIR;
		if (mapPaths != null && !mapPaths.isEmpty()) {
			for (String path : mapPaths.keySet()) {
				// Case-insensitive match, so the download subfolder is never offered for
				// filtering.
				if (!path.equalsIgnoreCase(offlineDirName)) {
					mALLPaths.add(path);
				}
			}
		}
		if (mFilterPaths == null || mFilterPaths.isEmpty()) {
			return;
		} else {
			// 添加过滤路径到全集
			for (String filterPath : mFilterPaths) {
				// Adds saved exclusions the scan did not return, such as a folder with no audio
				// left, without duplicating folders already listed.
				if (!mALLPaths.contains(filterPath)) {
					mALLPaths.add(filterPath);
				}
			}
		}
	}

	private void updateViews() {
		updateTitleViews();
		updateFilterSizeView();
		updateFilterDirView();
	}

	private void updateFilterSizeView() {
		// Also pushes the value back to the picker, so the saved size shows at start. Example: 500
		// is shown through setting_size as "500KB".
		mSizePicker.setCurrent(mFilterSize);
		mFilterSizeMessageTextView.setText(getString(R.string.setting_size,
				mFilterSize + "KB"));
	}

	private void updateFilterDirView() {
		if (mFilterPaths == null || mFilterPaths.size() == 0) {
			mFilterDirMessageTextView.setText(R.string.setting_filter_null);
		} else {
			// Shows the excluded folders joined by ';'.
			mFilterDirMessageTextView.setText(PreferencesController
					.covertArraysToString(mFilterPaths, ";"));
		}
	}

	// 标题栏
	private TextView mTitleView;
	private ViewGroup mBackLayout;

	private void updateTitleViews() {
		// Binds the title bar here, where a tap closes the screen without saving.
		mTitleView = (TextView) findViewById(R.id.title_bar_title);
		mTitleView.setText(R.string.setting_scan_setting);
		mBackLayout = (ViewGroup) findViewById(R.id.title_bar);
		mBackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void saveScanSetting() {
		mSp.setFilterSize(mFilterSize);
		mSp.setFilterPaths(mFilterPaths);
	}

	private void showFilterDirDialog() {
		// With no candidate folders the dialog would be empty, so a notice dialog opens instead.
		if (mALLPaths == null || mALLPaths.isEmpty()) {
			showNoFilterDirDialog();
		} else {
			mFilterDirDialog = new FilterDirDialog(this, mALLPaths, mFilterPaths);
			mFilterDirDialog
					.setOnPathsChangedListener(new FilterDirDialog.OnPathsChangedListener() {

						@Override
						public void onPathsChanged(
								ArrayList<String> filterPaths) {
							// Takes the dialog's list as the new working set; it is not stored
							// until confirm.
							mFilterPaths = filterPaths;
							updateFilterDirView();
						}
					});
			mFilterDirDialog.show();
		}
	}

	private void showNoFilterDirDialog() {
		String title = "无法设置";
		String message = "未检测到其他含有音频文件的目录，无法设置过滤";
		String btnText = "知道了";

		mAlertDialog = DialogUtils.getMessageOnlyCloseDialog(this, title, message, btnText,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissAlertDialog();
					}
				});
		mAlertDialog.show();
	}

	private void dismissFilterDirDialog() {
		// Only a dialog that is showing is dismissed, and only then is its reference cleared.
		if (mFilterDirDialog != null && mFilterDirDialog.isShowing()) {
			mFilterDirDialog.dismiss();
			mFilterDirDialog = null;
		}
	}

	private void dismissAlertDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.cancel();
			mAlertDialog = null;
		}
	}

	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Null or empty keys are ignored. A change to the folder filter re-reads the stored
			// list, which replaces any unsaved dialog edits.
			if (StringUtils.isEmpty(key)) {
				return;
			}
			if (key.equals("music_directory_filter")) {
				mFilterPaths = mSp.getFilterPaths();
				updateFilterDirView();
				return;
			}
		}
	};
}
