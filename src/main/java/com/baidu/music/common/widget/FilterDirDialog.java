/*
 * Multi-choice dialog for picking which directories to filter. Each constructor first builds the
 * path list and a parallel array of check flags. It then sets the layout and calls the local
 * onCreate, which binds the list, restores the checks and wires the buttons. Paths come from a
 * scan of audio folders, optionally extended with extra paths, or from lists the caller supplies.
 * On save, the checked paths are handed to the OnPathsChangedListener and the dialog closes.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.logic.download.DownloadHelper;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.TreeMap;

// 过滤目录的选择Dialog类
public class FilterDirDialog extends BDBaseAlertDialog {
	
	private Context mContext;
	private String[] mPathsArray;
	private ArrayList<String> mFilterPaths;
	private boolean[] mCheckItems;
	private ListView mFilterDirList;
	private TextView mTitle;
	private PreferencesController mSp;
	private LocalController mLocalController;
	private OnPathsChangedListener mPathsChangedListener;
	public void setOnPathsChangedListener(OnPathsChangedListener listener){
		mPathsChangedListener = listener;
	}
	
	public interface OnPathsChangedListener{
    	void onPathsChanged(ArrayList<String> paths);
    }
	
	public FilterDirDialog(Context context) {
		super(context);
		// getDirArr must run before onCreate, because the adapter is built from mPathsArray and
		// the checks from mCheckItems. It uses getContext(), which super has already set, rather
		// than mContext.
		mPathsArray = getDirArr();
		mContext = context;
		this.setContentView(R.layout.layout_fixed_dialog_list);
		onCreate();
	}
	
	public FilterDirDialog(Context context, ArrayList<String> filepaths) {
		super(context);
		mPathsArray = getDirArr(filepaths);
		mContext = context;
		this.setContentView(R.layout.layout_fixed_dialog_list);
		onCreate();
	}
	
	public FilterDirDialog(Context context, ArrayList<String> allpaths, ArrayList<String> filterpaths) {
		super(context);
		mPathsArray = getDirArr(allpaths, filterpaths);
		mContext = context;
		this.setContentView(R.layout.layout_fixed_dialog_list);
		onCreate();
	}
	
	/**
	 * This is a plain method called from the constructors, not the Dialog lifecycle
	 * onCreate(Bundle).
	 */
	protected void onCreate() {
		mTitle = (TextView)findViewById(R.id.dialog_list_title);
		mTitle.setText(R.string.setting_directory_filter);
		
		mFilterDirList = (ListView) findViewById(R.id.dialog_list);
		mFilterDirList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.box_choice_layout, mPathsArray);
		mFilterDirList.setAdapter(adapter);
		
		// Index i of mCheckItems matches row i of the list. The flags are copied into the list's
		// checked state and then flipped on each click, so they hold the selection that is read on
		// save.
		if (mCheckItems != null){
			for (int i = 0; i < mCheckItems.length; i++) {
				mFilterDirList.setItemChecked(i, mCheckItems[i]);
			}
			mFilterDirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					if (mCheckItems[position]) {
						mCheckItems[position] = false;
					} else {
						mCheckItems[position] = true;
					}
				}
			});
		}
		buttonClick();
	};
	
	private String[] getDirArr() {
		mSp = PreferencesController.getPreferences(getContext());
		mLocalController = new LocalController(getContext());
		ArrayList<String> pathsList = new ArrayList<String>();
		// TreeMap keys iterate in sorted order, so the rows appear in that order. The default
		// download subfolder is skipped whatever its letter case.
		TreeMap<String, Integer> mapPaths = mLocalController.getAudioFolders("");
		String offlinepath = DownloadHelper.DEFAULT_DL_SUBDIR;
		if (mapPaths != null && !mapPaths.isEmpty()) {
			for (String path : mapPaths.keySet()) {
				if (!path.equalsIgnoreCase(offlinepath)) {
					pathsList.add(path);
				}
			}
		}

		// The initial checks come from the filter paths saved in preferences.
		mFilterPaths = mSp.getFilterPaths();
		mPathsArray = pathsList.toArray(new String[0]);
		mCheckItems = PreferencesController.getCheckItems(pathsList,
				mFilterPaths);
		return mPathsArray;
	}
	
	private String[] getDirArr(ArrayList<String> filepaths) {
		mSp = PreferencesController.getPreferences(getContext());
		mLocalController = new LocalController(getContext());
		ArrayList<String> pathsList = new ArrayList<String>();
		TreeMap<String, Integer> mapPaths = mLocalController.getAudioFolders("");
		String offlinepath = DownloadHelper.DEFAULT_DL_SUBDIR;
		if (mapPaths != null && !mapPaths.isEmpty()) {
			for (String path : mapPaths.keySet()) {
				if (!path.equalsIgnoreCase(offlinepath)) {
					pathsList.add(path);
				}
			}
		}
		// The extra paths are appended after the scanned folders without removing duplicates. They
		// also serve as the filter list for the check flags.
		pathsList.addAll(filepaths);
		mPathsArray = pathsList.toArray(new String[0]);
		mFilterPaths = filepaths;
		mCheckItems = PreferencesController.getCheckItems(pathsList, mFilterPaths);
		return mPathsArray;
	}
	
	/**
	 * No folder scan happens here: the caller's lists are used as they are, and mLocalController
	 * stays null.
	 */
	private String[] getDirArr(ArrayList<String> allpaths, ArrayList<String> filterpaths) {
		mSp = PreferencesController.getPreferences(getContext());
		mPathsArray = allpaths.toArray(new String[0]);
		mFilterPaths = filterpaths;
		mCheckItems = PreferencesController.getCheckItems(allpaths, mFilterPaths);
		return mPathsArray;
	}
	
	private void buttonClick() {
		TextView tvSure = (TextView)findViewById(R.id.dialog_text_save);
		TextView tvCancel = (TextView)findViewById(R.id.dialog_text_cancel);
		
		tvSure.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Set Filter Path
				ArrayList<String> checkedPaths = mSp.getCheckPathByCheckItem(mPathsArray, mCheckItems);
				// The listener is called without a null check, so setOnPathsChangedListener must
				// be called before save can be pressed.
				mPathsChangedListener.onPathsChanged(checkedPaths);
				FilterDirDialog.this.cancel();
			}
		});
		
		tvCancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				FilterDirDialog.this.cancel();
			}
		});
	}
}
