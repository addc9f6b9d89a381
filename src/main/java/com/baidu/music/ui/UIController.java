package com.baidu.music.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.ui.local.DownloadFragment;
import com.baidu.music.ui.online.NewAlbumListFragment;
import com.baidu.music.ui.online.OnlineAlbumDetailFragment;
import com.baidu.music.ui.online.OnlineSingerDetailFragment;
import com.baidu.music.ui.online.OnlineTopicDetailFragment;
import com.baidu.music.ui.search.SearchResultFragment;
import com.baidu.music.ui.setting.SettingActivity;

import java.util.ArrayList;

/**
 * The routes between the screens. Each page route opens its page in UIMain; without a running
 * UIMain it does nothing.
 */
public class UIController {

    /**
     * Opens the main screen, passing on the extras of the launch (push and player extras).
     */
    public static void showNewUIMain(Context context, Bundle extras) {
        Intent intent = new Intent(context, UIMain.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showSettingActivity(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The download manager page. */
    public static void showDownloadMusicFragment(UIMain uiMain) {
        if (uiMain == null) {
            return;
        }
        uiMain.onShow(new DownloadFragment(), true, null);
    }

    /** The list of new albums, opened from the recommend page. */
    public static void showNewAlbumsListsFragment(UIMain uiMain) {
        if (uiMain == null) {
            return;
        }
        uiMain.onShow(NewAlbumListFragment.newInstance(NewAlbumListFragment.TYPE_ALBUM), true, null);
    }

    /**
     * An album page.
     *
     * @param from where the album was chosen, for the logs
     */
    public static void onAlbumsItem(BaiduMp3MusicFile album, UIMain uiMain, String from) {
        if (uiMain == null || album == null) {
            return;
        }
        uiMain.onShow(OnlineAlbumDetailFragment.newInstance(album, from), true, null);
    }

    /** An artist page. */
    public static void onHotArtistItem(BaiduMp3MusicFile artist, UIMain uiMain, String from) {
        if (uiMain == null || artist == null) {
            return;
        }
        uiMain.onShow(OnlineSingerDetailFragment.newInstance(artist, from), true, null);
    }

    /** A topic page (an album put together by the editors). */
    public static void onDiyAlbumsItem(BaiduMp3MusicFile topic, UIMain uiMain, String from) {
        if (uiMain == null || topic == null) {
            return;
        }
        uiMain.onShow(OnlineTopicDetailFragment.newInstance(topic, from), true, null);
    }

    /**
     * The search result page for a query.
     *
     * @param voiceList the other candidates of a voice query, may be null
     */
    public static void onSearchresultItem(String filter, boolean isVoiceSearch,
            ArrayList<String> voiceList, UIMain uiMain) {
        if (uiMain == null) {
            return;
        }
        uiMain.onShow(SearchResultFragment.newInstance(filter, isVoiceSearch, voiceList), true, null);
    }
}
