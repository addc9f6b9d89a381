package com.baidu.music.ui.pcsync.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixderex.mp3.oemc.android.R;

/**
 * Shown instead of the sync screens while the phone is not on Wi-Fi: the PC reaches the phone
 * only over Wi-Fi.
 */
public class NoWifiFragment extends BaseSyncFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return View.inflate(getActivity(), R.layout.pcsync_nowifi, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        TextView tips = (TextView) view.findViewById(R.id.pcsync_nowifi_tips_txt);
        tips.setText(R.string.pcsync_nowifi_tips);
    }
}
