/*
 * Callback for clicks on search items, passing the clicked view and its index.
 */
package com.baidu.music.ui.search.listener;

import android.view.View;

/**
 * 搜索模块的 Item listener
 * 
 */
public interface SearchItemClickListener {
    public void ItemClick(View view, int index);
}
