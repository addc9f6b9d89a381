/*
 * Gathers app-start statistics and turns them into one &-joined query string of key=value pairs in
 * getActionParams. The statistics are a first-launch flag, launch and exit times, local track
 * counts split by source and by format, favorite counts, play counts and per-list click counts.
 * init decides the first-launch flag once and then calls initLocalParams. initFavParams has to be
 * called on its own, or the favorite counts stay 0. setLaunchTime and setExitTime feed the running
 * duration, and pvListClicked adds to the click map until clear empties it.
 */
package com.baidu.music.logic.log.Action;

import android.content.Context;

import com.baidu.music.common.utils.ItemData;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.favorites.FavoriteController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.logic.log.DeviceInfo;
import com.baidu.music.logic.log.LogUrlHelper;
import com.baidu.music.logic.preference.PreferencesController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 	记录App启动时的相关信息
 *
 */
public class StartAction extends BaseAction {
	
	private static final String START_ACTION = "start";
	private static final String TAG = "StartAction";
	
	public static final String TAG_LAUNCHER_TIME = "lt";				//  launch time of the app
	public static final String TAG_RUNNING_DURATION = "rd";				//  run duration of the app
	private static final String TAG_SYSTEM_VERSION = "sv";				//  system version on the device
	private static final String TAG_LOCAL_TRACK_NUM = "ln";             //  number of local tracks 
	private static final String TAG_FAV_SONG_NUM = "favalls";           //  number of fav songs
	private static final String TAG_FAV_SONG_LIST_NUM = "favalll";      //  number of fav songslists
	private static final String TAG_FAV_LOCAL_SONG_LIST_NUM = "lfavl";  //  number of local fav songlists
	private static final String TAG_FAV_ONLINE_SONG_LIST_NUM = "onfavl";//  number of online fav songlists
	private static final String TAG_LOCAL_TRACK_PLAYED_NUM = "lp";		//  local tracks played 
	private static final String TAG_ONLINE_TRACK_PLAYED_NUM = "op";		//  online tracks played
	public static final String TAG_FIRST_LAUNCHER = "fl";				//  first launcher  or not
	private static final String TAG_LOCAL_TRACK_DOWNLOAD_NUM = "ln_d";	//  download tracks num
	private static final String TAG_LOCAL_TRACK_IMPORT_NUM = "ln_r";	//  import tracks num
	private static final String TAG_LOCAL_TRACK_OFFLINE_NUM = "ln_ca";	//  offline cached tracks num
	private static final String TAG_LOCAL_TRACK_MP3_NUM = "ln_r0";		//  mp3 tracks num
	private static final String TAG_LOCAL_TRACK_APE_FLAC_NUM = "ln_r1";	//  ape & flac tracks num
	private static final String TAG_LOCAL_TRACK_WMA_NUM = "ln_r2";	//  wma tracks num
	private static final String TAG_LOCAL_TRACK_AAC_NUM = "ln_r3";	//  aac tracks num
	private static final String TAG_LOCAL_TRACK_OTHER_NUM = "ln_r4";	//  other tracks num
	private static final String TAG_LIST_PV = "listpv"; //  click counts per song list
	
	
	/**
	 * These two are static, so every instance shares them, and each call to initLocalParams
	 * overwrites them. The value -1 means the counts have not been read yet.
	 */
	private static int mLocalTrackNum = -1;
	private static int mLocalTrackDownloadNum = -1;
	/**
	 * The value -1 means undecided. Because init reads preferences only while this is negative,
	 * the flag is settled once per instance and the stored first-launch marker is used up at most
	 * once.
	 */
	public int mFirstLauncher = -1;
	

	
	/**
	 * Stays -1 until setLaunchTime is called, and is reported as-is.
	 */
	private long mLauncherTime = -1;
	/**
	 * Stays 0 until setExitTime is called, so getRunningDuration reports 0 until a later exit time
	 * is set.
	 */
	private long mEndTime = 0;
	
	private int mLocalTrackImportNum = -1;
	private int mLocalTrackOfflineCacheNum = -1;
	private int mLocalTrackMp3Num = -1;
	private int mLocalTrackApeFlacNum = -1;
	private int mLocalTrackWmaNum = -1;
	private int mLocalTrackAacNum = -1;
	private int mLocalTrackOtherNum = -1;
	/**
	 * Play and favorite counters start at 0 and are reported unchanged if nothing updates them.
	 */
	private int mLocalPlayedNum = 0;
	private int mOnlinePlayedNum = 0;
	private int mFavSongNum = 0;
	private int mFavListNum = 0;
	private int mLocalFavListNum = 0;
	private int mOnlineFavListNum = 0;
	
