/*
 * Static store with a copy of the play list shared by all adapter instances, offering
 * range-checked lookups. Songs are located by reference identity, giving -1 when absent or when
 * the list is empty. update and getPlayingId hold a separate playing id that no list method reads.
 */
package com.baidu.music.ui.player;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.CollectionUtil;

import java.util.ArrayList;

public class PlaylistHelper {
	private static ArrayList<Song> mArrayList = new ArrayList<Song>();
	private static long mPlayingId;

	/**
	 * Copies the entries instead of keeping the list, so later changes to the source need another
	 * setList call.
	 */
	public static void setList(ArrayList<Song> list) {
		mArrayList.clear();
		if (list != null && !list.isEmpty()) {
			mArrayList.addAll(list);
		}
	}

	/**
	 * Returns null for a negative or out-of-range position and for an empty list.
	 */
	public static Song getItem(int position) {
		return (!CollectionUtil.isEmpty(mArrayList) && (position >= 0)
				&& (position < mArrayList.size()) ? mArrayList.get(position)
				: null);
	}

	public static int getPositionBySong(Song s) {
		if (mArrayList == null || mArrayList.isEmpty()) {
			return -1;
		} else {
			int position = 0;
			for (Song song : mArrayList) {
				if (song == s) {
					return position;
				}
				position++;
			}
			return -1;
		}
	}

	public static int getCount() {
		return (CollectionUtil.isEmpty(mArrayList) ? 0 : mArrayList.size());
	}

	public static void update(long id) {
		mPlayingId = id;
	}

	public static long getPlayingId() {
		return mPlayingId;
	}
}
