/*
 * Shows the end-of-sync screen with the number of songs received in this session and a button that
 * tells the parent fragment to show the local song list. The count is read once from the
 * controller when the view is created, and a failure there is printed while the view keeps its
 * layout text.
 */
package com.baidu.music.ui.pcsync.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.music.ui.pcsync.PCSyncMainFragment;
import com.baidu.music.ui.pcsync.control.PCSyncController;
import com.ixderex.mp3.oemc.android.R;

public class DisConnectedFragment extends BaseSyncFragment
{
    private TextView mSyncInfoTxt;
    private View mShowListBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View rootView = View.inflate(getActivity(),
                R.layout.pcsync_disconnected, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mSyncInfoTxt = (TextView) view
                .findViewById(R.id.pcsync_disconnected_syncinfo_txt);
        mShowListBtn = view.findViewById(R.id.pcsync_disconnected_showlist_btn);
        String syncInfo = getActivity().getResources().getString(R.string.pcsync_disconnected_syncinfo);
        try
        {
            PCSyncController controller = getSyncController();
            // Reads getReceivedCnt only here, so the number shown is the count at the moment the
            // view was built.
            mSyncInfoTxt.setText(String.format(syncInfo, controller.getReceivedCnt()));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        mShowListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((PCSyncMainFragment)getParentFragment()).showLocalSongList();
            }
        });
    }
}
