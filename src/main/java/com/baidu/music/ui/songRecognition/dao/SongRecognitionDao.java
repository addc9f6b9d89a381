/*
 * Saves recognition records without duplicating a song. A new entity, one with a null id, is first
 * matched by songId and then by the title and artist pair. On a match, the first stored row only
 * gets a fresh modifyTime and is updated; with no match, the entity is inserted. An entity that
 * already has an id is stamped and updated directly. For example, recognizing the same song twice
 * leaves one row whose modifyTime is the later time.
 */
package com.baidu.music.ui.songRecognition.dao;

import android.content.Context;

import com.baidu.music.common.database.BaseDao;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.ui.songRecognition.po.SongRecognitionRecordPo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 歌曲识别数据库操作Dao
 */
public class SongRecognitionDao extends BaseDao<SongRecognitionRecordPo, Integer> {

	public static final String TAG = SongRecognitionDao.class.getSimpleName();

	public SongRecognitionDao(Context context) {
		super(context, SongRecognitionRecordPo.class);
	}

	/**
	 * 如果是新对象，先按songId、再按title/artist查找已有记录，找到则更新其修改时间，否则新增；<br>
	 * 如果已有id则直接更新，同时更新修改时间
	 * 
	 * @param entity
	 * @return 返回的是存储的对象，不可用于做标识对比
	 */
	public SongRecognitionRecordPo saveOrUpdate(SongRecognitionRecordPo entity) {
		LogUtil.i(TAG, "saveOrUpdate, entity=" + entity);

		if (entity.id == null) {
			Map<String, Object> map = new HashMap<String, Object>(1);
			map.put("songId", entity.songId);
			List<SongRecognitionRecordPo> list = super.find(map);
			LogUtil.i(TAG, "saveOrUpdate, match songId, count=" + list.size());
			// Only the first match is touched; any other rows with the same songId stay as they
			// are.
			if ((list != null) && (list.size() > 0)) {
				// Reassigning entity drops the incoming field values, so a new title or album is
				// not written; the stored row is what gets updated and returned.
				entity = list.get(0);
				entity.modifyTime = new Date();
				super.update(entity);
			} else {
				map.clear();
				map.put("title", entity.title);
				map.put("artist", entity.artist);
				List<SongRecognitionRecordPo> list1 = super.find(map);
				LogUtil.i(TAG, "saveOrUpdate, match title/artist, count=" + list1.size());
				if ((list1 != null) && (list1.size() > 0)) {
					entity = list1.get(0);
					entity.modifyTime = new Date();
					super.update(entity);
				} else {
					LogUtil.d(TAG, "saveOrUpdate, do insert");
					super.save(entity);
				}
			}
		} else {
			// Entities that already have an id skip the duplicate search entirely.
			entity.modifyTime = new Date();
			super.update(entity);
		}

		return entity;
	}
	
}
