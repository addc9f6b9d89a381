/*
 * Shows the device's music folders as a list tab and lets the user open, play, queue, delete or
 * hide the songs of a folder. onAttach installs FolderListViewFactory, which builds the cursor
 * adapter and its row listeners, the header and footer views, and FolderLoaderCallbacks. Those
 * callbacks query the music-path content provider in the current sort order and swap each result
 * into the adapter, but only once the inherited mInited flag is set. Deletion runs in
 * DeletFileTask behind a loading dialog, and the back key cancels it. The adapter, sort type,
 * controllers and views are fields inherited from LocalTabBaseFragment.
 */
package com.baidu.music.ui.local;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.home.view.LocalMainView;
import com.baidu.music.ui.local.adapter.LocalFolderCursorAdapter;
import com.baidu.music.ui.local.list.AbstractLoaderCallbacks;
import com.baidu.music.ui.local.list.LocalListViewAbstractFactory;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;

public class LocalFolderFragment extends LocalTabBaseFragment {
    private static final String TAG = "LocalFolderFragment";
    /**
     * Created lazily by showDialogLoading and reused across shows; unShowDialogLoading drops the
     * reference only when the dialog is already hidden.
     */
    private LoadingDialog mLoadingDialog;
    private Dialog mFilterDialog;
    /**
     * Columns fetched for each folder row; save_path is also the sort key for sort type 0, and
     * number_of_tracks for any other sort type.
     */
    static final String[] FOLDER_PROJECTION = new String[]{
            "_id", "save_path", "number_of_tracks"
    };

