/*
 * Shows one recommended playlist as a cover with a title, a listen count and an optional mark, and
 * opens that playlist's detail page when tapped. updateView fills the texts and the mark from the
 * data, and the base class keeps the data and loads the cover. onItemClick reads the kept data's
 * key and the shown title. Taps pass the same network and Wi-Fi-only checks as the other
 * recommendation cells.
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
import com.baidu.music.ui.online.PlaylistDetailFragment;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class PlaylistView extends RecmdBaseView {
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private TextView mTitle = null;
    private TextView mListennum = null;
    private TextView mTitleTips = null;

    /**
     * 构造函数
     * 
     * @param context
     */
    public PlaylistView(Context context, float length_p) {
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
        // Inflates into this view and fills the base class's image fields, which image loading and
        // the mark logic depend on.
        View v = mInflater.inflate(R.layout.recmd_playlist_view, this, true);
        mBackground = (ImageView) v.findViewById(R.id.playlist_img);
        mClickImage = (ImageView) v.findViewById(R.id.img_album_item_bg);
        mTagImage = (ImageView) v.findViewById(R.id.tag_img);
        mTitle = (TextView) v.findViewById(R.id.playlist_title);
        mTitleTips = (TextView) v.findViewById(R.id.playlist_title_tips);
        mListennum = (TextView) v.findViewById(R.id.playlist_listenum);

        mClickImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick();
            }
        });

    }

    public void onItemClick() {
        // Taps do nothing until updateView has stored data with a non-null key.
        if (mData != null && mData.key != null) {
            if (!NetworkHelpers.isNetworkAvailable(mContext)) {
                // 网络不可用，则返回
                ToastUtils.showNetFailToast(mContext);
                return;
            }

            // 检查Preference，是否只允许在Wifi环境下播放.
            PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
            // With Wi-Fi-only on and mobile data in use, the dialog's continue re-runs this method
            // and cancel does nothing.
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
                String trackName = mTitle.getText().toString();
                String key = mData.key;
                // The key must parse as a decimal int, or NumberFormatException is thrown; e.g.
                // key "123" opens list 123 with the label 歌单-123.
                int list_id = Integer.parseInt(key);
                Fragment f = PlaylistDetailFragment.newInstance(list_id, trackName, "歌单-" + list_id);
                // Shown through the UIMain instance, not through mContext.
                UIMain.getUIMain().onShow(f, true, null);
            }
        }
    }

    @Override
    public void updateView(OnlineRecmdDaily data, boolean recmd_big) {
        super.updateView(data, recmd_big);
        mTitle.setText(data.title);
        // Always 12 dip, unlike the ranking cell, so recmd_big only reaches the base class here.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mListennum.setText(data.listennum);

        // The tips label is made visible on every update.
        mTitleTips.setVisibility(View.VISIBLE);

        // Bit 1 is tested before bit 2, so status 3 shows ic_mark_new; a nonzero status with
        // neither bit hides the mark.
        if (data.status == 0) {
            mTagImage.setVisibility(View.GONE);
        } else if ((data.status & 1) == 1) {
            mTagImage.setVisibility(View.VISIBLE);
            mTagImage.setImageResource(R.drawable.ic_mark_new);
        } else if ((data.status & 2) == 2) {
            mTagImage.setVisibility(View.VISIBLE);
            mTagImage.setImageResource(R.drawable.ic_mark_hot);
        } else {
            mTagImage.setVisibility(View.GONE);
        }
    }
}
