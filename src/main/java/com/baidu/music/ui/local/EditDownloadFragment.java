/*
 * Lets the user tick rows from the download controller's edit list and delete the ticked songs.
 * onCreateView reads the list from DownloadController2, and onViewCreated wires the title bar,
 * select-all header, delete button and adapter. Ticked rows live in mCheckMap, keyed by list
 * position. The header click toggles every row and a row click toggles one, and both refresh the
 * adapter and the delete label. The delete button goes through a confirm dialog to a blocking
 * loading dialog and DeleteTask, whose onPostExecute shows a toast and leaves the screen.
 */
package com.baidu.music.ui.local;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.logic.download.DownloadController2;
import com.baidu.music.logic.download.DownloadInfo;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.ui.BaseFragment;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class EditDownloadFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    LinearLayout mEditContainer;
    ListView mLocalListView;
    TextView mTitleView;
    LinearLayout mEmptyContainer;
    TextView mEmptyView;
    View mBackButton;

    EditAdapter mAdapter;
    /**
     * Ticked row positions in mListData. Only true entries are kept, because onItemClick deletes
     * untoggled keys and deselect-all clears the map, so size() is the number of ticked rows.
     */
    SparseBooleanArray mCheckMap = new SparseBooleanArray();
    // 全选
    private View mHeaderView;
    private TextView mSelectAllText;
    private CheckedTextView mSelectAllCheckBox;
    private TextView mAddToListBtn; // 添加到歌单
    private TextView mRemoveBtn; // 从歌单移除
    private TextView mDeleteBtn; // 删除
    private TextView mDeleteText; // 删除
    /**
     * Taken once in onCreateView. The adapter and DeleteTask both index it with the positions
     * stored in mCheckMap.
     */
    List<DownloadInfo> mListData;
    DownloadController2 mController;

    Dialog mDeleteDialog;
    TextView mRightButton;
    LoadingDialog mLoadingDialog;
    DeleteTask mDeleteTask;

    boolean isSelectAll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_layout_local_edit, null);
        mController = DownloadController2.getInstance(getActivity());
        mListData = mController.getEditList();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleView = (TextView) view.findViewById(R.id.title_bar_title);
        mTitleView.setText("编辑模式");
        mBackButton = view.findViewById(R.id.title_return_layout);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        mLocalListView = (ListView) view.findViewById(R.id.local_edit_list);
        mLocalListView.setOnItemClickListener(this);
        mHeaderView = view.findViewById(R.id.layout_local_edit_header_id);
        mHeaderView.setOnClickListener(this);

        mSelectAllText = (TextView) mHeaderView.findViewById(R.id.text_select_all);
        mSelectAllCheckBox = (CheckedTextView) mHeaderView.findViewById(R.id.checkbox_select_all);

        mAddToListBtn = (TextView) view.findViewById(R.id.local_edit_add_to_playlist);
        mRemoveBtn = (TextView) view.findViewById(R.id.local_edit_remove_from_playlist);
        mAddToListBtn.setVisibility(View.GONE);
        mRemoveBtn.setVisibility(View.GONE);

        mDeleteBtn = (TextView) view.findViewById(R.id.local_edit_delete);
        mDeleteText = (TextView) view.findViewById(R.id.local_edit_delete);
        mDeleteBtn.setOnClickListener(this);

        // The map is a field that outlives a recreated view, so it is emptied here to start each
        // new view with nothing ticked.
        mCheckMap.clear();
        mAdapter = new EditAdapter();
        mLocalListView.setAdapter(mAdapter);
    }

    /**
     * Posts onBackPressed to the UI thread, so the back button and DeleteTask.onPostExecute can
     * both close the screen the same way.
     */
    private void finish() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_local_edit_header_id: {
                int cnt = 0;
                // Header state decides the direction: if unticked, every position 0..size-1 is
                // marked; otherwise the whole selection is dropped.
                if (!mSelectAllCheckBox.isChecked()) {
                    mSelectAllCheckBox.setChecked(true);
                    cnt = mListData.size();
                    for (int i = 0; i < cnt; i++) {
                        mCheckMap.put(i, true);
                    }
                    mSelectAllText.setText("取消全选");
                } else {
                    mSelectAllCheckBox.setChecked(false);
                    mCheckMap.clear();
                    mSelectAllText.setText("全选");
                }
                // The count is recomputed from the map rather than reused from the loop, so both
                // branches share the label code.
                cnt = mCheckMap.size();
                // With 5 rows ticked the label reads "删除(5)", and with none it is just "删除".
                mDeleteText.setText("删除" + (cnt == 0 ? "" : ("(" + cnt + ")")));
                mAdapter.notifyDataSetChanged();
                break;
            }
            case R.id.local_edit_delete:
                confirmDelete();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Unticking a row while select-all is on first turns the header back to its unselected
        // state.
        if (mSelectAllCheckBox.isChecked() && mCheckMap.get(position)) {
            mSelectAllCheckBox.setChecked(false);
            mSelectAllText.setText("全选");
        }
        // A missing key reads as false, so the first tap stores true and the next tap stores
        // false.
        mCheckMap.put(position, mCheckMap.get(position) ? false : true);
        // False entries are removed so the map's size stays equal to the ticked count.
        if (!mCheckMap.get(position)) {
            mCheckMap.delete(position);
        }
        // Ticking rows one by one can complete the set. With 3 rows, the third tap makes the size
        // 3, which equals the list size, so the header flips to "取消全选".
        if (mCheckMap.size() == mListData.size()) {
            mSelectAllCheckBox.setChecked(true);
            mSelectAllText.setText("取消全选");
        }
        mAdapter.notifyDataSetChanged();
        int cnt = mCheckMap.size();
        mDeleteText.setText("删除" + (cnt == 0 ? "" : ("(" + cnt + ")")));
    }

    class EditAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public DownloadInfo getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Selection is tracked by position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are recycled, and a Holder cached in the view's tag avoids repeated
            // findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_edit_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            DownloadInfo di = getItem(position);

            holder.edit_item_line1.setText(di.mTrackTitle);
            holder.edit_item_line2.setText(di.mArtist);
            // The tick is read from mCheckMap on every bind, so recycled views never keep a stale
            // check state.
            holder.edit_item_choice.setChecked(mCheckMap.get(position));

            return convertView;
        }

        class Holder {
            CheckedTextView edit_item_choice;
            TextView edit_item_line1;
            TextView edit_item_line2;
            View convertView;

            public Holder(View convertView) {
                this.convertView = convertView;
                edit_item_choice = (CheckedTextView) this.convertView.findViewById(R.id.edit_item_choice);
                edit_item_line1 = (TextView) this.convertView.findViewById(R.id.edit_item_line1);
                edit_item_line2 = (TextView) this.convertView.findViewById(R.id.edit_item_line2);
            }
        }

    }

    /**
     * With nothing ticked, only a toast is shown. Otherwise a dialog quotes the count. Confirm
     * dismisses it, shows the loading dialog and starts a new DeleteTask, while cancel only
     * dismisses.
     */
    void confirmDelete() {
        final int cnt = mCheckMap.size();
        if (cnt == 0) {
            MusicUtils.showToast(getActivity(), R.string.tips_choose_delete_items);
            return;
        } else {
            mDeleteDialog = DialogUtils.getDeleteMessageDialog(getActivity(), "删除", "确定删除这" + cnt + "首歌曲吗？",
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            if (mDeleteDialog != null) {
                                mDeleteDialog.dismiss();
                            }
                            showDialogLoading();
                            mDeleteTask = new DeleteTask();
                            mDeleteTask.execute();
                        };
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if (mDeleteDialog != null) {
                                mDeleteDialog.dismiss();
                            }
                        }
                    }, false);
            mDeleteDialog.show();
        }
    }

    /**
     * Reuses one LoadingDialog. The key listener consumes BACK presses, so the dialog cannot be
     * dismissed while deletion runs.
     */
    public void showDialogLoading() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(getActivity(), "正在处理...");
        }
        mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

                    return true;
                }
                return false;
            }
        });
        mLoadingDialog.show();
    }

    /**
     * Dismisses the dialog if it is showing. Otherwise it drops the reference, so the next
     * showDialogLoading builds a new one.
     */
    public void unShowDialogLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            } else {
                mLoadingDialog = null;
            }
        }
    }

    private class DeleteTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // For each ticked position, the song id is looked up in the download controller. If a
            // download record exists, it is removed through deleteDownloadTask; otherwise the song
            // is removed through LocalController.deleteBySongid. The result is always true.
            int cnt = mCheckMap.size();
            LocalController mLocalController = new LocalController(getActivity());
            for (int i = 0; i < cnt; i++) {
                int key = mCheckMap.keyAt(i);
                DownloadInfo di = mListData.get(key);
                DownloadInfo delDi = mController.getDownloadInfo(di.mSongId);
                if (delDi != null) {
                    mController.deleteDownloadTask(delDi.mSongId, false);
                } else {
                    mLocalController.deleteBySongid(di.mSongId);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                List<DownloadInfo> list = mController.getDownloadList();
                // A null or empty download list after deletion stops the download notification, if
                // UIMain is available.
                if (list == null || list.size() == 0) {
                    final UIMain uiMain = UIMain.getUIMain();
                    if (uiMain != null) {
                        uiMain.getDownloadNotificationManager().stopDownloadNotification();
                    }
                }
                if (result) {
                    MusicUtils.showToast(getActivity(), R.string.delete_sucess);
                } else {
                    MusicUtils.showToast(getActivity(), R.string.delete_fail);
                }
                // The screen is closed even when the toast or notification step throws, through
                // the catch below.
                finish();
                unShowDialogLoading();
            } catch (Throwable e) {
                e.printStackTrace();
                finish();
            }
        }
    }

}
