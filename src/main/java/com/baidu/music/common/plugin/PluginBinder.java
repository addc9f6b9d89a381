/*
 * Binder service that plugin apps call over IPC. Playback requests go to
 * MusicPlayServiceController, callback registration goes to the list held by PluginService, and
 * toast, log and share requests run against the application context. PluginService injects the
 * player handle through setPlayService once its own binding connects; until then isPlaying reports
 * false and next and previous pass a null service.
 */
package com.baidu.music.common.plugin;

import android.content.Intent;
import android.os.RemoteException;

import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.online.OnlineDataHelper;
import com.baidu.music.logic.player.MusicPlayServiceController;
import com.baidu.music.logic.service.IMusicPlayService;
import com.ixderex.mp3.oemc.android.TingApplication;
import com.ixderex.mp3.oemc.android.wxapi.WXObj;
import com.ixderex.mp3.oemc.android.wxapi.WXUtil;

import java.util.ArrayList;
import java.util.List;

public class PluginBinder extends IPluginService.Stub {

	/**
	 * Set only through setPlayService and stays null until PluginService supplies the connected
	 * player.
	 */
	IMusicPlayService playService;
	
	@Override
	public void pause() throws RemoteException {
		MusicPlayServiceController.pauseMusic();
	}

	@Override
	public void nextSong() throws RemoteException {
		// The boolean is the only difference from prevSong: true here, false there.
		MusicPlayServiceController.doPrevOrNextCheck(TingApplication.getAppContext(), playService, true);
	}

	@Override
	public void prevSong() throws RemoteException {
		MusicPlayServiceController.doPrevOrNextCheck(TingApplication.getAppContext(), playService, false);
	}

	@Override
	public int getPlayMode() throws RemoteException {
		return 0;
	}

	@Override
	public boolean isPlaying() throws RemoteException {
		return (playService == null ? false : playService.isPlaying());
	}

	@Override
	public void playCurrent() throws RemoteException {

	}

	@Override
	public void playLocalList() throws RemoteException {

	}

	@Override
	public void registerCallback(PluginCallback p) throws RemoteException {
		// Null callbacks are skipped. The list is static, so every binder instance registers into
		// the same one.
		if(p != null){
			PluginService.mCallbacks.register(p);
		}
	}

	@Override
	public void unregisterCallback(PluginCallback p) throws RemoteException {
		if(p != null){
			PluginService.mCallbacks.unregister(p);
		}
	}

	@Override
	public void playSong(PluginTrack music) throws RemoteException {
		// Wraps the single track in a one-item list, converts it to the player's file type and
		// starts online playback, passing the track's Name.
		Music onlineMusic = music.toMusic();
		List<Music> songList = new ArrayList<Music>();
		songList.add(onlineMusic);
		List<BaiduMp3MusicFile> onlineMusicList = OnlineDataHelper.convertToBaiduMusicFile(songList);
		MusicPlayServiceController.playAllOnlineMusic(TingApplication.getAppContext(), onlineMusicList, music.Name, "");
	}

	@Override
	public int getAPIVer() throws RemoteException {
		return 1;
	}

	@Override
	public void shareTo(int where, String des, String url,
			String imagepath) throws RemoteException {
	}

	/**
	 * Fills a share object from the arguments plus a fixed id string, then hands it to WXUtil with
	 * 1 and the caller's id.
	 */
	private void shareToWx(int id, String title, String des, String url, String shareType, String imagepath){
		WXObj shareWX = new WXObj();
		shareWX.shareType = shareType;
		shareWX.title = title;
		shareWX.des = des;
		shareWX.picurl = imagepath;
		shareWX.id = "goodvoice";
		shareWX.directurl = url;
		WXUtil.ins(TingApplication.getAppContext()).shareToWX(shareWX, 1, id);
	}
	
	public void setPlayService(IMusicPlayService playService){
		this.playService = playService;
	}
	
	@Override
	public void toast(String str) throws RemoteException {
		ToastUtils.showLongToast(TingApplication.getAppContext(), str);
	}

	@Override
	public void pVLogin(String key) throws RemoteException {
		LogController.createInstance(TingApplication.getAppContext()).pvListClicked(key);
	}

	@Override
	public void shareWithDialog(String title, String des, String url,
			String imagepath, String type) throws RemoteException {
		// NEW_TASK is required because the start comes from the application context rather than an
		// activity; ShareActivity reads these same five extra keys.
		Intent intent = new Intent(TingApplication.getAppContext(), ShareActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", title);
		intent.putExtra("des", des);
		intent.putExtra("url", url);
		intent.putExtra("imagepath", imagepath);
		intent.putExtra("type", type);
		TingApplication.getAppContext().startActivity(intent);
	}

}
