/*
 * Shows the connected stage of PC sync: a waiting panel until the first upload starts, then a
 * syncing panel with an animation and a running count of received songs. It registers itself with
 * the PCSyncController for song and state events in onViewCreated and removes itself in
 * onDestroyView. A state change to SYNCMUSIC switches the scene. Each successful finish stores the
 * song in the local database and refreshes the count, and each finish tries to stop the animation
 * once no uploads remain. A button opens an exit dialog whose close action tells the parent
 * fragment to show the local song list.
 */
package com.baidu.music.ui.pcsync.fragment;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.audiotag.MusicFile;
import com.baidu.music.common.pinyin.PinyinParser;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.download.DownloadHelper;
import com.baidu.music.ui.pcsync.PCSyncMainFragment;
import com.baidu.music.ui.pcsync.control.PCSyncController;
import com.ixderex.mp3.oemc.android.R;

/**
 * 在同步状态显示
 *
 */
public class ConnectedFragment extends BaseSyncFragment implements
        PCSyncController.MusicSyncListener, PCSyncController.PCSyncStateChangeListener
{
   
    private TextView mTipsTxt;
    private TextView mSyncingTipsTxt;
    private TextView mReceivedTxt;
    private View mShowlistBtn;
    
    private View mWaitingViewGroup;
    private View mSyncingViewGroup;
    private ImageView mSyncAnimView;
    private Dialog mDialog;
    /**
     * Created in onCreate and passed to DownloadHelper.insertIntoDb for every successfully synced
     * song; set to null in onDestroy.
     */
    private PinyinParser mPinyinParser;
    
    /**
     * Scene states local to this fragment, separate from the controller's STATE_ constants; mState
     * starts as idle, so the waiting panel is what onResume shows first.
     */
    private static final int STATE_IDEL = 1;
    private static final int STATE_SYNCING = 2;
    private int mState = STATE_IDEL;

    
    /**
     * Only the show-list button is wired to this listener, so the switch has a single case.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pcsync_connected_showlist_btn:
                    showDialog();
                    break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPinyinParser = new PinyinParser();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mPinyinParser = null; 
        // Dismissing here keeps the dialog from outliving the fragment that created it.
        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The layout is inflated with a null parent, so container layout params are not applied to
        // the root view.
        View rootView = View.inflate(getActivity(),
                R.layout.pcsync_connected, null);
        return rootView;
    }

   
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mWaitingViewGroup = view.findViewById(R.id.pcsync_connected_waitting_vg);
        mSyncingViewGroup = view.findViewById(R.id.pcsync_connected_syncing_vg);
        mTipsTxt = (TextView) view.findViewById(R.id.pcsync_connected_tips_txt);
        mSyncingTipsTxt = (TextView) view.findViewById(R.id.pcsync_connected_syncingtips_txt);
        mReceivedTxt = (TextView) view
                .findViewById(R.id.pcsync_connected_received_txt);
        mShowlistBtn = view.findViewById(R.id.pcsync_connected_showlist_btn);
        mShowlistBtn.setOnClickListener(mOnClickListener);
        mSyncAnimView = (ImageView) view.findViewById(R.id.pcsync_connected_sync_anim);
        try
        {
            // Starts with the static frame; showSyncAnim swaps in the animation later, and
            // stopSyncAnim restores this frame.
            mSyncAnimView.setImageResource(R.drawable.pcsync_connected_sync_anim_21);
        } catch (Throwable t)
        {
            // ignored
        }
        // Both refreshes read the controller right away, so the device name and count show even
        // when the view is created after login.
        refreshTips();
        refreshReceivedInfo();
        try
        {
            // Registration is paired with removal in onDestroyView; without it the controller
            // would keep calling into a fragment whose views are gone.
            getSyncController().addMusicSyncListener(this);
            getSyncController().addPCSyncStateChangeListener(this);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getSyncController().removeMusicSyncListener(this);
            getSyncController().removePCSyncStateChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-applies mState on each resume, so a fragment that was paused while syncing comes back
        // showing the syncing panel.
        notifyStateChange();
    }

    @Override
    public void setPCSyncController(PCSyncController controller)
    {
        super.setPCSyncController(controller);
    }

    private void showDialog()
    {
        // Any dialog still showing is dismissed before a new one is created, so at most one exit
        // dialog is open.
        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
        }
        mDialog = DialogUtils.showExitWifiShareDialog(getActivity(),
                new View.OnClickListener() {//取消
                    @Override
                    public void onClick(View v)
                    {
                        if (mDialog != null)
                        {
                            mDialog.dismiss();
                        }
                        mDialog = null;
                    }
                }, new View.OnClickListener() {//关闭

                    // Close clears mDialog and then asks the parent, which must be a
                    // PCSyncMainFragment for this cast to work, to switch to the local song list.
                    @Override
                    public void onClick(View v)
                    {
                        if (mDialog != null)
                        {
                            mDialog.dismiss();
                        }
                        mDialog = null;
                        ((PCSyncMainFragment) getParentFragment()).showLocalSongList();
                    }
                });
        // The dialog is created in any case but shown only while the activity is not finishing.
        if (!getActivity().isFinishing())
        {
            mDialog.show();
        }
    }

    private void refreshReceivedInfo()
    {
        String tips = getResources().getString(
                R.string.pcsync_connected_received_tips);
        try
        {
            // Fills the format string with the controller's received count, which already includes
            // the song just finished when called from onMusicSyncFinish.
            mReceivedTxt.setText(String.format(tips, getSyncController().getReceivedCnt()));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private void refreshTips()
    {
        PCSyncController controller = null;
        try
        {
            String tips = getResources().getString(
                    R.string.pcsync_connected_connected_tips);
            String tips1 = getResources().getString(
                    R.string.pcsync_connected_connected_tips1);
            controller = getSyncController();
            // Null before any login or after a logout; the text views then keep their layout text.
            PCSyncController.PCClientInfo pcInfo = controller.getLastClientInfo();
           
            if(pcInfo != null){
                String tipStr = String.format(tips,pcInfo.mDeviceName);
                mTipsTxt.setText(tipStr);
                // The syncing panel shows the connected text, a newline, then the second tip
                // string.
                mSyncingTipsTxt.setText(new StringBuilder(tipStr).append("\n").append(tips1).toString());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores the new scene first so that both this call and later onResume calls draw the same
     * panel.
     */
    private void switchScene(int state)
    {
        mState = state;
        notifyStateChange();
    }

    private void notifyStateChange()
    {
        // The panel switch runs through runOnUiThread because the controller's callbacks reach
        // this fragment through non-UI code; any unknown mState falls back to the waiting panel.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                switch (mState)
                {
                    case STATE_IDEL:
                        showWattingScene();
                        break;
                    case STATE_SYNCING:
                        showSyncScene();
                        break;
                    default:
                        showWattingScene();
                        break;
                }
            }
        });
    }

    private void showWattingScene()
    {
        mWaitingViewGroup.setVisibility(View.VISIBLE);
        mSyncingViewGroup.setVisibility(View.GONE);
    }

    private void showSyncScene()
    {
        mWaitingViewGroup.setVisibility(View.GONE);
        mSyncingViewGroup.setVisibility(View.VISIBLE);
    }

    private void showSyncAnim()
    {
        try
        {
            // Only swaps in the animation when the view is not already showing one, so a second
            // upload start does not restart it.
            if (!(mSyncAnimView.getDrawable() instanceof AnimationDrawable))
            {
                try
                {
                    mSyncAnimView.setImageResource(R.anim.pcsync_connected_sync_anim);
                } catch (Throwable t)
                {
                    // ignored
                }
                AnimationDrawable anim = (AnimationDrawable) mSyncAnimView
                        .getDrawable();
                anim.start();
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private void stopSyncAnim()
    {
        try
        {
            // Resets the animation only when the controller reports no uploads in flight: with two
            // started and one finished the count is 1 and the animation keeps running; after the
            // second it is 0 and the static frame returns.
            if(getSyncController().getTaskCnt() <= 0){
                if (mSyncAnimView.getDrawable() instanceof AnimationDrawable)
                {
                    AnimationDrawable anim = (AnimationDrawable) mSyncAnimView
                            .getDrawable();
                    anim.stop();
                }
                try
                {
                    mSyncAnimView.setImageResource(R.drawable.pcsync_connected_sync_anim_21);
                } catch (Throwable t)
                {
                    // ignored
                }
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    // MusicSyncListener
    @Override
    public void onMusicSyncStarted(MusicFile musicFile)
    {
        // Start events only drive the animation; the panel switch comes from the separate
        // SYNCMUSIC state change.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                showSyncAnim();
            }
        });
    }

    @Override
    public void onProgress(MusicFile musicFile, int bytesRead, int contentLength)
    {}

    @Override
    public void onMusicSyncFinish(MusicFile musicFile,int failReason)
    {
        // Only successful finishes are stored and counted on screen; a null file skips the
        // database insert but still refreshes the count.
        if (failReason == PCSyncController.MusicSyncListener.FAIL_REASON_SUCCESS)
        {
        	if(musicFile != null)
        		DownloadHelper.insertIntoDb(getActivity(), musicFile, 7, mPinyinParser);
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    refreshReceivedInfo();
                }
            });
        }
        // Runs for every finish, successful or not, so the animation can stop after a failed last
        // upload too.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                stopSyncAnim();
            }
        });
    }

    @Override
    public void onSyncStateChange(PCSyncController.PCClientInfo clientInfo, final int state)
    {
    	LogUtil.v("yangzc", "state: " + state);
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Only SYNCMUSIC changes this fragment; the other controller states leave the
                // current panel unchanged.
                switch (state)
                {
                    case PCSyncController.STATE_SYNCMUSIC:
                        switchScene(STATE_SYNCING);
                        break;
                }
            }
        });
    }
}
