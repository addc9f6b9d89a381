/*
 * Callbacks a search screen implements for text search, voice search and a search carrying an auto
 * flag.
 */
package com.baidu.music.ui.search.listener;

/**
 * 搜索模块的 继承模块需要实现的 Listener
 * 
 */
public interface SearchListener {
    public void doTextSearch(String keyWord);

    public void doVoiceSearch();

    public void onSearch(String word, boolean isAuto);
}