	/**
	 * Maps a list name to its accumulated click count. getListPv also writes the key "pl1" into it
	 * on every call.
	 */
	private HashMap<String, Integer> mPvMap = new HashMap<String, Integer>();
	/**
	 * Number of local playlists, filled in by initLocalParams.
	 */
	private int mLocalListNum = 0; 
	
	public void init(Context context){
		if(mFirstLauncher < 0){
			PreferencesController pc = PreferencesController.getPreferences(context);
			// When this is true, the flag becomes 1 and setFirstLaunch is called, so that
			// isFirstLaunch is false on later checks.
			if(pc.isFirstLaunch()){
				//第一次启动应用
				mFirstLauncher = 1;
				pc.setFirstLaunch();
			}else{
				mFirstLauncher = 0;
			}
		}
		initLocalParams(context);
	}
	
	public void initFavParams(Context context){
		FavoriteController fc = new FavoriteController(context);
		mFavSongNum = fc.getFavoritesSongsCount();
		mFavListNum = fc.getFavoriteListCount();
		mLocalFavListNum = fc.getFavoriteListCount(false);
		mOnlineFavListNum = fc.getFavoriteListCount(true);
	}
	
	/**
	 * Reads track counts from LocalController and derives two counts by subtraction. Example: 100
	 * total, 30 downloaded and 10 cached gives 60 imported. Then 40 mp3, 5 ape, 3 flac, 2 wma and
	 * 0 aac gives other = 60 - 40 - 8 - 2 - 0 = 10.
	 */
	public void initLocalParams(Context context){
		LocalController lmc = new LocalController(context);
		mLocalTrackNum = lmc.getLocalMusicCount();
			
			/*
			 * 以下获取其他本地参数值
			 */
		mLocalTrackDownloadNum = lmc.getNumOfDownload();
		mLocalTrackOfflineCacheNum = lmc.getNumOfOfflineCached();
		// Imported is whatever remains of the total after downloaded and offline-cached tracks.
		mLocalTrackImportNum = mLocalTrackNum - mLocalTrackDownloadNum - mLocalTrackOfflineCacheNum;
			
		mLocalTrackMp3Num = lmc.getLocalMusicCountOfType("mp3");
		int apeNum = lmc.getLocalMusicCountOfType("ape");
		int flacNum = lmc.getLocalMusicCountOfType("flac");
		// ape and flac are summed into a single reported value.
		mLocalTrackApeFlacNum = apeNum + flacNum;
		mLocalTrackWmaNum = lmc.getLocalMusicCountOfType("wma");
		mLocalTrackAacNum = lmc.getLocalMusicCountOfType("aac");
		// Other is whatever remains of the imported count after the four counted format groups.
		mLocalTrackOtherNum = mLocalTrackImportNum - mLocalTrackMp3Num -mLocalTrackApeFlacNum-mLocalTrackWmaNum-mLocalTrackAacNum;
		
		//本地歌单数目
		LocalPlaylistController lpc = new LocalPlaylistController(context); 
		// The playlist count is the size of the list returned for argument 0.
		ArrayList<ItemData> playlistDatas = lpc.getLocalPlaylist(0);
		mLocalListNum = playlistDatas.size();
		
		LogUtil.d(TAG, "+++setInitLocalTracksNum, mLocalTrackNum: " + mLocalTrackNum + ", mLocalTrackNum: " + mLocalTrackNum + ", mLocalTrackDownloadNum: " + mLocalTrackDownloadNum +
				", mLocalTrackImportNum: " + mLocalTrackImportNum + ", mLocalTrackOfflineCacheNum: " + mLocalTrackOfflineCacheNum +
				", mLocalTrackMp3Num: " + mLocalTrackMp3Num + ", mLocalTrackApeFlacNum: " + mLocalTrackApeFlacNum + ", mLocalTrackWmaNum: " + mLocalTrackWmaNum + 
				", mLocalTrackAacNum: " + mLocalTrackAacNum + ", mLocalTrackOtherNum: " + mLocalTrackOtherNum);
	}


