package com.baidu.music.common.plugin;

import com.baidu.music.common.plugin.PluginCallback;
import com.baidu.music.common.plugin.PluginTrack;

/**
 * The binder PluginService hands to plugins (PluginBinder). PluginCallback is the hand-written
 * binder interface beside it, declared in framework.aidl.
 */
interface IPluginService {
    void pause();
    void nextSong();
    void prevSong();
    int getPlayMode();
    boolean isPlaying();
    void playCurrent();
    void playLocalList();
    void registerCallback(PluginCallback p);
    void unregisterCallback(PluginCallback p);
    void playSong(in PluginTrack music);
    int getAPIVer();
    void shareTo(int where, String des, String url, String imagepath);
    void toast(String str);
    void pVLogin(String key);
    void shareWithDialog(String title, String des, String url, String imagepath, String type);
}
