package com.baidu.music.ui.songRecognition.po;

import com.baidu.music.common.database.annotation.Id;
import com.baidu.music.common.database.annotation.Property;
import com.baidu.music.common.database.annotation.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * One song recognized before, kept in the history (a MusicDb table). The history is ordered by
 * modifyTime, which a repeated recognition of the same song refreshes.
 */
@Table(name = "song_recognition_record")
public class SongRecognitionRecordPo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Row id, set by the database on save. */
	@Id(column = "id")
	public Integer id;

	@Property(column = "songId")
	public Long songId;

	@Property(column = "title")
	public String title;

	@Property(column = "artist")
	public String artist;

	@Property(column = "album")
	public String album;

	/** When the song was last recognized. */
	@Property(column = "modifyTime")
	public Date modifyTime = new Date();

	/** The same stored record: the adapter's rows hold records read before the list was read again. */
	@Override
	public boolean equals(Object o) {
		return this == o || (o instanceof SongRecognitionRecordPo && id != null
				&& id.equals(((SongRecognitionRecordPo) o).id));
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "SongRecognitionRecordPo[id=" + id + ", songId=" + songId + ", title=" + title
				+ ", artist=" + artist + ", album=" + album + ", modifyTime=" + modifyTime + "]";
	}
}
