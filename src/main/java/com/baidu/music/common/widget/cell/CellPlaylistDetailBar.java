/*
 * A horizontal bar that, once inflated, looks up optional child views for download-all,
 * favourite-all and two artist tabs, and sends their clicks to one listener set from outside.
 * onFinishInflate binds the children and registers the bar itself as their click handler. onClick
 * picks a private helper by view id, and the helper forwards to the listener only when one has
 * been set, so clicks before setOnFavAndDownloadListener do nothing.
 */
package com.baidu.music.common.widget.cell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixderex.mp3.oemc.android.R;

public class CellPlaylistDetailBar extends LinearLayout implements
		View.OnClickListener {
	public View head_downloadall;
	public View head_favall;
	public View head_container;
	
	public View mAristSongView;
	public View mArtistAlbumView;

	public CellPlaylistDetailBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		head_downloadall = findViewById(R.id.head_downloadall);
		head_favall = findViewById(R.id.head_favall);
		// This container is only looked up and exposed; it gets no click listener.
		head_container = findViewById(R.id.btn_fav_download);
		// Each lookup can return null when the inflated layout lacks that id, so a layout may hold
		// only some of these views.
		if (null != head_downloadall) {
			head_downloadall.setOnClickListener(this);
		}
		if (null != head_favall) {
			head_favall.setOnClickListener(this);
		}
		
		mAristSongView = findViewById(R.id.singer_tabs_songs);
		mArtistAlbumView = findViewById(R.id.singer_tabs_albums);
		if (null != mAristSongView) {
			mAristSongView.setOnClickListener(this);
		}
		if (null != mArtistAlbumView) {
			mArtistAlbumView.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Any Throwable raised by the listener is caught and printed here, so it does not leave
		// the click dispatch.
		try {
			switch (v.getId()) {
			case R.id.head_favall:
				doFav();
				break;
			case R.id.head_downloadall:
				doDownload();
				break;
			case R.id.singer_tabs_songs:
				doClickSingerSong();
				break;
			case R.id.singer_tabs_albums:
				doClickSingerAlbum();
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null until set; every helper below checks it before calling.
	 */
	private OnFavAndDownloadListener onFavAndDownloadListener;
	
	public interface OnFavAndDownloadListener{
		public void doDownload();
		public void doFav();
		
		public void doClickSingerSong();
		public void doClickSingerAlbum();
	}
	
	public void setOnFavAndDownloadListener(OnFavAndDownloadListener listener){
		this.onFavAndDownloadListener = listener;
	}
	
	private void doDownload(){
		if(null != onFavAndDownloadListener){
			onFavAndDownloadListener.doDownload();
		}
	}
	
	private void doFav(){
		if(null != onFavAndDownloadListener){
			onFavAndDownloadListener.doFav();
		}
	}
	
	private void doClickSingerSong(){
		if(null != onFavAndDownloadListener){
			onFavAndDownloadListener.doClickSingerSong();
		}
	}
	
	private void doClickSingerAlbum(){
		if(null != onFavAndDownloadListener){
			onFavAndDownloadListener.doClickSingerAlbum();
		}
	}

}
