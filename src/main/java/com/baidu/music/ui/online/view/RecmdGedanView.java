/*
 * Shows one hot playlist tile: a picture, a clickable cover overlay, a title and a listen count.
 * initView fills the base class's mBackground and mClickImage fields. updateView stores the
 * picture URL and playlist id, then calls the base class's update_images. Tapping the cover runs
 * onItemClick, which checks the bound id, network availability and the Wi-Fi-only preference
 * before it opens the playlist detail page.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.OnlyConnectInWifiDialog;
import com.baidu.music.logic.model.OnlineGedanHot;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.online.PlaylistDetailFragment;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public class RecmdGedanView extends RecmdBaseView {

    /**
     *  context for this view
     */
    private Context mContext = null;

    /**
     * xml to View
     */
    private LayoutInflater mInflater = null;

    private TextView mTitle = null;
    private TextView mListennum = null;

    /**
     *  gedan id
     */
    private int mGedanId = 0;

    public RecmdGedanView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    /**
     * length_p is not used; this builds the same view as the one-argument constructor.
     */
    public RecmdGedanView(Context context, float length_p) {
        super(context);
        mContext = context;
        initView();
    }

    public RecmdGedanView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public RecmdGedanView(Context context,  AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    public void initView(){
        mInflater = LayoutInflater.from(mContext);
        View v=mInflater.inflate(R.layout.recmd_gedan_item_view, this, true);

        mBackground = (ImageView)v.findViewById(R.id.gedan_img);
        mClickImage = (ImageView)v.findViewById(R.id.img_album_item_bg);
        mTitle = (TextView)v.findViewById(R.id.gedan_title);
        mListennum = (TextView)v.findViewById(R.id.playlist_listenum);

        mClickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick();
            }
        });
    }

    @Override
    public void onItemClick() {
        // An id of 0 means updateView has not bound a playlist yet, so the tap is ignored.
        if(0==mGedanId){
            return;
        }

        boolean isAvailable = NetworkHelpers.isNetworkAvailable(mContext);
        if (!isAvailable) {
            ToastUtils.showNetFailToast(mContext);
            return;
        }

        PreferencesController pc = PreferencesController.getPreferences(TingApplication.getAppContext());
        boolean isOnlyConnectInWifi = pc.getOnlyUseWifi();
        // When the Wi-Fi-only preference is on and the device is on mobile data, a dialog asks
        // first; choosing to continue calls onItemClick again, so every check runs a second time.
        if ( isOnlyConnectInWifi && NetworkHelpers.isUsingMobileNetwork(TingApplication.getAppContext())){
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
            return;
        }

        /* Open the playlist detail page. */
        String trackName = mTitle.getText().toString();
        // The log id is a fixed prefix joined to the playlist id, for example id 123 gives the
        // prefix followed by -123.
        String sLogId = "热门歌单-" + mGedanId;
        Fragment f = PlaylistDetailFragment.newInstance(mGedanId, trackName, sLogId);
        UIMain.getUIMain().onShow(f, true, null);
    }

    public void updateView(final OnlineGedanHot data){

        // mPicUrl must be set before update_images runs, because that base-class call is what
        // loads the picture.
        mPicUrl = data.pic_300;
        mTitle.setText(data.title);
        mListennum.setText(data.listenum);
        mGedanId = data.listid;

        update_images();
    }
}
