/*
 * Shows one recommended ranking list as a cover image with a title and an optional mark, and opens
 * that list's detail page when tapped. updateView stores the list id parsed from the data key,
 * sets the title size and text, and picks the mark from bit flags in the status. onItemClick later
 * reads the stored id and the title text. Loading the cover image is left to the base class.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.model.OnlineRecmdDaily;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.OnlineRankListDetailFragment;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class HotlistView extends RecmdBaseView {
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private TextView mTitle = null;
    /**
     * Ranking list id from the data key; it stays 0 until updateView sees a key, and while it is 0
     * taps do nothing.
     */
    private long mHotID = 0;

    /**
     * 构造函数
     * 
     * @param context
     */
    public HotlistView(Context context, float length_p) {
        super(context);
        mContext = context;

        initView(length_p);
    }

    /**
     * 初始化View
     * 
     * @param length_p
     */
    public void initView(float length_p) {
        mInflater = LayoutInflater.from(mContext);
        // Inflates into this view; the found views fill the image fields declared in the base
        // class, which LoadImage and updateView rely on.
        View v = mInflater.inflate(R.layout.recmd_hotlist_view, this, true);
        mBackground = (ImageView) v.findViewById(R.id.hotlist_img);
        mClickImage = (ImageView) v.findViewById(R.id.img_album_item_bg);
        mTagImage = (ImageView) v.findViewById(R.id.tag_img);
        mTitle = (TextView) v.findViewById(R.id.hotlist_name);

        // Taps are taken on the overlay image rather than on the cover.
        mClickImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick();
            }
        });
    }

    public void onItemClick() {
        // No network shows a toast; Wi-Fi-only on mobile data shows a dialog whose continue
        // re-runs this method; otherwise the detail fragment opens.
        if (mHotID != 0) {
            if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                // 网络不可用，则返回
                ToastUtils.showNetFailToast(mContext);
                return;
            }

            // 检查Preference，是否只允许在Wifi环境下播放.
            PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
            if ((pc.getOnlyUseWifi()) && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())) {
                OnlyConnectInWifiDialog connectInWifiDialog = new OnlyConnectInWifiDialog(mContext);
                connectInWifiDialog.setContinueListener(new OnlyConnectInWifiDialog.ContinueListener() {
                    @Override
                    public void onContinue() {
                        onItemClick();
                    }

                    @Override
                    public void onCancel() {

                    }

                });
                connectInWifiDialog.show();
            } else {
                // Passes the id, the title shown and "recommend", then shows the fragment through
                // mContext, which must be a UIMain or the cast throws ClassCastException.
                Fragment f = OnlineRankListDetailFragment.newInstance(mHotID, mTitle.getText().toString(),
                        "recommend");
                ((UIMain) mContext).onShow(f, true, null);
            }
        }
    }

    @Override
    public void updateView(OnlineRecmdDaily data, boolean recmd_big) {
        super.updateView(data, recmd_big);
        // A null key keeps the previous id; a key that isn't a decimal long makes parseLong throw
        // NumberFormatException.
        if (data.key != null) {
            mHotID = Long.parseLong(data.key);
        }
        // Large cells get 14 dip titles and small ones 12 dip.
        if (recmd_big) {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
        mTitle.setText(data.title);
        // Flags are tested in the order 0x40, 0x80, 0x100, so the first set one wins: status 0xC0
        // shows ic_mark_blockbuster, 0x180 shows ic_mark_hot, and a nonzero status with none of
        // these bits hides the mark.
        if (data.status == 0) {
            mTagImage.setVisibility(View.GONE);
        } else if ((data.status & 0x40) == 0x40) {
            mTagImage.setVisibility(View.VISIBLE);
            mTagImage.setImageResource(R.drawable.ic_mark_blockbuster);
        } else if ((data.status & 0x80) == 0x80) {
            mTagImage.setVisibility(View.VISIBLE);
            mTagImage.setImageResource(R.drawable.ic_mark_hot);
        } else if ((data.status & 0x100) == 0x100) {
            mTagImage.setVisibility(View.VISIBLE);
            mTagImage.setImageResource(R.drawable.ic_mark_authority);
        } else {
            mTagImage.setVisibility(View.GONE);
        }
    }

}
