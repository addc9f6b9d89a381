/*
 * Binds rows of a cursor of local music folders to list items and routes user actions on each row
 * to listeners the host registers. newView inflates an item layout once and caches its child views
 * in a ViewHolder stored as the view's tag, and bindView fills that holder from the current cursor
 * row. Each bind attaches fresh click, long-click and arrow listeners that capture that row's
 * folder path. A tap reports the path through OnItemClickListener. A long press or a tap on the
 * arrow opens a popup menu whose choice is sent to OnMenuClickListener via PopupWindowCallBack.
 */
package com.baidu.music.ui.local.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.ixderex.mp3.oemc.android.R;

public class LocalFolderCursorAdapter extends CursorAdapter {

    private Context mContext;
    private String mDefaultFolder;
    private LayoutInflater mInflater;
    private OnMenuClickListener mOnMenuClickListener;
    private OnItemClickListener mOnItemClickListener;
    private int mSortType = 0;

    /**
     * Builds and shows the folder popup menu; it holds no state, only static helpers and menu ids.
     */
    static class FolderListPopupWindow {

        /**
         * These ids come back as menuId in PopupWindowCallBack, so they must stay distinct and
         * match the switch cases there.
         */
        public static final int MENU_ID_LIST_PLAY = 114; // 播放
        public static final int MENU_ID_LIST_ADDTO = 113; // 添加
        public static final int MENU_ID_LIST_FILTER = 116; // 过滤
        public static final int MENU_ID_LIST_DELETE = 115; // 删除

        public static void showPlayAddToDeletePopupMenu(Context context,
                PopupMenuController.Callback callback, View anchor, boolean showfilter) {
            PopupMenuController pmc = new PopupMenuController(context,
                    callback);
            addPlayAddToDeletePopupMenuItems(pmc, showfilter);
            pmc.showPopup(anchor);
        }

        /**
         * Items are added in display order: play, add-to, filter only when requested, then delete.
         */
        private static void addPlayAddToDeletePopupMenuItems(
                PopupMenuController pmc, boolean showfilter) {

            // With a null controller nothing is added.
            if (pmc != null) {
                pmc.addMenuItem(MENU_ID_LIST_PLAY,
                        R.string.popup_item_play,
                        R.drawable.ic_list_dropdown_play_press);
                pmc.addMenuItem(MENU_ID_LIST_ADDTO,
                        R.string.popup_item_add_to,
                        R.drawable.ic_list_dropdown_plus_press);
                if (showfilter) {
                    pmc.addMenuItem(MENU_ID_LIST_FILTER,
                            R.string.popup_item_filter,
                            R.drawable.ic_list_dropdown_filter_press);
                }
                pmc.addMenuItem(MENU_ID_LIST_DELETE,
                        R.string.popup_item_delete,
                        R.drawable.ic_list_dropdown_delete_press);

            }
        }
    }

