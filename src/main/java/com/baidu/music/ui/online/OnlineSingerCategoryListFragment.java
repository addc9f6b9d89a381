/*
 * Shows a paged list of singers for one area and sex, which a letter dialog can narrow to one
 * first letter or to the last "other" group. The factory stores category, area and sex in the
 * arguments bundle, onAttach reads them back, and onCreateView builds the list with a header
 * title, a letter button and a pull-up footer. onStartLoadData checks the network and the
 * only-wifi preference before calling loadData, which asks the shared controller for page pageNo
 * with the current letterFilter. mDataGetListner then appends rows or replaces them, depending on
 * isAppendData. Pulling up increments pageNo and appends, while picking a letter resets pageNo to
 * 0 and replaces.
 */
package com.baidu.music.ui.online;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.config.Constants;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.PullListLayout;
import com.baidu.music.common.widget.cell.CellPullRefreshFooter;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.Artist;
import com.baidu.music.logic.model.ArtistList;
import com.baidu.music.logic.online.OnlineSingerDataController;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.adapter.OnlineSingerListAdapter;
import com.baidu.music.ui.online.dialog.PlaylistCategorySelectDialog;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.List;

public class OnlineSingerCategoryListFragment extends BaseOnlineFragment {
    private static final String TAG = OnlineSingerCategoryListFragment.class
            .getSimpleName();
    private ListView mListView;
    private OnlineSingerDataController controller;
    private PullListLayout mPullLayout;
    private UIMain mUiMain;
    private OnlineSingerListAdapter mAdapter;
    private Context mContext;
    private ViewGroup mBackLayout;
    private TextView mTitleTextView;
    private String category;
    /**
     * area and sex are passed unchanged to every controller request, together with letterFilter.
     */
    private Integer area;
    private Integer sex;
    private View mHeaderView;
    private TextView mListViewHeaderTitle;
    private Button mHeaderButton;
    private TextView mNotification;
    private LayoutInflater mInflater = null;
    /**
     * selectedLetter is the label last picked in the letter dialog and is passed back as its
     * current choice.
     * letterFilter is the filter actually sent, where empty means the hot list.
     */
    private String selectedLetter = "";
    private String letterFilter = "";
    /**
     * Starts true so the first page is added to the empty adapter; a letter pick sets it false so
     * that result replaces the old rows, and the next pull sets it back to true.
     */
    private boolean isAppendData = true;

    /**
     * Zero-based page index; the result handlers use pageNo > 0 to tell a pull-up page from a
     * first load.
     */
    private Integer pageNo = 0;
    /**
     * Request in flight, kept so loadData can cancel it before issuing a new one and onDestroy can
     * stop it.
     */
    private Job mGetDataTask;
    private List<Artist> mDatas = new ArrayList<Artist>();