	@Override
	protected String getActionParams() {
		// Each helper returns one key=value fragment. The fragments are joined with & in a fixed
		// order, and the list click counts always come last.
		String sAction = getAction();
		String sLauncherTime = getLauncherTime();
		String sRunningDuration = getRunningDuration();
		String sSystemVersion = getSystemVersion();
		String sLocalTracksNum = getLocalTracksNum();
		String sLocalTracksDownloadNum = getLocalTracksDownloadNum();
		String sLocalTracksOfflineCacheNum = getLocalTracksOfflineCacheNum();
		String sLocalTracksImportNum = getLocalTracksImportNum();
		String sLocalTracksMp3Num = getLocalTracksMp3Num();
		String sLocalTracksApeFlacNum = getLocalTracksApeFlacNum();
		String sLocalTracksWmaNum = getLocalTracksWmaNum();
		String sLocalTracksAacNum = getLocalTracksAacNum();
		String sLocalTracksOtherNum = getLocalTracksOtherNum();
		String sLocalPlayedTracksNum = getLocalPlayedTracksNum();
		String sOnlinePlayedTracksNum = getOnlinePlayedTracksNum();
		String sFavoriteSongNum = getFavoriteSongNum();
		String sFavoriteSongListNum = getFavoriteSongListNum();
		String sFavoriteLocalSongListNum = getFavoriteLocalSongListNum();
		String sFavoriteOnlineSongListNum = getFavoriteOnlineSongListNum();
		String sFirstLauncher = getFirstLauncher();
		String sListPv = getListPv();

		return sAction + "&"
		+ sLauncherTime + "&"
		+ sRunningDuration + "&"
		+ sSystemVersion + "&"
		+ sLocalTracksNum + "&"
		+ sLocalTracksDownloadNum + "&"
		+ sLocalTracksOfflineCacheNum + "&"
		+ sLocalTracksImportNum + "&"
		+ sLocalTracksMp3Num + "&"
		+ sLocalTracksApeFlacNum + "&"
		+ sLocalTracksWmaNum + "&"
		+ sLocalTracksAacNum + "&"
		+ sLocalTracksOtherNum + "&"
		+ sLocalPlayedTracksNum + "&"
		+ sOnlinePlayedTracksNum + "&"
		+ sFavoriteSongNum + "&"
		+ sFavoriteSongListNum + "&"
		+ sFavoriteLocalSongListNum + "&"
		+ sFavoriteOnlineSongListNum + "&"
		+ sFirstLauncher + "&"
		+ sListPv;
	}

	@Override
	public String getActionCode() {
		return START_ACTION;
	}
	
	private String getSystemVersion(){
		// The system version is the SDK version reported by DeviceInfo.
		return LogUrlHelper.getKeyAndValue(TAG_SYSTEM_VERSION, DeviceInfo.getSdkVersion());
	}
	
	private String getLauncherTime(){
		return LogUrlHelper.getKeyAndValue(TAG_LAUNCHER_TIME, mLauncherTime);
	}
	
	/**
	 * Divides the span by 1000 using integer division. Example: launch 1000 and exit 6500 gives 5,
	 * because 5.5 is cut down to 5. An exit time that is unset or not later than the launch gives
	 * 0.
	 */
	private String getRunningDuration(){
		long value = 0;
		if(mEndTime > mLauncherTime){
			value = (mEndTime - mLauncherTime)/1000;
		}
		return LogUrlHelper.getKeyAndValue(TAG_RUNNING_DURATION, value);
	}
	
	private String getLocalTracksNum(){
		return LogUrlHelper.getKeyAndValue(TAG_LOCAL_TRACK_NUM, mLocalTrackNum);
	}
	
	private String getLocalTracksDownloadNum(){
		return LogUrlHelper.getKeyAndValue(TAG_LOCAL_TRACK_DOWNLOAD_NUM, mLocalTrackDownloadNum);
	}
	
	private String getLocalTracksImportNum(){
		return LogUrlHelper.getKeyAndValue(TAG_LOCAL_TRACK_IMPORT_NUM, mLocalTrackImportNum);
	}
	
	private String getLocalTracksOfflineCacheNum(){
		return LogUrlHelper.getKeyAndValue(TAG_LOCAL_TRACK_OFFLINE_NUM, mLocalTrackOfflineCacheNum);
	}
	
