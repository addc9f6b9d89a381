/*
 * Starts online playback of a whole song list when a row is tapped, beginning at that row's
 * position. The constructor captures the list, the start position and the two origin strings. Each
 * click logs a list-click event and then passes all of them to the play service controller.
 */
package com.baidu.music.ui.online.listener;

import android.content.Context;
import android.view.View;

import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.player.MusicPlayServiceController;

import java.util.List;

public class SongItemClickListener implements View.OnClickListener {

    Context mContext;

    String mFrom = "";

    String mFromtag = "";

    List<BaiduMp3MusicFile> baiduMp3MusicFiles;

    int mPosition = 0;

    public SongItemClickListener(Context c, List<BaiduMp3MusicFile> bmmfs, int position, String from, String fromTag) {
        mContext = c;
        baiduMp3MusicFiles = bmmfs;
        mFrom = from;
        mFromtag = fromTag;
        mPosition = position;
    }

    @Override
    public void onClick(View v) {
        LogController.createInstance(mContext).pvListClicked("stop");

        MusicPlayServiceController.playAllOnlineMusic(mContext, baiduMp3MusicFiles, mFrom, mPosition, mFromtag);
    }
}