    public LocalFolderFragment(LocalMainView pView) {
        super(pView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set up on attach so the factory, the sort type stored under "folder_sort" and the tab
        // index are ready before the list is built.
        mFactory = new FolderListViewFactory();
        mSortType = getSortType("folder_sort");
        mIndex = INDEX_FOLDER;
    }

    @Override
    public void onSortList(int pSortType) {
        // Choosing the current sort again does nothing, so no reload happens; the adapter gets the
        // new type before the base class reacts to it.
        if (mSortType != pSortType) {
            mSortType = pSortType;
            if (mAdapter != null) {
                LocalFolderCursorAdapter adapter = (LocalFolderCursorAdapter) mAdapter;
                adapter.setSortType(mSortType);
            }
            super.onSortList(pSortType);
        }
    }

    private void addSongOfFolderTo(String pPath) {
        // Collects the ids of every song saved under the folder and hands them to the playlist
        // controller with an empty third argument.
        long[] idList = mLocalController.getSongIDs(pPath, LocalController.ADD_FROM_FOLDER);
        mLocalPlaylistController.addSongIdToPlaylist(getActivity(), idList, "");
    }

    private void playMusicFromFolder(String pPath) {
        // The cursor is fully copied into a Song list and closed before playback starts, so the
        // player never holds it; playback starts at index 0.
        Cursor cursor = getSongsCursorOfPath(pPath);
        ArrayList<Song> list = getSongListForCursor(cursor);
        closeCursor(cursor);
        MusicPlayServiceController.playAllLocal(getActivity(), list, 0, false);
        // Broadcast sent after playback is requested, under the action string shown.
        Intent mPlayerIntent = new Intent("com.ixderex.mp3.check_player");
        mContext.sendBroadcast(mPlayerIntent);
    }

    private Cursor getSongsCursorOfPath(String pPath) {
        // Selects songs whose save_path column matches the folder path.
        return getSongsCursor("save_path", pPath);
    }

    private void deleteAllSongOfFolder(final String folder) {
        LogUtil.d(TAG, "+++delete,album;" + folder);
        String content = "";
        StringBuilder sb1 = new StringBuilder();
        sb1.append("确定删除文件夹下所有歌曲吗");
        content = sb1.toString();

        // The dialog is kept in mDeleteDialog so both button listeners can dismiss it.
        mDeleteDialog = DialogUtils.getDeleteMessageDialog(getActivity(), "删除", content, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mDeleteDialog != null) {
                    mDeleteDialog.dismiss();
                }
                // The loading dialog is shown before the task starts, and the task is kept in
                // mDeleteFileTask so the dialog's back-key handler can cancel it.
                showDialogLoading();
                mDeleteFileTask = new DeletFileTask(folder);
                mDeleteFileTask.execute();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mDeleteDialog != null) {
                    mDeleteDialog.dismiss();
                }
            }
        });
        mDeleteDialog.show();
    }

    private void filterFolder(final String path) {
        LogUtil.d("+++filter,folderpath;" + path);
        String content = "";
        StringBuilder sb1 = new StringBuilder();
        sb1.append("   ");
        sb1.append("此文件夹中音频将不会显示在本地歌曲中，您可在偏好设置－扫描设置中更改此设定");
        content = sb1.toString();

        // On confirm, the path is added to the stored filter paths, and the loader is restarted so
        // the folder drops out of the list; the widget is refreshed and a toast names the hidden
        // path.
        mFilterDialog = DialogUtils.getMessageDialog(getActivity(), "隐藏文件夹音频", content, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mFilterDialog != null) {
                    mFilterDialog.dismiss();
                }
                PreferencesController preferences = PreferencesController.getPreferences(mContext);
                preferences.addFilterPaths(path);
                String folderPath = path;
                // Reload the list without the filtered folder
                restartCursorLoader();
                MusicUtils.notifyWidgetUpdate();
                ToastUtils.showShortToast(getActivity(),
                        "已经成功过滤'" + folderPath + "'");
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mFilterDialog != null) {
                    mFilterDialog.dismiss();
                }
            }
        });
        mFilterDialog.show();
    }

    /**
     *  show loading dilog
     */
    public void showDialogLoading() {
        if (mLoadingDialog == null) {
            // The key listener is reattached on every show, so it always refers to the current
            // mDeleteFileTask.
            mLoadingDialog = new LoadingDialog(mContext, "正在处理...");
        }
        mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only a back key-down is handled: it cancels a running delete with interruption,
                // clears the task field and closes the dialog. It returns true even when the
                // dialog is not showing, so that back press goes no further; other keys and the
                // back key-up return false.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        if (mDeleteFileTask != null) {
                            mDeleteFileTask.cancel(true);
                            mDeleteFileTask = null;
                        }
                        mLoadingDialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        mLoadingDialog.show();
    }

    /**
     *  unshow loading dilog
     */
    public void unShowDialogLoading() {
        // A showing dialog is dismissed but kept for reuse; a hidden one is released so the next
        // showDialogLoading builds a fresh dialog.
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            } else {
                mLoadingDialog = null;
            }
        }
    }

    @Override
    protected void setPlayType() {
        // Play-type tag for playback started from this tab.
        mPlayType = "lf";
    }

    class FolderListViewFactory extends LocalListViewAbstractFactory {
        @Override
        public CursorAdapter createAdapter() {
            // The adapter starts with no cursor; FolderLoaderCallbacks.onDataChanged swaps a
            // cursor in once the query returns.
            LocalFolderCursorAdapter adapter = new LocalFolderCursorAdapter(mContext, null, true);
            adapter.setSortType(mSortType);
            adapter.setOnItemClickListener(new LocalFolderCursorAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(String pFolder) {
                    // A row tap opens a song-list fragment of TYPE_FOLDER for that folder; the
                    // cast requires the host activity to be UIMain.
                    Fragment fragment = LocalSongListFragment.newInstance(
                            LocalSongListFragment.TYPE_FOLDER, pFolder);
                    ((UIMain)getActivity()).onShow(fragment, true, null);
                }
            });
            adapter.setOnMenuClickListener(new LocalFolderCursorAdapter.OnMenuClickListener() {
                @Override
                public void onAddtoClicked(String pFolder) {
                    addSongOfFolderTo(pFolder);
                }

                @Override
                public void onPlayClicked(String pFolder) {
                    playMusicFromFolder(pFolder);
                }

                @Override
                public void onDeleteClicked(String pFolder) {
                    deleteAllSongOfFolder(pFolder);
                }

                @Override
                public void onFilterClicked(String pFolder) {
                    filterFolder(pFolder);
                }
            });
            return adapter;
        }

        @Override
        public View customListView(LayoutInflater inflater) {
            // Reuses the base header but keeps only the scan and sort buttons; the edit button and
            // the random-play text are hidden.
            mHeaderView = super.customListView(inflater);
            mHeaderView.findViewById(R.id.head_toolbar).setVisibility(View.VISIBLE);
            mTitleScan = (ImageButton)mHeaderView.findViewById(R.id.title_bar_scan);
            mTitleSort = (ImageButton)mHeaderView.findViewById(R.id.title_bar_sort);
            mTitleEdit = (ImageButton)mHeaderView.findViewById(R.id.title_bar_edit);
            mTitleScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    gotoScanActivity();
                }
            });
            mTitleSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onSortClick();
                }
            });
            mTitleEdit.setVisibility(View.GONE);

            TextView headerRandomPlayTextButton = (TextView) mHeaderView
                    .findViewById(R.id.header_random_play_text);
            headerRandomPlayTextButton.setVisibility(View.GONE);

            // The header stays hidden until onDataChanged makes it visible, so an empty or loading
            // list shows no toolbar.
            mHeaderView.setVisibility(View.GONE);
            mListView.addHeaderView(mHeaderView);

            // The footer's title view is kept in mFootText; updateBottomBar gets the row count
            // from onDataChanged.
            mFootView = mInflater.inflate(R.layout.local_bottom_bar, null);
            mFootText = (TextView) mFootView.findViewById(R.id.bottom_bar_title);
            mListView.addFooterView(mFootView);

            // Header and footer are attached straight to mListView, so no separate view is
            // returned.
            return null;
        }

        @Override
        public String getFooterText(int pCount) {
            // For example, a count of 5 yields "5个文件夹".
            return  new StringBuilder().append(pCount).append("个文件夹").toString();
        }

        @Override
        public int getTitle() {
            return R.string.local_title_folder;
        }

        @Override
        public AbstractLoaderCallbacks createLoaderCallback() {
            return new FolderLoaderCallbacks();
        }

        @Override
        public int getLoaderCallbackId() {
            // Fixed loader id that identifies this tab's loader.
            return 3;
        }
    }

    class FolderLoaderCallbacks extends AbstractLoaderCallbacks {
        @Override
        protected CursorLoader createCursorLoader() {
            // Sort type 0 orders by path, otherwise by number of tracks
            String sortDir = "save_path ASC ";
            String sortSong = "number_of_tracks DESC ";
            String sort = (mSortType == 0) ? sortDir : sortSong;
            return new CursorLoader(getActivity().getApplicationContext(),
                    TingMp3DB.MusicPathColumns.getContentUri(), FOLDER_PROJECTION, null, null, sort);
        }

        @Override
        protected String getEmptyText() {
            return "本地文件夹为空";
        }

        @Override
        protected void onDataChanged(Cursor cursor) {
            // Results that arrive before the fragment sets mInited are dropped, because the
            // adapter and views may not exist yet.
            if (!mInited) {
                return;
            }
            mAdapter.swapCursor(cursor);
            // The footer shows the cursor's row count, so it counts every folder the query
            // returned.
            updateBottomBar(cursor.getCount());
            if (mHeaderView != null) {
                mHeaderView.setVisibility(View.VISIBLE);
            }
		    showContentView();
        }

        @Override
        protected void onDataReseted() {
            if (!mInited) {
                return;
            }
            // Swapping in null on reset makes the adapter let go of the old cursor.
            mAdapter.swapCursor(null);
        }

        @Override
        protected void onNoData() {
            if (!mInited) {
                return;
            }
            // Shows the empty-list text; like the other callbacks it does nothing before init.
            showEmptyText();
        }
    }
    /**
     * Set when a delete starts and cleared when the back key cancels it.
     */
    private DeletFileTask mDeleteFileTask = null;

    public class DeletFileTask extends AsyncTask<Void, Void, Boolean> {
        String mFolder = "";

        public DeletFileTask(String folder) {
            mFolder = folder;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on a worker thread; the Boolean from the controller decides which toast
            // onPostExecute builds.
            return mLocalController.delete(mFolder, LocalController.DELETE_FOLDER);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. AsyncTask does not call it after cancel, so a back-key cancel
            // shows no toast and the dialog is already closed.
            StringBuilder sb = new StringBuilder();
            if (result) {
                sb.append("已经成功删除");
                sb.append("'").append(mFolder);
                // Only a successful delete refreshes the list and the widget; for folder /a the
                // toast reads 已经成功删除'/a'.
                refreshListView();
                sb.append("'");
                MusicUtils.notifyWidgetUpdate();
            } else {
                sb.append("'").append(mFolder).append("删除失败");
            }
            // Hides the loading dialog before the toast, whatever the result.
            unShowDialogLoading();
            ToastUtils.showShortToast(getActivity(), sb.toString());
        }
    }
}
