/*
 * Lets adapters report a row action, such as delete, with its position and song.
 */
package com.baidu.music.common.widget.popup;

import com.baidu.music.common.player.Song;

public interface ListPopupAdapterCallback {
	/** 删除操作 */
	int TYPE_DELETE = 0;
	
	void onAdapterItemClick(int type, int position, Song file);
}