	private String getLocalTracksMp3Num(){
		return LogUrlHelper.getKeyAndValue(TAG_LOCAL_TRACK_MP3_NUM, mLocalTrackMp3Num);
	}
	
	private String getLocalTracksApeFlacNum(){
		return LogUrlHelper.getKeyAndValue(TAG_LOCAL_TRACK_APE_FLAC_NUM, mLocalTrackApeFlacNum);
	}
	
	private String getLocalTracksWmaNum(){
		return LogUrlHelper.getKeyAndValue(TAG_LOCAL_TRACK_WMA_NUM, mLocalTrackWmaNum);
	}
	
	private String getLocalTracksAacNum(){
		return LogUrlHelper.getKeyAndValue(TAG_LOCAL_TRACK_AAC_NUM, mLocalTrackAacNum);
	}
	
	private String getLocalTracksOtherNum(){
		return LogUrlHelper.getKeyAndValue(TAG_LOCAL_TRACK_OTHER_NUM, mLocalTrackOtherNum);
	}
	
	private String getLocalPlayedTracksNum(){
		return LogUrlHelper.getKeyAndValue(TAG_LOCAL_TRACK_PLAYED_NUM, mLocalPlayedNum);
	}
	
	private String getOnlinePlayedTracksNum(){
		return LogUrlHelper.getKeyAndValue(TAG_ONLINE_TRACK_PLAYED_NUM, mOnlinePlayedNum);
	}
	
	private String getFavoriteSongNum(){
		return LogUrlHelper.getKeyAndValue(TAG_FAV_SONG_NUM, mFavSongNum);
	}
	
	private String getFavoriteSongListNum(){
		return LogUrlHelper.getKeyAndValue(TAG_FAV_SONG_LIST_NUM, mFavListNum);
	}
	
	private String getFavoriteLocalSongListNum(){
		return LogUrlHelper.getKeyAndValue(TAG_FAV_LOCAL_SONG_LIST_NUM, mLocalFavListNum);
	}
	
	private String getFavoriteOnlineSongListNum(){
		return LogUrlHelper.getKeyAndValue(TAG_FAV_ONLINE_SONG_LIST_NUM, mOnlineFavListNum);
	}
	
	private String getFirstLauncher(){
		return LogUrlHelper.getKeyAndValue(TAG_FIRST_LAUNCHER, mFirstLauncher);
	}
	
	/**
	 * First stores "pl1" as the local playlist count minus 1, replacing any clicks recorded under
	 * that name. Then it writes each entry as $key@value. Because "pl1" is always present, the
	 * builder is never empty, and substring(1) always drops a leading $. Example: {pl1=2, hot=3}
	 * gives "listpv=pl1@2$hot@3", with the order set by HashMap iteration.
	 */
	private String getListPv(){
		mPvMap.put("pl1", (mLocalListNum-1));
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, Integer>> iterator = mPvMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Integer> entry = iterator.next();
			String key = entry.getKey();
			int value = entry.getValue();
			sb.append("$").append(key).append("@").append(value);
		}
		return TAG_LIST_PV + "=" + sb.substring(1);
	}
	
	/**
	 * Null or empty list names are ignored. A known name has add_cnt added to its count, and a new
	 * name starts at add_cnt.
	 */
	public void pvListClicked(String listName, int add_cnt){
		if(listName == null || listName.length() == 0){
			return;
		}

		int count = 0;
		if(mPvMap.containsKey(listName)){
			count = mPvMap.get(listName);
			count += add_cnt;
			mPvMap.put(listName, count);
		}else{
			mPvMap.put(listName, add_cnt);
		}
	}
	
	/**
	 * Empties only the click counts. All other counters keep their values.
	 */
	public void clear(){
		mPvMap.clear();
	}
	
	/**
	 * The value is compared with the exit time, and their difference is divided by 1000 for the
	 * running duration.
	 */
	public void setLaunchTime(long launchTime){
		mLauncherTime = launchTime;
	}
	
	public void setExitTime(long endTime){
		mEndTime = endTime;
	}
	
	/**
	 * Adds one to the local play count reported under "lp".
	 */
	public void incLocalPlayedNum(){
		mLocalPlayedNum++;
	}
}
