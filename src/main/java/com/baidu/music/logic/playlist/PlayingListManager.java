/*
 * Holds the app-wide queue of songs being played and the index of the current one. It picks the
 * next or previous index through the IPlayPostionGenerator that the play mode selects.
 * setPlayList, loadSavePlayList and the delete methods change mList under its own lock and refresh
 * the cached mListSize, and all but loadSavePlayList notify registered listeners. The navigation
 * methods return a Song, or one of three sentinel songs when there is no real index. The queue is
 * written to a file only while a local song is current, and loadPreviousPlayList restores it from
 * that file or else from the local music database.
 */
package com.baidu.music.logic.playlist;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.service.MusicPlayService;
import com.baidu.music.common.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

/**
 * 播放列表管理
 */
public class PlayingListManager {

	private static final String TAG = "PlayingListManager";

	/**
	 * Sentinel songs returned instead of null, so they must be compared by identity, as
	 * isPlayingSong does with ILLEGAL_SONG.
	 */
	public static final Song ILLEGAL_SONG = new Song();
	public static final Song END_SONG = new Song();
	public static final Song START_SONG = new Song();


	/**
	 * Mode values stored by setPlayMode and read from the "play_default_mode" preference in the
	 * constructor; each one selects a single generator.
	 */
	public static final int PLAY_MODE_SEQU = 1;
	public static final int PLAY_MODE_ALL_REPEAT = 2;
	public static final int PLAY_MODE_SINGLE_REPEAT = 3;
	public static final int PLAY_MODE_RANDOM = 4;

	private int mCurrentPosition;
	
	/**
	 * Generator for the current mode. The four below are created once and reused, so the random
	 * generator keeps its state across mode switches.
	 */
	private IPlayPostionGenerator mPlayPostionGenerator;
	private RepeatAllPostionGenerator mRepeatAllPg = new RepeatAllPostionGenerator();
	private RepeatSinglePostionGenerator mRepeatSingglePg = new RepeatSinglePostionGenerator();
	private PlayRandomPositionGenerator mPlayRandomPg = new PlayRandomPositionGenerator();
	private PlayAllPositionGenerator mPlayAllPg = new PlayAllPositionGenerator();
	private int mPlayMode = PLAY_MODE_ALL_REPEAT;

	/**
	 * mListSize caches mList.size() and is the count the generators receive; every change to mList
	 * in this class updates it inside the mList lock.
	 */
	private ArrayList<Song> mList = new ArrayList<Song>();
	private int mListSize = 0;

	private ArrayList<OnPlayListChangedListener> mListeners = new ArrayList<OnPlayListChangedListener>();

	private Context mContext;

	private boolean mIsPlaying;

	// 静态实例
	private static PlayingListManager mInstance;

	// 播放列表持久化文件
	private static final String PLAYLIST_SER = EnvironmentUtilities.getTingHomePath()+File.separator + "playlist.ser";


	
	/**
	 * Columns requested from the local music table by loadDefaultLocalList.
	 */
	private static final String[] SONG_PROJECTION = new String[] {
		"_id", "title", "duration",
		"artist", "album", "_size",
		"have_high", "all_rates",
		"song_id", "_data"};
	

	private PlayingListManager(Context context) {
		int playmode = MusicUtils.getIntPref(context, "play_default_mode", PLAY_MODE_ALL_REPEAT);
		setPlayMode(playmode);
		mContext = context;
	}

