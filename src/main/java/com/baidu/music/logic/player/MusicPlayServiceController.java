/*
 * Static front end for a bound remote music playback service: init starts and binds the service,
 * and the shared connection callback stores the binder proxy in a static field that every other
 * method checks. On connect, the callback either replays a deferred play request or resumes at the
 * playing list's current position if playAtPosition was called while unbound. The play entry
 * points turn their input into Song lists and, unless the list and position match what is already
 * loaded, hand the list, play mode and start position to PlayingListManager before asking the
 * service to playCurrent and showing the player. Query and audio-effect methods forward to the
 * service and fall back to false, -1, "" or 0 when it is unbound or the call throws. init must run
 * first, because the play methods depend on the list manager it sets.
 */
package com.baidu.music.logic.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.baidu.music.common.config.Config;
import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.IMusicPlayService;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.logic.service.RadioChannel;
import com.baidu.music.ui.UIMain;
import com.baidu.music.ui.player.PlayerFragment;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;
import com.ixderex.mp3.oemc.android.activity.MusicPlayingActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicPlayServiceController {
	private static final String TAG = "MusicPlayServiceController";
	/**
	 * Created eagerly; the instance side only holds the context used to start, bind and stop the
	 * service.
	 */
	private static MusicPlayServiceController mInstance = new MusicPlayServiceController();
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so each forwarding
	 * method guards on it before calling through.
	 */
	private static IMusicPlayService sService = null;
	private static PlayingListManager mPlayingListManager;
	/**
	 * Pending request saved when an Aladdin-source play is attempted while the service is unbound;
	 * it is replayed once on connect and cleared by that replay or by gotoMusicPlayingActivity2.
	 */
	private static PlayObject sCurrentFailObject = null;
	private static PlayObject sCurrentPlayObject = null;
	private Context mContext;
	/**
	 * A single static callback, so bindService in startService and unbindService in uninit always
	 * refer to the same connection object.
	 */
	private static ServiceConnection mMusicServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.d(TAG, "service connected");
			MusicPlayServiceController.getInstance().setService(
					IMusicPlayService.Stub.asInterface(service));

			// A saved failed request takes priority over the resume flag; only one of the two
			// branches runs per connection.
			if (sCurrentFailObject != null) {
				LogUtil.v( TAG,
						"js:last playActive has failed.now restart the song");

				if (sService != null) {
					playMusic(sCurrentFailObject);
				}
				// Both objects are cleared whether or not the replay ran, so a saved request is
				// attempted at most once.
				sCurrentFailObject = null;
				sCurrentPlayObject = null;

			} else if (mPlayingListManager != null && mResumeService) {
				// Reset before playing so a later reconnect does not resume again unless
				// playAtPosition sets the flag anew.
				mResumeService = false;
				int curPosition = mPlayingListManager.getCurrentPosition();
				// A negative position means the list manager has no current item, so nothing is
				// resumed.
				if (sService != null && curPosition >= 0) {
					try {
						sService.playAtPosition(curPosition);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.d(TAG, "service unconnected");
			MusicPlayServiceController.getInstance().setService(null);
		}
	};
	/**
	 * Set by playAtPosition when it had to start the service; read and cleared in
	 * onServiceConnected.
	 */
	private static boolean mResumeService = false;

	public static MusicPlayServiceController getInstance() {
		return mInstance;
	}

	public void setService(IMusicPlayService service) {
		sService = service;
	}

	/**
	 * Resets the resume flag, so a reconnect triggered by init alone does not start playback.
	 */
	public void init(Context context) {
		LogUtil.d(TAG, "init");
		mContext = context;
		mPlayingListManager = PlayingListManager.getInstance(mContext);
		mResumeService = false;
		startService();
	}

	private void startService() {
		LogUtil.d(TAG, "start service");
		Intent i = new Intent(mContext, MusicPlayService.class);
		mContext.startService(i);
		// Flags of 0 omit BIND_AUTO_CREATE, so the binding alone does not create the service; the
		// startService call just before it is what brings the service up.
		mContext.bindService(i, mMusicServiceConnection, 0);
	}

	public void uninit() {
		LogUtil.d(TAG, "uninit");
		// unbindService throws if the connection is not bound; the catch ensures stopService still
		// runs.
		try {
			mContext.unbindService(mMusicServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent i = new Intent(mContext, MusicPlayService.class);
		mContext.stopService(i);
	}

	/**
	 * True only when the service's online song id equals songId and it is playing; any remote
	 * failure reads as false.
	 */
	public static boolean isOnlinePlaying(long songId) {
		boolean isPlaying = false;
		if (sService != null) {
			try {
				long cid = sService.getSongId();
				boolean isPlayingNow = sService.isPlaying();
				if (cid == songId && isPlayingNow) {
					isPlaying = true;
				}
			} catch (Throwable e) {
			}
		}
		return isPlaying;
	}

	/**
	 * Same comparison as isOnlinePlaying, but tests the paused state instead of the playing state.
	 */
	public static boolean isOnlinePause(long songId) {
		boolean isPausing = false;
		if (sService != null) {
			try {
				long cid = sService.getSongId();
				boolean isPaused = sService.isPaused();
				if (cid == songId && isPaused) {
					isPausing = true;
				}
			} catch (Throwable e) {
			}
		}
		return isPausing;
	}

	/**
	 * Compares only the song id and ignores whether playback is running or paused.
	 */
	public static boolean isCurrentMusic(long cid) {
		boolean result = false;
		if (sService != null) {
			try {
				long nCurrnetCid = sService.getSongId();
				if (nCurrnetCid == cid) {
					result = true;
				} else {
					result = false;
				}
				LogUtil.d("ListPopup2", "isCurrentMusic id=" + cid
						+ " service id=" + nCurrnetCid);
			} catch (Throwable e) {
			}
		}
		return result;
	}

	public static boolean isMusicPlaying() {
		boolean isPlaying = false;
		if (sService != null) {
			try {
				isPlaying = sService.isPlaying();
			} catch (Throwable e) {
			}
		}
		return isPlaying;
	}

	/**
	 * Local variants compare against the service's database id (getMusicInfoId) rather than the
	 * online song id.
	 */
	public static boolean isLocalPlaying(long dbSongId) {
		boolean isPlaying = false;
		if (sService != null) {
			try {
				long songid = sService.getMusicInfoId();
				boolean isPlayingNow = sService.isPlaying();
				if (songid == dbSongId && isPlayingNow) {
					isPlaying = true;
				}
			} catch (Throwable e) {
			}
		}
		return isPlaying;
	}

	public static boolean isLocalPaused(long dbSongId) {
		boolean isPausing = false;
		if (sService != null) {
			try {
				long songid = sService.getMusicInfoId();
				boolean isPaused = sService.isPaused();
				if (songid == dbSongId && isPaused) {
					isPausing = true;
				}
			} catch (Throwable e) {
			}
		}
		return isPausing;
	}

	public static boolean isRadioPlaying(long songid) {
		return true;
	}

	public static boolean isRadioPause(long songid) {
		return true;
	}

	/**
	 * When unbound, the requested position is not kept: the service is started and, once
	 * connected, playback resumes at the list manager's current position instead.
	 */
	public static void playAtPosition(int position) {
		if (sService == null) {
			getInstance().startService();
			mResumeService = true;
		} else {
			try {
				int nplaying_position = mPlayingListManager
						.getCurrentPosition();
				// Avoids restarting the track already playing; for example, with position 3 and
				// current position 3, nothing happens while playing, but playback starts if the
				// player is stopped or paused.
				if (position != nplaying_position || !sService.isPlaying()) {
					sService.playAtPosition(position);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Next is requested with argument 0; remote errors are swallowed, so a failed skip is silent.
	 */
	private static void callPrevOrNext(IMusicPlayService service, boolean isNext) {
		try {
			if (isNext) {
				service.playNext(0);
			} else {
				service.playPrevious();
			}
		} catch (Throwable e) {

		}
	}

	public static void doPrevOrNextCheck(final Context context,
			IMusicPlayService service, boolean isNext) {
		// Does nothing when no service is passed; otherwise it ends by delegating to
		// callPrevOrNext.
		if (service != null) {
			try {
				service.isPlayLocal();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			PreferencesController.getPreferences(
					TingApplication.getAppContext());
			callPrevOrNext(service, isNext);
		}
	}

	/**
	 * Sends the player-check broadcast, then returns checkSdcard's result, so true means playback
	 * should not proceed.
	 */
	private static boolean checkBeforePlay(final Context context) {
		Intent tem_intent = new Intent("com.ixderex.mp3.check_player");
		context.sendBroadcast(tem_intent);

		return checkSdcard(context);
	}

	/**
	 * Returns true (blocked) and shows a toast when external storage is shared, unmounted or
	 * removed; any other state, such as mounted, returns false silently.
	 */
	private static boolean checkSdcard(final Context context) {
		boolean result = false;
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_SHARED)
				|| status.equals(Environment.MEDIA_UNMOUNTED)) {
			ToastUtils.showLongToast(context, "很抱歉，SDCARD不可用");
			result = true;
		} else if (status.equals(Environment.MEDIA_REMOVED)) {
			ToastUtils.showLongToast(context, "很抱歉，SDCARD已移除");
			result = true;
		}
		return result;
	}

	public static void playAllFav(Context context,
			ArrayList<BaiduMp3MusicFile> favList, int position, String title) {
		// Tags the source as "Cloud", and a position of -1 is what sets needShowToast.
		playAllFav(context, favList, position, "Cloud", title, position == -1);
	}

	private static void playAllFav(Context context,
			ArrayList<BaiduMp3MusicFile> favList, int position, String from,
			String title, boolean needShowToast) {
		if (context == null) {
			LogUtil.d( TAG, "context is null");
			return;
		}
		LogController.createInstance(context.getApplicationContext())
				.pvListClicked("fp");
		// checkSdcard returns true when storage is unusable, so the negation lets playback
		// continue only when storage is available.
		if (!checkSdcard(context)) {
			playAllFavNoCheck(context, favList, position, from, title,
					needShowToast);
		}
	}

	private static void playAllFavNoCheck(Context context,
			ArrayList<BaiduMp3MusicFile> arrays, int position, String from,
			String title, boolean needShowToast) {
		// An empty list only shows the empty-playlist toast; the playing list is left untouched.
		if (arrays.size() == 0) {
			LogUtil.d("+++playAllFav，attempt to play empty song list");
			String message = context.getString(R.string.emptyplaylist,
					arrays.size());
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			ArrayList<Song> oList = new ArrayList<Song>();
			// Each file becomes an online Song whose id comes from mId_1; the rest of its metadata
			// is copied by updateInfoFrom.
			for (Iterator iterator = arrays.iterator(); iterator.hasNext();) {
				BaiduMp3MusicFile bmmf = (BaiduMp3MusicFile) iterator.next();
				Song ss = new Song();
				ss.songId = bmmf.mId_1;
				ss.updateInfoFrom(bmmf);
				ss.type = Song.TYPE_ONLINE;
				oList.add(ss);
			}
			ArrayList<Song> localList = mPlayingListManager.getPlayList();
			boolean same = isSameSongList(localList, oList);
			// If the same songs are already loaded at the same position, the player is shown
			// without restarting playback.
			if (same && position == mPlayingListManager.getCurrentPosition()) {
				gotoMusicPlayingActivity2();
				return;
			}
			mPlayingListManager.setPlayList(oList);
			// Falls back to repeat-all when the preference is unset.
			int playModel = MusicUtils.getIntPref(context,
					"play_default_mode", PlayingListManager.PLAY_MODE_ALL_REPEAT);
			mPlayingListManager.setPlayMode(playModel);
			// A negative position such as -1 is clamped to 0, so playback starts at the first
			// song.
			if (position < 0) {
				position = 0;
			}
			mPlayingListManager.setStartPosition(position);
			try {
				// playCurrent plays from the start position set just above; any Throwable from
				// this call is only logged.
				sService.playCurrent();
				gotoMusicPlayingActivity2();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static void playAllOnlineMusic(Context context,
			List<BaiduMp3MusicFile> oList, String title, String from) {
		playAllOnlineMusic(context, oList, title, -1, from);
	}

	public static void playAllOnlineMusic(Context context,
			List<BaiduMp3MusicFile> arrays, String title, int position,
			String from) {
		// The network is checked before anything else; with no connection the list manager is
		// never changed.
		if (!NetworkHelpers.isNetworkAvailable(context)) { // 网络不可用
			ToastUtils.showLongToast(context,
					context.getString(R.string.online_network_connect_error));
			return;
		}
		if (arrays == null || arrays.size() == 0) {
			return;
		}
		ArrayList<Song> oList = new ArrayList<Song>();
		if (arrays != null) {
			for (Iterator iterator = arrays.iterator(); iterator.hasNext();) {
				BaiduMp3MusicFile bmmf = (BaiduMp3MusicFile) iterator.next();
				Song ss = new Song();
				ss.songId = bmmf.mId_1;
				ss.updateInfoFrom(bmmf);
				ss.type = Song.TYPE_ONLINE;
				// A song-recognition source is recorded on each song as the "soundknow" origin
				// tag.
				if ("SongRecognition".equals(from)) {
					ss.from = "soundknow";
				}
				oList.add(ss);
			}
		}
		ArrayList<Song> localList = mPlayingListManager.getPlayList();
		boolean same = isSameSongList(localList, oList);
		// Requests whose source is the Aladdin string skip this same-list shortcut and always
		// restart playback.
		if (same && position == mPlayingListManager.getCurrentPosition()
				&& !TingApplication.getAppContext()
						.getString(R.string.aladdin_string).equals(from)) {
			gotoMusicPlayingActivity2(); // 与当前播放列表相同的话,不播放了
			return;
		}
		mPlayingListManager.setPlayList(oList);
		int playModel = MusicUtils.getIntPref(context,
				"play_default_mode", PlayingListManager.PLAY_MODE_ALL_REPEAT);
		mPlayingListManager.setPlayMode(playModel);
		if (position < 0) {
			position = 0;
		}
		mPlayingListManager.setStartPosition(position);
		try {
			// The new list is already loaded into the manager here; only an Aladdin-source request
			// is kept for replay after connection, and any other request ends without playing.
			if (sService == null) {
				LogUtil.v( "service is null");

				// 服务未连接时记下待播放的列表，连接后重新播放
				if (TingApplication.getAppContext()
						.getString(R.string.aladdin_string).equals(from)) {
					sCurrentFailObject = new PlayObject();
					sCurrentFailObject.mType = PlayObject.ALADIN_PLAY;
					sCurrentFailObject.mArrays = oList;
				}
				return;
			}

			sService.playCurrent();
			gotoMusicPlayingActivity2();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public static void playSingleOnlineMusic(Context context,
			BaiduMp3MusicFile bmmf, String title, String from) {
		// Missing files or files whose id is zero or negative are refused with a toast.
		if (bmmf == null || bmmf.mId_1 <= 0l) {
			Toast.makeText(context, "该歌曲暂不提供播放服务", Toast.LENGTH_SHORT).show();
			return;
		}

		ArrayList<BaiduMp3MusicFile> arrays = new ArrayList<BaiduMp3MusicFile>();
		arrays.add(bmmf);
		// A one-element input always yields a one-entry array, so the emptiness check below only
		// guards against getSongIdList changes.
		long[] songids = getSongIdList(arrays);

		if (songids == null || songids.length == 0) {
			MusicUtils.showToast(context, "数据为空,请重试.");
			return;
		}

		// Position 0 makes the single song the start of a one-song playing list.
		playAllOnlineMusic(context, arrays, "single", 0, from);
	}

	/**
	 * Returns the shared empty array for null or empty input, otherwise one mIdInMusicInfo per
	 * file in order; for example, two files give an array of length 2.
	 */
	public static long[] getSongIdList(List<BaiduMp3MusicFile> files) {
		long[] songId_List = sLongEmptyList;
		if (files != null && files.size() != 0) {
			final int len = files.size();
			songId_List = new long[len];
			for (int i = 0; i < len; i++) {
				songId_List[i] = files.get(i).mIdInMusicInfo;
				LogUtil.d( TAG, "getSongIdList i=" + i + " songId="
						+ songId_List[i] + " len=" + len);
			}
		}
		return songId_List;
	}

	/**
	 * Checks run in order: null channel, monkey-test flag, check broadcast, storage, network, then
	 * the service call; the first failing check returns.
	 */
	public static void playAllRadio(Context context, RadioChannel rc) {
		if (rc == null) { // 参数不可用
			return;
		}
		if (Config.DEBUG_FOR_MONKEY_ONLINE_ONLY_NO_PLAYER) {
			return;
		}
		Intent tem_intent = new Intent("com.ixderex.mp3.check_player");
		context.sendBroadcast(tem_intent);
		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_SHARED)
				|| status.equals(Environment.MEDIA_UNMOUNTED)) {
			ToastUtils.showLongToast(context, "很抱歉，SDCARD不可用");
			return;
		} else if (status.equals(Environment.MEDIA_REMOVED)) {
			ToastUtils.showLongToast(context, "很抱歉，SDCARD已移除");
			return;
		}

		if (!NetworkHelpers.isNetworkAvailable(context)) { // 网络不可用
			ToastUtils.showLongToast(context,
					context.getString(R.string.online_network_connect_error));
			return;
		}

		// A failed radio call, including when the service is unbound, is only logged.
		try {
			sService.playRadioChannel(rc);
		} catch (Exception e) {

			LogUtil.d( "+++playAllLocal,exception");
		}

	}

	public static void playFromWidget() {
		try {
			sService.playFromWidget();
		} catch (Exception e) {
			LogUtil.e( TAG, "+++playAllLocalFromWidget error" , e);

		}
	}

	/**
	 * Only does anything when the service is bound; an empty or null list returns early before any
	 * preference is written.
	 */
	public static void playAllLocal(Context context, ArrayList<Song> oList,
			int position, boolean forceShuffle) {
		if (oList == null || oList.size() == 0) {
			LogUtil.d("+++attempt to play empty song list");
			String message = context.getString(R.string.emptyplaylist, -1);
			return;
		}
		// Marks that the last playing list should be restored on the next start.
		MusicUtils.setBooleanPref(TingApplication.getAppContext(),
				"init_from_last", true);
		try {
			if (sService != null) {
				// Shuffle sets position to -1, so the same-list shortcut below only matches when
				// the manager's current position is also -1.
				if (forceShuffle) {
					position = -1;
				}
				ArrayList<Song> localList = mPlayingListManager.getPlayList();
				boolean same = isSameSongList(localList, oList);
				if (same
						&& position == mPlayingListManager.getCurrentPosition()) {
					// On the shortcut path, a paused or stopped player is resumed rather than
					// restarted.
					if (!sService.isPlaying()) {
						sService.play();
					}
					gotoMusicPlayingActivity2();
					return;
				}
				mPlayingListManager.setPlayList(oList);
				if (forceShuffle) {
					// Shuffle uses random mode with a random start and ignores the given position.
					mPlayingListManager
							.setPlayMode(PlayingListManager.PLAY_MODE_RANDOM);
					mPlayingListManager.setRandomStartPosition();
				} else {
					int playModel = MusicUtils.getIntPref(context,
							"play_default_mode", PlayingListManager.PLAY_MODE_ALL_REPEAT);
					mPlayingListManager.setPlayMode(playModel);
					if (position < 0) {
						position = 0;
					}
					mPlayingListManager.setStartPosition(position);
				}
				sService.playCurrent();
				gotoMusicPlayingActivity2();
			}
		} catch (Throwable ex) {
			LogUtil.e( TAG, "+++playAllLocal,exception" , ex);
		}
	}

	/**
	 * Returns -1 when unbound or when the remote call fails.
	 */
	public static long getPlayingSongDbId() {
		if (sService != null) {
			try {
				return sService.getMusicInfoId();
			} catch (Throwable e) {

			}
		}
		return -1;
	}

	public static long getPlayingId() {
		if (sService != null) {
			try {
				return sService.getAudioId();
			} catch (Throwable e) {

			}
		}
		return -1;
	}

	/**
	 * Pauses only while playing, so calling it when paused or stopped changes nothing.
	 */
	public static void pauseMusic() {
		if (sService != null) {
			try {
				if (sService.isPlaying()) {
					sService.pause();
				}
			} catch (Throwable e) {
				LogUtil.d(TAG, "+++pause , remote exception ");
			}
		}
	}

	/**
	 * Replays a saved request only if storage is available and the network is up, otherwise it
	 * returns silently. For ALADIN_PLAY, only the first saved song is rebuilt into a
	 * BaiduMp3MusicFile. That file goes through playSingleOnlineMusic with the Aladdin string as
	 * source, so the same-list shortcut is bypassed.
	 */
	private static void playMusic(final PlayObject mFailObject) {
		if (mFailObject == null) {
			return;
		}
		String status = "";
		status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_SHARED)
				|| status.equals(Environment.MEDIA_UNMOUNTED)) {
			return;
		} else if (status.equals(Environment.MEDIA_REMOVED)) {
			return;
		}
		if (!NetworkHelpers.isNetworkAvailable(TingApplication.getAppContext())) { // 网络不可用

			return;
		}
		switch (mFailObject.mType) {
		case PlayObject.ALADIN_PLAY:
			if (mFailObject.mArrays == null || mFailObject.mArrays.size() <= 0) {
				break;
			}
			BaiduMp3MusicFile bmmf = new BaiduMp3MusicFile();
			Song song = mFailObject.mArrays.get(0);
			if (song != null) {
				bmmf.mId_1 = song.songId;
				bmmf.mIdInMusicInfo = song.songId;
				bmmf.mTrackName = song.songName;
				bmmf.mArtistName = song.artistName;
				playSingleOnlineMusic(
						TingApplication.getAppContext(),
						bmmf,
						TingApplication.getAppContext().getString(
								R.string.aladdin_string),
						TingApplication.getAppContext().getString(
								R.string.aladdin_string));
			}
			break;
		default:
			LogUtil.v("have not beean developed");
			break;
		}
	}

	/**
	 * Clears any pending failed request, because a play has now reached the player, and asks the
	 * main UI to show the player.
	 */
	private static void gotoMusicPlayingActivity2() {

		sCurrentFailObject = null;
		Intent intent = new Intent(TingApplication.getAppContext(),
				MusicPlayingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		UIMain uiMain = UIMain.getUIMain();

		uiMain.showPlayer();

		Fragment f = uiMain.getPlayerFragment();

		boolean isSucess = (f instanceof PlayerFragment);
	}

	public static String getArtistName() {
		if (sService != null) {
			try {
				return sService.getArtistName();
			} catch (Throwable e) {

			}
		}
		return "";
	}

	public static String getAlbumName() {
		if (sService != null) {
			try {
				return sService.getAlbumName();
			} catch (Throwable e) {

			}
		}
		return "";
	}

	public static String getTrackName() {
		if (sService != null) {
			try {
				return sService.getAudioName();
			} catch (Throwable e) {

			}
		}
		return "";
	}

	/**
	 * Two null lists count as equal. Otherwise, ArrayList.equals compares element by element in
	 * order using Song.equals, so the same songs in a different order count as different lists.
	 */
	private static boolean isSameSongList(ArrayList<Song> oldList,
			ArrayList<Song> currentList) {
		if (oldList == null) {
			return currentList == null;
		} else {
			return oldList.equals(currentList);
		}
	}

	/**
	 * Index -1 turns equalizer auto-set on, and any other index turns it off. The index is saved
	 * to preferences even when the service is unbound.
	 */
	public static void useEQpreset(int nPresetIndex) {
		PreferencesController mPreferencesController = new PreferencesController(
				TingApplication.getAppContext());
		if (nPresetIndex != -1) {
			if (mPreferencesController.isEqualizerAutoSet()) {
				mPreferencesController.enaleEqualizerAutoSet(false);
			}
		} else {
			mPreferencesController.enaleEqualizerAutoSet(true);
		}
		mPreferencesController.setEqulaizerLevel(nPresetIndex);
		if (sService != null) {
			try {
				sService.useEQpreset(nPresetIndex);
			} catch (Throwable e) {
			}
		} else {
			LogUtil.v("sService is null");
		}

	}

	/**
	 * Only nAngle is forwarded to the service.
	 */
	public static void setSurroundLevel(int nAngle, int fx_len) {
		if (sService != null) {
			try {
				sService.setSurroundLevel(nAngle);
			} catch (Throwable e) {
			}
		} else {
			LogUtil.v("sService is null");
		}
	}

	/**
	 * The service fills the caller's array; when unbound, the array is left as passed in.
	 */
	public static void getSurroundLevelRange(int[] range) {
		if (sService != null) {
			try {
				sService.getSurroundLevelRange(range);
			} catch (Throwable e) {
			}
		} else {
			LogUtil.v("sService is null");
		}
	}

	public static void enableEffect(int nEffectType, boolean bEnable) {
		if (sService != null) {
			try {
				sService.enableEffect(nEffectType, bEnable);
			} catch (Throwable e) {
			}
		} else {
			LogUtil.v("sService is null");
		}
	}

	public static void getFreqValueRange(int[] range) {
		if (sService != null) {
			try {
				sService.getFreqValueRange(range);
			} catch (Throwable e) {
			}
		} else {
			LogUtil.v("sService is null");
		}
	}

	public static void getFreqData(int nSize, int[] data) {
		if (sService != null) {
			try {
				sService.getFreqData(nSize, data);
			} catch (Throwable e) {
			}
		} else {
			LogUtil.v("sService is null");
		}
	}

	public static void enableAllEffect(boolean bEnable) {
		if (sService != null) {
			try {
				sService.enableAllEffect(bEnable);
			} catch (Throwable e) {
			}
		} else {
			LogUtil.v("sService is null");
		}
	}

	/**
	 * Returns 0 when unbound or when the remote call fails.
	 */
	public static int getEQNumberOfBands() {
		if (sService != null) {
			try {
				return sService.getEQNumberOfBands();
			} catch (Throwable e) {
			}
		} else {
			LogUtil.v("sService is null");
		}
		return 0;
	}

	public static void getEQBandLevelRange(int[] range) {
		if (sService != null) {
			try {
				sService.getEQBandLevelRange(range);
			} catch (Throwable e) {
			}
		} else {
			LogUtil.v("sService is null");
		}
	}

	public static void setEQBandLevel(int band, int level) {
		if (sService != null) {
			try {
				sService.setEQBandLevel(band, level);
			} catch (Throwable e) {
			}
		} else {
			LogUtil.v("sService is null");
		}
	}

	/**
	 * Shared zero-length result of getSongIdList, returned to every caller that passes null or an
	 * empty list.
	 */
	private static final long[] sLongEmptyList = new long[0];
}
