/*
 * Serializable pair of a song list and a current position within it. toString lists the song names
 * after the position, but returns "list is empty" without the position when the list is null or
 * empty.
 */
package com.baidu.music.logic.playlist;

import com.baidu.music.common.player.Song;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 序列化的列表对象
 *
 */
public class PlayListObject implements Serializable{
	
	/**
	 * Java serialization compares this value when reading objects back; the list serializes only
	 * if every Song in it does.
	 */
	private static final long serialVersionUID = -8471590641228779037L;

	public PlayListObject() {
	}
	
	public PlayListObject(int pos, ArrayList<Song> songs) {
		position = pos;
		list = songs;
	}
	
	public int position;
	public ArrayList<Song> list;
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("position: " ).append(position);
		if (list != null && !list.isEmpty()) {
			for (Song song : list) {
				sb.append("songname: ").append(song.songName).append(";");
			}
		} else {
			return "list is empty";
		}
		return sb.toString();
	}
}