	/**
	 * The context from the first call is kept, and contexts passed in later calls are ignored.
	 */
	public static PlayingListManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PlayingListManager(context);
		}
		return mInstance;
	}

	/**
	 * Replaces the queue with the elements of list, so a null or empty list gives an empty queue.
	 * The position resets to 0 and the random generator is re-initialised with the new size.
	 */
	public void setPlayList(ArrayList<Song> list) {
		synchronized (mList) {
			mList.clear();
			if (list != null && !list.isEmpty()) {
				mList.addAll(list);
			}
			mListSize = mList.size();
			mCurrentPosition = 0;
			mPlayRandomPg.init(mListSize);
			notifyPlayListChanged();
		}
	}

	/**
	 * There is no range check here; an out-of-range value makes getCurrentSongSource return
	 * ILLEGAL_SONG.
	 */
	public void setStartPosition(int position) {
		mCurrentPosition = position;
	}
	
	public Song getCurrentSongSource() { 
		Song song;
		synchronized (mList) {
		    if (mCurrentPosition < 0 || mCurrentPosition >= mList.size()) {
		    	song = ILLEGAL_SONG;
		    } else {
				song = mList.get(mCurrentPosition);
		    }
        }
		return song;
	}

	/**
	 * Steps forward from mCurrentPosition under the current play mode. The generator is asked
	 * outside the mList lock, and its error codes become END_SONG or ILLEGAL_SONG.
	 */
	public Song getNextSongSource(int cause) {
		Song song;
		int pos = getPreOrNextPostion(true, cause);
		// Only a real index moves the current position.
		if (pos == IPlayPostionGenerator.ERROR_REACH_END) {
			song = END_SONG;
		} else if (pos == IPlayPostionGenerator.ERROR_ILLEGAL_POSITION) {
			song = ILLEGAL_SONG;
		} else {
			synchronized (mList) {
				mCurrentPosition = pos;
				song = mList.get(pos);
			}
		}
		return song;
	}

	/**
	 * Works like getNextSongSource but backward, returning START_SONG for the generator's start
	 * code; under repeat-all, position 0 wraps to the last song instead.
	 */
	public Song getPreSongSource() {
		Song song;
		int pos = getPreOrNextPostion(false);
		if (pos == IPlayPostionGenerator.ERROR_START_POSITION) {
			song = START_SONG;
		} else if (pos == IPlayPostionGenerator.ERROR_ILLEGAL_POSITION) {
			song = ILLEGAL_SONG;
		} else {
            synchronized (mList) {
			    mCurrentPosition = pos;
			    song = mList.get(pos);
            }
		}
		return song;
	}
	
	/**
	 * Reads without the mList lock and leaves mCurrentPosition unchanged; an out-of-range position
	 * gives ILLEGAL_SONG.
	 */
	public Song getSongSourceAtPosition(int position){
		Song song;
		if (position >= 0 && position < mList.size()) {
			song = mList.get(position);
		}else {
			song = ILLEGAL_SONG;
		}
		return song;
	}
	
	/**
	 * Passes an in-range position to the active generator together with the cached mListSize; the
	 * repeat-all generator ignores it.
	 */
	public void recordPlayPosition(int position){
		if(position >= 0 && position < mList.size()) {
			mPlayPostionGenerator.recordListPosition(mListSize, position);
		}
	}

	private int getPreOrNextPostion(boolean isNext) {
		return getPreOrNextPostion(isNext, -1);
	}
	
	private int getPreOrNextPostion(boolean isNext, int from) {
		// Falls back to repeat-all if no generator has been set.
		if(mPlayPostionGenerator == null){
			mPlayPostionGenerator = mRepeatAllPg;
		}
		// isforce is true only when from is 0. The one-argument overload passes -1 and
		// getNextSongSource passes its cause, so only a cause of 0 sets it.
		int nextPostion = isNext ? mPlayPostionGenerator.getNextSongPosition(mListSize, mCurrentPosition,from == 0) 
			: mPlayPostionGenerator.getPreSongPosition(mListSize, mCurrentPosition);
		return nextPostion;
	}

	/**
	 * Duplicates, judged by equals, are ignored.
	 */
	public void registerPlayListChangedListener(OnPlayListChangedListener listener) {
		synchronized (mListeners) {
			if (mListeners != null && !mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}
	
	public void unregisterPlayListChangedListener(OnPlayListChangedListener listener) {
		synchronized (mListeners) {
			if (mListeners != null) {
				mListeners.remove(listener);
			}
		}
	}
	
	private void notifyPlayListChanged() {
		synchronized (mListeners) {
			if (mListeners != null && !mListeners.isEmpty()) {
				for (OnPlayListChangedListener listener : mListeners) {
					listener.onPlayListChanged();
				}
			}
		}
	}

	/**
	 * Swaps only which prebuilt generator is used, leaving mCurrentPosition unchanged. An unknown
	 * mode is still stored and returned by getPlayMode, but it behaves as repeat-all.
	 */
	public void setPlayMode(int mode) {
		mPlayMode = mode;
		switch (mode) {
		case PLAY_MODE_SEQU:
			mPlayPostionGenerator = mPlayAllPg;
			break;
		case PLAY_MODE_ALL_REPEAT:
			mPlayPostionGenerator = mRepeatAllPg;
			break;
		case PLAY_MODE_SINGLE_REPEAT:
			mPlayPostionGenerator = mRepeatSingglePg;
			break;
		case PLAY_MODE_RANDOM:
			mPlayPostionGenerator = mPlayRandomPg;
			break;
		default:
			mPlayPostionGenerator = mRepeatAllPg;
			break;
		}
	}
	
	/**
	 * Draws a start index from the random generator as if stepping from 0 without isforce, and
	 * stores it without a range check.
	 */
	public void setRandomStartPosition (){
		if (mList != null) {
			mCurrentPosition = mPlayRandomPg.getNextSongPosition(mList.size(), 0, false);
		}
	}

	public int getPlayMode() {
		return mPlayMode;
	}
	
	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	/**
	 * Returns the internal list itself, so direct changes by callers neither update mListSize nor
	 * notify listeners.
	 */
	public ArrayList<Song> getPlayList() {
		return mList;
	}

	/**
	 * Does nothing once the queue has songs. The saved file is tried first and the local library
	 * second; on the library path listeners are notified twice, once by setPlayList and once
	 * below.
	 */
	public void loadPreviousPlayList() {
		if (mListSize == 0) {
			loadSavePlayList();
			if (mListSize == 0) {
				setPlayList(loadDefaultLocalList());
			}
			notifyPlayListChanged();
		}
	}

	/**
	 * 保存当前列表
	 */
	public void savePlayList() {
		Song song = getCurrentSongSource();
		// Nothing is saved unless the current song is a local one.
		if (song == null || song.type != Song.TYPE_LOCAL) {
			return;
		}

		FileOutputStream fs = null;
		ObjectOutputStream os = null;
		try {

			// Position and list are written as one object so that loadSavePlayList restores both
			// together; any error is only printed.
			PlayListObject plo = new PlayListObject(mCurrentPosition, mList);
			fs = new FileOutputStream(PLAYLIST_SER);
			os = new ObjectOutputStream(fs);
			os.writeObject(plo);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 读取保存的列表
	 */
	public void loadSavePlayList() {

		// With no saved file the queue is left untouched.
		File file = new File(PLAYLIST_SER);
		if (!file.exists()) {
			return;
		}

		FileInputStream fs = null;
		ObjectInputStream ois = null;
		try {
			fs = new FileInputStream(file);
			// resolveClass runs for each class named in the stream. Any name failing
			// isPlayListClass aborts readObject with InvalidClassException, which is caught below,
			// so mList keeps its previous contents.
			ois = new ObjectInputStream(fs) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isPlayListClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in playlist");
					}
					return super.resolveClass(desc);
				}
			};
			PlayListObject plo = (PlayListObject) ois.readObject();

			synchronized (mList) {
				mList.clear();
				if (plo.list != null) {
					mList.addAll(plo.list);
				}
				mListSize = mList.size();
				mCurrentPosition = plo.position;
				// The restored position is used as stored, with no check against the new size.
				mPlayRandomPg.init(mListSize);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The file is deleted whether or not reading succeeded, so a saved queue is restored at
		// most once until savePlayList writes it again.
		file.delete();
	}

	/**
	 * Accepts a serialized class name by its package. Array prefixes are stripped first; a
	 * one-letter remainder is a primitive element type, so "[[I" becomes "I" and passes.
	 * "[Ljava.util.ArrayList;" becomes "java.util.ArrayList" and passes the prefix test.
	 */
	private static boolean isPlayListClass(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() == 1) {
			return true;
		}
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("java.lang.") || n.startsWith("java.util.") || n.startsWith("com.baidu.music.");
	}

	/**
	 * 加载默认的本地列表 初始化时
	 */
	private ArrayList<Song> loadDefaultLocalList() {
		// Returns the filled list when the query gives rows, and whatever was read so far if an
		// exception occurs. It returns null when the cursor is null or empty, which setPlayList
		// treats as an empty queue.
		ArrayList<Song> list = new ArrayList<Song>();
		Cursor c = null;
		try {
			// Songs are ordered by the upper-cased title_key, ascending.
			String sortLetter = "UPPER(title_key) ASC ";
			c = mContext.getContentResolver().query(TingMp3DB.MusicInfoColumns.getContentUri(),
				SONG_PROJECTION, null, null, sortLetter);

			if (c != null && c.getCount() != 0) {
				while (c.moveToNext()) {
					Song s = new Song();
					s.updateSongInfoFromLoaclCursor(c);
					list.add(s);
				}
				return list;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return list;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}


	public boolean isPlayingListEmpty() {
		return mList == null || mList.isEmpty();
	}

	public boolean isPlayingSong(Song song) {
		boolean playing = false;
		if (song != null) {
			Song playingSong = getCurrentSongSource();
			// ILLEGAL_SONG never counts as playing; local songs match by dbId, all others by
			// songId.
			if (playingSong != null && playingSong != ILLEGAL_SONG && song.type == playingSong.type) {
				if (song.type == Song.TYPE_LOCAL) {
					playing = song.dbId == playingSong.dbId;
				} else {
					playing = song.songId == playingSong.songId;
				}
			}
		}
		
		return playing;
	}
	
	/**
	 * 从列表中删除歌曲
	 */
	public void deleteSongByDbId(final long[] dbIds) {

		if (dbIds == null || dbIds.length == 0) {
			return;
		}

		boolean needToReplay = false;

		// currentPositionOffset counts the matches before mCurrentPosition, so the current song
		// can keep its place after the removals.
		int index = 0;
		int currentPositionOffset = 0; //当前播放索引偏移值
		final ArrayList<Integer> needToDeleteSongsIndex = new ArrayList<Integer>();

		synchronized (mList) {
			// Each song is checked against every id. The break stops at the first match, so an
			// index is listed once even if dbIds repeats an id.
			for(Song song : mList){

				for(long dbId : dbIds ){
					if(song.type == Song.TYPE_LOCAL && song.dbId == dbId){
						needToDeleteSongsIndex.add(index);
						if(index == mCurrentPosition){
							needToReplay = true;
						}
						if(index < mCurrentPosition){
							currentPositionOffset ++;
						}
						break;
					}
				}
				index++;
			}

			// When nothing matches, the method returns without notifying listeners.
			if( needToDeleteSongsIndex.isEmpty()){
				return;
			}

			// 从后往前删除, 避免索引偏移
			for (int k = needToDeleteSongsIndex.size() - 1; k >= 0; k--) {
				mList.remove((int) needToDeleteSongsIndex.get(k));
			}

			mListSize = mList.size();
			// E.g. with a,b,c,d,e, current 3 and matches at 1 and 3, the offset is 1 and the list
			// becomes a,c,e. Current 2 then points to e, the song that followed the deleted
			// current one.
			mCurrentPosition -= currentPositionOffset;

			// The replay is requested while the mList lock is still held, after the position has
			// been adjusted.
			if (needToReplay) {
				replayCurrentSong();
			}
			notifyPlayListChanged();
		}
	}

	/**
	 * 从列表中删除歌曲
	 */
	public void deleteSongByDbId(long dbId) {
		// Only positive ids are searched, and only the first local song with that dbId is removed.
		if (dbId > 0) {
			
			int index = 0;
			synchronized (mList) {
				for(Song song : mList){
					if(song.type == Song.TYPE_LOCAL && song.dbId == dbId){
						break;
					}
					index++;
				}
				// With no match the loop leaves index equal to the list size, so nothing is
				// removed, but listeners are still notified.
				if (index >= 0 && index < mList.size()) {
					mList.remove(index);
					// mCurrentPosition is kept, so it now names the song that followed the removed
					// one; the replay is requested before mListSize is refreshed.
					if(index == mCurrentPosition){
						replayCurrentSong();
					}
					if(index < mCurrentPosition){
						mCurrentPosition--;
					}
					mListSize = mList.size();
				}
				notifyPlayListChanged();
			}
		}
	}

	/**
	 * 从列表中删除歌曲
	 */
	public void deleteSongBySongId(long songId) {

			// Follows the same steps as deleteSongByDbId(long), but matches the first online song
			// by songId, with no check on the id's value.
			int index = 0;
			synchronized (mList) {
				for(Song song : mList){
					if(song.type == Song.TYPE_ONLINE && song.songId == songId){
						break;
					}
					index++;
				}
				if (index >= 0 && index < mList.size()) {
					mList.remove(index);
					if(index == mCurrentPosition){
						replayCurrentSong();
					}
					if(index < mCurrentPosition){
						mCurrentPosition--;
					}
					mListSize = mList.size();
				}
				notifyPlayListChanged();
			}
	}

	/**
	 * 从列表中删除歌曲
	 */
	public void deleteSong(Song deletesong) {

			// Uses the same removal and position update as the other single-song deletes.
			// deletesong must be non-null because its type is read for each song.
			int index = 0;
			synchronized (mList) {
				for(Song song : mList){
					// A song matches only with an equal type, and then by songId for an online song
					// or dbId for a local one; other types never match.
					if(deletesong.type != song.type){
						index++;
					}else{
						if((song.type == Song.TYPE_ONLINE && song.songId == deletesong.songId)
								|| (song.type == Song.TYPE_LOCAL && song.dbId == deletesong.dbId)){
							break;

						}else{
							index++;
						}
					}
				}
				if (index >= 0 && index < mList.size()) {
					mList.remove(index);
					if(index == mCurrentPosition){
						replayCurrentSong();
					}
					if(index < mCurrentPosition){
						mCurrentPosition--;
					}
					mListSize = mList.size();
				}
				notifyPlayListChanged();
			}
	}

	/**
	 * 如果正在播放 则重置当前歌曲播放
	 */
	private void replayCurrentSong() {
		// Only a playing queue is restarted, by sending MusicPlayService the command extra
		// "replay_current".
		if (mIsPlaying) {
			Intent i = new Intent(mContext,MusicPlayService.class);
			i.putExtra("command", "replay_current");
			mContext.startService(i);
		}
	}

	/**
	 * Callers set this flag, and it is read by replayCurrentSong and isPlaying.
	 */
	public void setIsPlaying(boolean isplaying) {
		LogUtil.d(TAG, "setIsPlaying: "+isplaying);
		mIsPlaying = isplaying;
	}
	
	public boolean isPlaying() {
		LogUtil.d(TAG, "isPlaying: "+mIsPlaying);
		return mIsPlaying;
	}
	/**
	 * 列表改变监听器
	 * 
	 */
	public interface OnPlayListChangedListener {
		/**
		 * Called synchronously while mListeners is locked; from setPlayList and the deletes it is
		 * also called while mList is locked.
		 */
		public void onPlayListChanged();
	}

}