    /**
     * Both constructors cache the inflater service and read the download folder path once, when
     * the adapter is created.
     */
    public LocalFolderCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 获取下载文件夹路径
        mDefaultFolder = EnvironmentUtilities.getTingDownloadPath();
    }

    public LocalFolderCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 获取下载文件夹路径
        mDefaultFolder = EnvironmentUtilities.getTingDownloadPath();
    }

    /**
     * Created in newView and kept as the item's tag, so bindView can reach child views without
     * looking them up again for every row.
     */
    class ViewHolder {
        ImageView play_indicator1;
        ImageView play_indicator2;
        ImageView hint;
        TextView line1;
        TextView line2;
        TextView line3;
        ImageView icon;
        LinearLayout mMenuLayout;
        RelativeLayout mFileName;
        RelativeLayout mArrowContainer;
        ImageView moreIcon;
        ImageView mArrowIcon;
        ImageView arrowIcon;
        RelativeLayout mFolderItemContainer; // 文件夹Item条目
        /**
         * bindView always sets this to true, since every row here is a folder.
         */
        boolean isFolder; // 是否是文件夹
        long id;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The item is inflated with no parent, so it is not attached here; the list adds the
        // returned view itself.
        View v = mInflater.inflate(R.layout.local_list_item_5, null);
        ViewHolder vh = new ViewHolder();
        vh.icon = (ImageView) v
                .findViewById(R.id.local_list_item_5_icon);
        vh.line1 = (TextView) v.findViewById(R.id.local_list_item_5_line1);
        vh.line2 = (TextView) v.findViewById(R.id.local_list_item_5_line2);
        vh.line3 = (TextView) v.findViewById(R.id.local_list_item_5_line3);
        vh.play_indicator1 = (ImageView) v
                .findViewById(R.id.local_list_item_5_indicator1);
        // setPadding takes pixels, so this leaves a one-pixel right gap beside the icon.
        vh.icon.setPadding(0, 0, 1, 0);
        // arrowIcon, mArrowIcon and hint are all looked up by the same id, so they point to one
        // view.
        vh.arrowIcon = (ImageView) v
                .findViewById(R.id.local_list_item_5_arrow);
        vh.mArrowContainer = (RelativeLayout) v
                .findViewById(R.id.local_list_item_arrow_container);
        vh.mArrowIcon = (ImageView) v
                .findViewById(R.id.local_list_item_5_arrow);
        vh.hint = (ImageView) v.findViewById(R.id.local_list_item_5_arrow);
        vh.mFileName = (RelativeLayout) v
                .findViewById(R.id.local_list_filename);

        // mFileName and mFolderItemContainer share one id, so both point to the same layout that
        // receives the row's tap and long-press listeners.
        vh.mFolderItemContainer = (RelativeLayout) v
                .findViewById(R.id.local_list_filename); // 文件夹的Item
        v.setTag(vh);
        return v;
    }

    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {

        // The holder was stored by newView; bindView relies on every view it receives having been
        // made there.
        final ViewHolder vh = (ViewHolder) view.getTag();
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so the
        // cursor must provide _id, save_path and number_of_tracks.
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final String dirPath = cursor.getString(cursor
                .getColumnIndexOrThrow("save_path"));
        final String number = cursor.getString(cursor
                .getColumnIndexOrThrow("number_of_tracks"));

        // The last path segment becomes the display name: for example "/sdcard/music/Pop" gives
        // "Pop". A path without a slash gives lastIndexOf -1, so the whole path is kept, and an
        // empty path gives "".
        String name = StringUtils.isEmpty(dirPath) ?"" : dirPath.substring(dirPath.lastIndexOf("/")+1);
        // The track count is shown with a counting suffix appended, so "12" becomes "12首".
        final String numberOfSongs = new StringBuilder(String.valueOf(number)).append("首").toString();
        // 文件夹Item上的点击事件
        vh.mFolderItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClicked(dirPath);
                }
            }
        });

        // Filtering is offered for every folder except the download folder. The comparison is
        // exact and case-sensitive, and it reads the path again rather than using mDefaultFolder.
        final boolean showFilter = !EnvironmentUtilities.getTingDownloadPath()
                .equals(dirPath);
        // The row's path is kept, so a menu item picked after the cursor changed still acts on
        // this folder.
        final PopupWindowCallBack callback = new PopupWindowCallBack(dirPath);
        // 三角形点击弹框事件
        vh.mArrowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(vh.mFolderItemContainer, callback,
                        showFilter);
            }
        });
        // 长按Item弹框与三角形按钮弹框一致
        vh.mFolderItemContainer
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showPopupWindow(vh.mFolderItemContainer, callback,
                                showFilter);
                        return true;
                    }
                });

        vh.id = id;
        vh.icon.setImageResource(R.drawable.bg_folder);
        vh.isFolder = true;
        vh.icon.setVisibility(View.VISIBLE);
        // The PC sync folder is matched ignoring case and is labelled with a fixed caption instead
        // of its folder name.
        final boolean isSyncPath = EnvironmentUtilities.getTingPcsyncDirectory().getAbsolutePath().equalsIgnoreCase(dirPath);
        vh.line1.setText(isSyncPath?"电脑客户端导歌":name);
        vh.line2.setText(numberOfSongs);
        // line3 is made visible again on each bind, so a recycled view always shows the full path.
        vh.line3.setVisibility(View.VISIBLE);
        vh.line3.setText(dirPath);
        vh.play_indicator1.setVisibility(View.INVISIBLE);
        vh.arrowIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The context passed in at construction is used as the popup's context, not the one given to
     * bindView.
     */
    private void showPopupWindow(View view, PopupWindowCallBack callBack,
            boolean showFilter) {
        FolderListPopupWindow.showPlayAddToDeletePopupMenu(mContext,
                callBack, view, showFilter);
    }

    /**
     * Each instance carries one folder path and forwards the selected menu action, together with
     * that path, to the current OnMenuClickListener.
     */
    class PopupWindowCallBack implements PopupMenuController.Callback {
        private String mPath;

        @Override
        public void onPopupMenuItemSelected(
                PopupMenuController popupController, int position, int menuId) {
            String pathName = mPath;
            // A menuId that matches no case is ignored, and a null listener means a choice has no
            // effect.
            switch (menuId) {
                case FolderListPopupWindow.MENU_ID_LIST_PLAY: {
                    if (mOnMenuClickListener != null) {
                        mOnMenuClickListener
                                .onPlayClicked(pathName);
                    }
                    break;
                }
                case FolderListPopupWindow.MENU_ID_LIST_ADDTO: {
                    if (mOnMenuClickListener != null) {
                        mOnMenuClickListener.onAddtoClicked(pathName);
                    }
                    break;
                }
                case FolderListPopupWindow.MENU_ID_LIST_FILTER: {
                    if (mOnMenuClickListener != null) {
                        mOnMenuClickListener.onFilterClicked(pathName);
                    }
                    break;
                }
                case FolderListPopupWindow.MENU_ID_LIST_DELETE: {
                    if (mOnMenuClickListener != null) {
                        mOnMenuClickListener.onDeleteClicked(pathName);
                    }
                    break;
                }
            }
        }

        public PopupWindowCallBack(String path) {
            super();
            this.mPath = path;
        }
    }

    /**
     * The listener is read when a menu item is chosen, not when the row is bound, so it can be set
     * or replaced after binding.
     */
    public void setOnMenuClickListener(OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
    }

    public interface OnMenuClickListener {
        public void onPlayClicked(String pathName);

        public void onAddtoClicked(String pathName);

        public void onFilterClicked(String pathName);

        public void onDeleteClicked(String pathName);
    }

    /**
     * The listener is looked up on each tap, so passing null silences item taps without rebinding.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClicked(String pathName);
    }

    /**
     * The value is kept in mSortType, which starts at 0.
     */
    public void setSortType(int sort_type){
        this.mSortType = sort_type;
    }
}
