/*
 * Declares one no-argument callback that asks for a UI refresh.
 */
package com.baidu.music.ui.favorites;

public interface FavUiListener {
	public void notifyRefreshUi();
}