    /**
     * The values go through the arguments Bundle so they survive the framework re-creating the
     * fragment; area and sex must be non-null, because putInt unboxes them.
     */
    public static OnlineSingerCategoryListFragment newInstance(String category,
            Integer area, Integer sex) {
        final OnlineSingerCategoryListFragment f = new OnlineSingerCategoryListFragment();
        final Bundle args = new Bundle();
        args.putString("category", category);
        args.putInt("area", area);
        args.putInt("sex", sex);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The host Activity must be a UIMain, otherwise this cast throws ClassCastException;
        // exit() relies on it.
        mUiMain = (UIMain) activity;
        mInflater = LayoutInflater.from(mContext);
        Bundle bundle = getArguments();
        category = bundle.getString("category");
        area = bundle.getInt("area");
        sex = bundle.getInt("sex");
        LogUtil.d(TAG, "onAttach, area=" + area + ", sex=" + sex);
        controller = OnlineSingerDataController.getInstance(mContext);
        // The dialog is first opened with the hot entry marked as chosen, which matches the empty
        // filter set next.
        selectedLetter = getResources().getString(R.string.online_title_singer_category_hot);
        letterFilter = "";
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRequestOnlineData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.online_singer_category_list, null);
        mAdapter = new OnlineSingerListAdapter(mContext, R.layout.online_singer_category_list_item);
        mAdapter.setImageFetcher(mImageFetcher);
        mAdapter.setIsAutoFit(false);
        mBackLayout = (ViewGroup) view.findViewById(R.id.title_bar);
        mBackLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exit();
            }

        });
        mTitleTextView = (TextView) view.findViewById(R.id.title_bar_title);
        // The title bar shows the category string taken from the arguments.
        mTitleTextView.setText(category);
        mPullLayout = (PullListLayout) view.findViewById(R.id.singer_list);
        mPullLayout
                .setOnRefreshCompleteListener(new PullListLayout.OnRefreshCompleteListener() {

                    @Override
                    public void onRefresh() {
                        // 加载数据
                        pageNo += 1;
                        // A pull asks for the next page and keeps the rows already shown; for
                        // example, after page 0 the first pull loads page 1 and its rows go below.
                        isAppendData = true;
                        loadData();
                    }
                });
        mHeaderView = mInflater.inflate(
                R.layout.online_singer_category_list_header, null);
        mListViewHeaderTitle = (TextView) mHeaderView
                .findViewById(R.id.listview_header_title);
        // Matches the initial empty letterFilter; onGetList rewrites this title after every
        // non-empty result.
        mListViewHeaderTitle.setText(R.string.online_title_singer_category_hot);
        mHeaderButton = (Button) view.findViewById(R.id.listview_header_btn);
        mHeaderButton.setText(R.string.online_title_singer_category_A_z);
        mHeaderButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "mListViewHeaderButton.onClick, show Category");
                showSelectDialog();
            }
        });
        mListView = (ListView) view.findViewById(R.id.listview);
        // Header and footer are added before setAdapter below, which older ListView versions
        // require.
        mListView.addHeaderView(mHeaderView);
        CellPullRefreshFooter refreshFoot = (CellPullRefreshFooter) mInflater
                .inflate(R.layout.cell_pull_up_refresh_footer, null);
        mListView.addFooterView(refreshFoot);
        // The same footer is given to the pull layout, which switches its states through
        // setFootRefreshState and setFootRefreshStateNothing.
        mPullLayout.setRefreshFooter(refreshFoot);
        mListView.setAdapter(mAdapter);
        mNotification = (TextView) view.findViewById(R.id.notification);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so view references and the adapter are dropped here;
        // refreshList checks mAdapter for null because of this.
        mAdapter.setImageFetcher(null);
        mAdapter = null;
        mListView = null;
        mHeaderView = null;
        mListViewHeaderTitle = null;
        mPullLayout = null;
        mBackLayout = null;
        mTitleTextView = null;
        mHeaderView = null;
        mListViewHeaderTitle = null;
        mHeaderButton = null;
        mNotification = null;
    }

    private void exit() {
        mUiMain.onBackPressed();
    }

    @Override
    public void onStartLoadData() {
        super.onStartLoadData();
        // 网络判断，或者是取消仅用wifi的时候应该重试
        if (NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) {
            // wifi
            if (NetworkHelpers.isUsingMobileNetwork(TingApplication
                    .getAppContext()) && mPreferencesController.getOnlyUseWifi()) {
                // Connected, but on mobile data with only-wifi on: no request is sent, and the
                // button runs mCloseOnlyWifi.
                mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                        getString(R.string.blank_only_wifi), "",
                        getString(R.string.blank_only_wifi_btn),
                        mCloseOnlyWifi);
            }
            else {
                showLoading();
                loadData();
            }
        }
        else {
            // No network at all: the retry button simply runs the whole check again.
            mLoadView.showNoNetwork(R.drawable.ic_blank_networkproblem,
                    getString(R.string.blank_not_network), "",
                    getString(R.string.blank_retry_btn), mRetry);
        }
    }

    private View.OnClickListener mCloseOnlyWifi = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The preference is cleared before the check runs again, so on mobile data the second
            // pass reaches the loading branch.
            PreferencesController.getInstance().setOnlyUseWifi(false);
            onStartLoadData();
        }
    };

    private View.OnClickListener mRetry = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onStartLoadData();
        }
    };

    /**
     * Callers set pageNo and isAppendData before calling; the request always uses HOT_NUM as page
     * size and hot ordering, and only the page, area, sex and letter vary.
     */
    private void loadData() {
        if (mGetDataTask != null) {
            mGetDataTask.cancel();
        }
        mGetDataTask = controller.getList(pageNo,
                Constants.ONLINE_SINGER.HOT_NUM,
                Constants.ONLINE_SINGER.ORDER.HOT, area, sex, letterFilter,
                mDataGetListner);
    }

    @Override
    public void stopRequestOnlineData() {
        if (mGetDataTask != null) {
            mGetDataTask.cancel();
            mGetDataTask = null;
        }
    }

    @Override
    public void refreshList() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    private OnlineSingerDataController.OnGetListListener mDataGetListner = new OnlineSingerDataController.OnGetListListener() {

        @Override
        public void onGetList(ArtistList data) {
            // Results that arrive while mInited is false are dropped without touching the views.
            if (mInited) {
                hideLoading();
                if (data == null || data.mItems == null
                        || data.mItems.size() == 0) {
                    // An empty result after paging only sets the footer to show there is nothing
                    // more, and keeps the rows already loaded. At page 0 the list is hidden
                    // and the empty notice shown instead.
                    if (pageNo > 0) {
                        mNotification.setVisibility(View.GONE);
                        mPullLayout.setVisibility(View.VISIBLE);
                        mPullLayout.setFootRefreshStateNothing();
                    }
                    else {
                        mPullLayout.setVisibility(View.GONE);
                        mNotification.setText(R.string.empty_song_list);
                        mNotification.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                LogUtil.d(TAG, "onGetData, data=" + data);
                // make listview title
                if (!StringUtils.isEmpty(letterFilter)) {
                    // "other" is the filter sent for the last dialog entry and gets its own title
                    // string; any other non-empty filter, such as "B", is shown as the title as it
                    // is.
                    if ("other".equals(letterFilter)) {
                        mListViewHeaderTitle
                                .setText(R.string.online_title_singer_category_other);
                    } else {
                        mListViewHeaderTitle.setText(letterFilter);
                    }
                } else {
                    mListViewHeaderTitle
                            .setText(R.string.online_title_singer_category_hot);
                }

                mDatas = data.mItems;
                // Paging adds rows below the existing ones, while a letter change replaces them
                // all.
                if (isAppendData) {
                    mAdapter.addListItems(mDatas);
                }
                else {
                    mAdapter.setListItems(mDatas);
                }

                mAdapter.notifyDataSetChanged();
                // After a letter change the list scrolls back to its top.
                if (!isAppendData) {
                    mListView.setSelection(0);
                }
                mNotification.setVisibility(View.GONE);
                mPullLayout.setVisibility(View.VISIBLE);
                // mCount is the total on the server; for example, with mCount 50 and 20 rows held
                // the footer offers more (state 1), and at 50 rows it shows nothing more.
                if (data.mCount > mAdapter.getCount()) {
                    mPullLayout.setFootRefreshState(1);
                }
                else {
                    mPullLayout.setFootRefreshStateNothing();
                }
            }
        }

        @Override
        public void onError(int error) {
            if (mInited) {
                hideLoading();
                // A failed pull keeps the loaded rows and only sets the footer to nothing; a
                // failed first page hides the list behind the network error text.
                if (pageNo > 0) {
                    mPullLayout.setFootRefreshStateNothing();
                }
                else {
                    mPullLayout.setVisibility(View.GONE);
                    mNotification.setText(R.string.error_network);
                    mNotification.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    // //////////////////////////////////////////////////////////
    // A-Z category
    private List<String> letterOptions;
    /**
     * Stops repeated taps from opening a second dialog; onDismiss clears it again, whether the
     * dialog closes through a pick or otherwise.
     */
    boolean isSelectDialogShowing = false;

    private void showSelectDialog() {
        if (!isSelectDialogShowing) {
            isSelectDialogShowing = true;
            PlaylistCategorySelectDialog dialog = new PlaylistCategorySelectDialog(
                    mContext, R.layout.ui_dialog_select_singer_category, 4);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    isSelectDialogShowing = false;
                }
            });
            // The options are read from the string array once and then reused for every later
            // dialog.
            if (letterOptions == null) {
                letterOptions = new ArrayList<String>();
                String[] defaultCategory = getResources().getStringArray(R.array.singer_category_list);
                for (String str : defaultCategory) {
                    letterOptions.add(str);
                }
            }
            dialog.setData(letterOptions, selectedLetter);
            dialog.setOnItemSelectLitener(new PlaylistCategorySelectDialog.onItemSelectLitener() {

                @Override
                public void onItemSelect(int pos, String str, View view,
                        Dialog dialog) {
                    dialog.dismiss();
                    // selectedLetter keeps the label so the dialog can mark it next time, while
                    // letterFilter becomes what is sent: position 0 (hot) sends "", the last
                    // position sends "other", and any other position sends its label, for example
                    // "C".
                    selectedLetter = str;
                    letterFilter = str;
                    // Resetting to page 0 without appending makes the result replace the current
                    // rows instead of being added to them.
                    pageNo = 0;
                    isAppendData = false;
                    if (pos == 0) {
                        letterFilter = "";
                    }
                    else if (pos == letterOptions.size() - 1) {
                        letterFilter = "other";
                    }
                    loadData();
                    LogController.createInstance().pvListClicked("sc");
                }
            });
            dialog.show();
        }
    }
}
