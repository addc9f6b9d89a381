/*
 * Lets the user replace the current song's cover image and lyric with ones found online, using the
 * new song and artist names passed in the launching Intent as search terms. A first background
 * thread fetches candidate songs. The Handler then turns them into mPicData and mLrcData on the
 * main thread. A second thread downloads each lyric's text before the Handler builds the image
 * grid and lyric thumbnails. Both lists keep index 0 for a placeholder meaning "remove the current
 * one", so a size of 1 means nothing was found; on save, the chosen files take the names built
 * from the current song, artist and album, and broadcasts ask other components to refresh.
 */
package com.baidu.music.ui.player;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FileUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.LrcThumbView;
import com.baidu.music.common.widget.cell.CellListLoading;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.loader.lyric.LyricController;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.Lyric;
import com.baidu.music.logic.model.LyricPicMulti;
import com.baidu.music.logic.model.LyricSentence;
import com.baidu.music.logic.online.LyricPicController;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchLyricPicActivity extends BaseMusicActicity implements
		View.OnClickListener {
	
	/**
	 * Extra keys on the broadcast sent by notifyChange.
	 */
	public static final String NOTIFY_AUDIONAME = "notify_audioname";
    public static final String NOTIFY_ARTISTNAME = "notify_artistname";
    public static final String NOTIFY_ID = "notify_id";
    public static final String NOTIFY_PLAYLIST_LENGTH = "notify_playlist_length";
	
	/**
	 * Message codes for mHandler: search success moves on to the lyric download, failure shows the
	 * empty state, and lyric success ends loading and fills the views.
	 */
	private static final int MSG_GET_LRCPIC_SUCC = 1;
	private static final int MSG_GET_LRCPIC_FAIL = 2;
	private static final int MSG_GET_LYRIC_SUCC = 3;
	private AlbumImageAdapter mPicAdapter = null;
	private View mLoadContainer;
	public CellListLoading mLoadView;
	private TextView mNoLrc;
	private TextView mNoPic;
	private TextView mLrcCnt;
	private TextView mPicCnt;
	private TextView mOKButton;
	private TextView mConfirmButton;
	private TextView mCancelButton;
	private GridView mPicGrid;
	private String mNewSongName;
	private String mNewArtistName;
	/**
	 * The current song, artist and album, whose image and lyric files are replaced on save;
	 * mNewSongName and mNewArtistName are only used as search terms.
	 */
	private String mSongName;
	private String mArtistName;
	private String mAlbumName;
	private String mSongPath;
	private LyricPicMulti mLrcPic;
	/**
	 * Index 0 of this list and of mPicData is a placeholder added by processLrcPicResult; real
	 * results start at 1.
	 */
	private List<LyricData> mLrcData = new ArrayList<LyricData>();
	private List<String> mPicData = new ArrayList<String>();
	/**
	 * Grid column width and spacing in dp, converted by dip2px in refreshImage.
	 */
	private int AlbumcolumnWidth = 100;
    private int horizontalSpacing = 8;
    /**
     * Index of the chosen lyric, set by onLrcClick; it starts on the first real result, after the
     * placeholder.
     */
    private int mLrcPos = 1;
	
	public class LyricData {
		public long songid;
		public String songName;
		public String artistName;
		public String LyricStr;
		public String LyricLink;
	}
	
	public interface ILrcOnClick {
		void OnLrcClick(boolean seledted);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_search_lyricpic);
		
		// getExtras() is used without a null check, so the launching Intent must carry these
		// extras.
		Bundle param = getIntent().getExtras();
		mNewArtistName = param.getString("NewArtistName");
		mNewSongName = param.getString("NewSongName");
		mAlbumName = param.getString("AlbumName");
		mArtistName = param.getString("ArtistName");
		mSongName = param.getString("SongName");
		mSongPath = param.getString("SongPath");
		
		mLoadView = (CellListLoading) findViewById(R.id.loadingview);
		mLoadContainer = findViewById(R.id.fail_load_container);
		mNoLrc = (TextView) findViewById(R.id.no_lrc);
		mNoPic = (TextView) findViewById(R.id.no_pic);
		mLrcCnt = (TextView) findViewById(R.id.lyric_count);
		mPicCnt = (TextView) findViewById(R.id.pic_count);
		
		mOKButton = (TextView) findViewById(R.id.dialog_text_nores_save);
		mConfirmButton = (TextView) findViewById(R.id.dialog_text_save);
		mCancelButton = (TextView) findViewById(R.id.dialog_text_cancel);
        mOKButton.setOnClickListener(this);
        mConfirmButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        
        mPicGrid = (GridView) findViewById(R.id.pic_grid);
        mPicAdapter = new AlbumImageAdapter(this);
        mPicAdapter.setImageFetcher(ImageFetcher.getInstance(this));
        mPicAdapter.setImages(mPicData);
        mPicGrid.setAdapter(mPicAdapter);
        // A tap only records the position in the adapter; onSaveImage reads it back.
        mPicGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                mPicAdapter.setSelectPos(position);
            }
        });
        
        getLyricPicFromNet();
	}
	
	private void getLyricPicFromNet() {
		showLoadingDialog();
		
		// Runs the lookup off the main thread and posts the outcome through mHandler, so mLrcPic
		// is only read after the message arrives.
		new Thread() {
			public void run() {
				mLrcPic = LyricPicController.getLyricPicMulti(mNewSongName,
						mNewArtistName);
				if (mLrcPic != null && mLrcPic.isAvailable()) {
					Message msg = mHandler.obtainMessage(MSG_GET_LRCPIC_SUCC);
	                mHandler.sendMessage(msg);
	            } else {
	               	Message msg = mHandler.obtainMessage(MSG_GET_LRCPIC_FAIL);
	                mHandler.sendMessage(msg);
	            }
			}
		}.start();
	}
	
	private void getLyricContent() {
		new Thread() {
			public void run() {
				// Starts at 1 to skip the placeholder, which has no link; entries whose lyric
				// fails to load keep a null LyricStr and are dropped later by refreshLyric.
				for (int i = 1; i < mLrcData.size(); i++) {
					LyricData data = mLrcData.get(i);
					Lyric lrc = LyricController.LoadLyricByLink(
							data.songid, data.songName,
							data.artistName, data.LyricLink);
					if (lrc != null) {
						// Joins each sentence's content with a newline; for two sentences "a" and
						// "b" the result is "a\nb\n".
						String str_lyric = "";
						for (int j = 0; j < lrc.getLines(); j++) {
							LyricSentence line = lrc.getSentence(j);
							String lrc_line = line.getContent();
							str_lyric += lrc_line;
							str_lyric += "\n";
						}
						data.LyricStr = str_lyric;
					}
				}
				
				Message msg = mHandler.obtainMessage(MSG_GET_LYRIC_SUCC);
                mHandler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The loading view stays up on success because the lyric download still has to run; it
			// is dismissed only at MSG_GET_LYRIC_SUCC.
			case MSG_GET_LRCPIC_SUCC:
				processLrcPicResult();
				break;
			case MSG_GET_LRCPIC_FAIL:
				dismissLoadingDialog();
				processLrcPicError();
				break;
			case MSG_GET_LYRIC_SUCC:
				dismissLoadingDialog();
				// A size of 1 means only the placeholder is present, so when neither list has real
				// results the failure container is shown instead.
				if (mLrcData.size() <= 1 && mPicData.size() <= 1) {
					onNoLrcPic();
				} else {
					refreshImage();
					refreshLyric();
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_text_save:
			onSaveLrcPic();
			finish();
			break;
		case R.id.dialog_text_cancel:
			finish();
			break;
		// The no-result button and cancel both close without saving.
		case R.id.dialog_text_nores_save:
			finish();
			break;
		}
	}
	
	private void onSaveLrcPic() {
		// A category is saved only if it had real results besides its placeholder.
		if (mPicData.size() > 1)
			onSaveImage();
		if (mLrcData.size() > 1)
			onSaveLyric();
		notifyRefreshWidgetsNotify();
	}
	
	private void onSaveImage() {
		// The stored image, the album one first and otherwise the artist one, is deleted before
		// the choice is applied, so picking the placeholder at index 0 leaves no image.
		String path = MusicImageHelper.checkAlbumLargeMusicImage(mArtistName,
				mAlbumName);
		if (!StringUtils.isEmpty(path)) {
			try {
				File img = new File(path);
				img.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			path = MusicImageHelper.checkArtistLargeMusicImage(mArtistName);
			if (!StringUtils.isEmpty(path)) {
				try {
					File img = new File(path);
					img.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		int index = mPicAdapter.getSelectPos();
		if (index == 0) {
			notifyChange("com.ixderex.mp3.refresh_image");
		} else {
			// ImageParam maps the chosen URL to its local cached file, which is renamed to the
			// large-image name for this artist and album; copying is the fallback when the rename
			// fails.
			ImageParam param = new ImageParam(mPicData.get(index), 0);
			String newpath = param.getLocalPath();
			if (!StringUtils.isEmpty(newpath)) {
				try {
					String basePath = MusicImageHelper.getMusicImagePath();
					String filename = MusicImageHelper
							.formatLargeMusicImageFileName(mArtistName,
									mAlbumName);
					File img = new File(newpath);
					boolean succ = img.renameTo(new File(basePath, filename));
					if (!succ) {
						FileUtils.copyfile(img, new File(basePath, filename));
					}
					Log.e("zds", "zds");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			notifyChange("com.ixderex.mp3.refresh_image");
		}
	}
	
	private void onSaveLyric() {
		LyricData data = mLrcData.get(mLrcPos);
		// A chosen lyric for this same song and artist would build the same file name, so only a
		// refresh is broadcast.
		if (mSongName.equals(data.songName) &&
				mArtistName.equals(data.artistName)) {
			notifyRefreshLyric();
		} else {
			String savePath = EnvironmentUtilities.getTingLyricPath();
    		String ext = "lrc";
    		String fileName = LocalController.buildLyricName(mSongName, mArtistName);
            String saveName = fileName + '.' + ext;
            String path = savePath + EnvironmentUtilities.SYSTEM_SEPARATOR + saveName;
            if (!StringUtils.isEmpty(path)) {
				try {
					// The existing lyric for this song is deleted first, so the chosen file can
					// take its name, and choosing the placeholder leaves none.
					File lrc = new File(path);
					if (lrc != null && lrc.exists())
						lrc.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            
            // When the placeholder is chosen, the lyric file found next to the song file is also
            // deleted, if there is one.
            if (mLrcPos == 0) {
            	if (!StringUtils.isEmpty(mSongPath)) {
            		String extlyricPath = LocalController.getLyricFromExternal(mSongPath);
            		if (!StringUtils.isEmpty(extlyricPath)) {
        				try {
        					File lrc = new File(extlyricPath);
        					if (lrc != null && lrc.exists())
        						lrc.delete();
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        			}
            	}
            	notifyRefreshLyric();
            } else {
            	// The chosen lyric is looked up in the same folder under the name built from its
            	// own song and artist, then renamed, or copied if that fails, to the current
            	// song's name; if it does not exist nothing is written.
            	String newfileName = LocalController.buildLyricName(data.songName,
    					data.artistName);
    			String newsaveName = newfileName + '.' + ext;
    			String newpath = savePath + EnvironmentUtilities.SYSTEM_SEPARATOR
    					+ newsaveName;
    			
    			if (!StringUtils.isEmpty(path)) {
    				try {
    					File lrc = new File(newpath);
    					if (lrc != null && lrc.exists()) {
    						boolean succ = lrc.renameTo(new File(path));
    						if (!succ) {
    							FileUtils.copyfile(lrc, new File(path));
    						}
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    			notifyRefreshLyric();
            }
		}
	}
	
	public void notifyChange(String what) {
		Intent i = new Intent(what);
        // NOTIFY_ID is always -1 here, so receivers can only identify the song by artist and
        // title.
        i.putExtra(NOTIFY_ID, -1);
        i.putExtra(NOTIFY_ARTISTNAME, mArtistName);
        i.putExtra(NOTIFY_AUDIONAME, mSongName);
        sendBroadcast(i);
    }
	
	private void notifyRefreshWidgetsNotify() {
		Intent i = new Intent("refresh_widgets_notify");
        sendBroadcast(i);
    }
	
	private void notifyRefreshLyric() {
		Intent i = new Intent("refresh_lrc_search");
        sendBroadcast(i);
    }
	
	private void processLrcPicResult() {
		mPicData.clear();
		mLrcData.clear();
		
		// Fills image position 0; onSaveImage never reads the list at index 0.
		mPicData.add("http://www.baidu.com");
		LyricData data = new LyricData();
		// The placeholder lyric text is non-empty, so refreshLyric keeps it at position 0.
		data.LyricStr = "关闭歌词";
		mLrcData.add(data);
		
		// Each song adds up to two images and at most one lyric entry; getLyricContent fetches the
		// lyric texts afterwards.
		for (int i = 0; i < mLrcPic.songInfo.length; i++) {
			getPic(mLrcPic.songInfo[i]);
			getLyric(mLrcPic.songInfo[i]);
		}
		
		getLyricContent();
	}
	
	private void processLrcPicError() {
		mPicData.clear();
		mLrcData.clear();
		
		onNoLrcPic();
	}
	
	private void getPic(LyricPicMulti.Song song) {
		// Caps mPicData at 11 entries, the placeholder plus 10 URLs; with six songs that each have
		// both images, the fifth song brings the size to 11 and the sixth adds nothing.
		if (mPicData.size() < 11) {
			if (!StringUtils.isEmpty(song.pic_s500)) {
				mPicData.add(song.pic_s500);
			}

			if (mPicData.size() < 11) {
				if (!StringUtils.isEmpty(song.avatar_s500)) {
					mPicData.add(song.avatar_s500);
				}
			}
		}
	}

	private void getLyric(LyricPicMulti.Song song) {
		// Songs without a lyric link, title or author are skipped; title and author are used to
		// build lyric file names and are compared in onSaveLyric.
		if (StringUtils.isEmpty(song.lyricLink))
            return;
        if (StringUtils.isEmpty(song.title) || StringUtils.isEmpty(song.author))
        	return;

        LyricData data = new LyricData();
        // intValue() narrows the id to int before it is widened into the long field.
        data.songid = song.songId.intValue();
        data.artistName = song.author;
        data.songName = song.title;
        data.LyricLink = song.lyricLink;
        mLrcData.add(data);
    }
	
	private void refreshImage() {
		if (mPicData.size() <= 1) {
			onNoPic();
		} else {
			// The count leaves out the placeholder.
			mPicCnt.setText("共" + String.valueOf(mPicData.size() - 1) + "张图片");
			// The width is one column plus spacing per entry, so all images sit on a single row; 4
			// entries at density 2.0 give 4 * dip2px(108) = 4 * 216 = 864 px.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				mPicData.size()
				* dip2px(AlbumcolumnWidth + horizontalSpacing),
				LinearLayout.LayoutParams.WRAP_CONTENT);
			mPicGrid.setLayoutParams(params);
	
			mPicGrid.setColumnWidth(dip2px(AlbumcolumnWidth));
			mPicGrid.setHorizontalSpacing(dip2px(horizontalSpacing));
			mPicGrid.setStretchMode(GridView.NO_STRETCH);
			// One column per item keeps the grid to a single row.
			mPicGrid.setNumColumns(mPicAdapter.getCount());
			mPicAdapter.notifyDataSetChanged();
		}
	}
	
	private void refreshLyric() {
		// Drops results whose lyric text could not be loaded; the placeholder survives because its
		// text is set.
		Iterator<LyricData> sListIterator = mLrcData.iterator();
		while (sListIterator.hasNext()) {
			LyricData e = sListIterator.next();
			 if (StringUtils.isEmpty(e.LyricStr)) {
				 sListIterator.remove();
			 }
		}
		
		if (mLrcData.size() <= 1) {
			onNoLyric();
		} else {
			mLrcCnt.setText("共" + String.valueOf(mLrcData.size() - 1) + "首歌词");
			    
			ViewGroup lrc_container = (ViewGroup) findViewById(R.id.lyric_container);
			// Each thumbnail gets its index i, which matches its child position in the container
			// that onLrcClick walks and the mLrcPos read by onSaveLyric.
			for (int i = 0; i < mLrcData.size(); i++) {
				LyricData data = mLrcData.get(i);
				LrcThumbView lrcv = new LrcThumbView(this, this);
				lrcv.setUrl(i, data);
				lrc_container.addView(lrcv, i);
			}
		}
	}
	
	private void onNoLrcPic() {
		mLoadContainer.setVisibility(View.VISIBLE);
		mLoadView.setVisibility(View.GONE);
	}
	
	private void onNoPic() {
		mNoPic.setVisibility(View.VISIBLE);
	}
	
	private void onNoLyric() {
		mNoLrc.setVisibility(View.VISIBLE);
	}
	
	public void onLrcClick(int pos) {
        ViewGroup lrc_container = (ViewGroup) findViewById(R.id.lyric_container);
        // Every child of the container must implement ILrcOnClick; only the clicked one is marked
        // selected, and mLrcPos changes only when pos matches a child.
        for (int i = 0; i < lrc_container.getChildCount(); i++) {
        	ILrcOnClick view = 
        		(ILrcOnClick)lrc_container.getChildAt(i);
        	if (i == pos) {
        		mLrcPos = pos;
        		view.OnLrcClick(true);
        	} else 
        		view.OnLrcClick(false);
        }
    }
	
	protected void showLoadingDialog() {
		mLoadContainer.setVisibility(View.VISIBLE);
        mLoadView.setVisibility(View.VISIBLE);
		mLoadView.showLoading();
	}
	
	protected void dismissLoadingDialog() {
		mLoadContainer.setVisibility(View.GONE);
        mLoadView.setVisibility(View.GONE);
	}
	
	/**
	 * Converts a dp value to pixels.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating so the result rounds; 100 dp at density 1.5 gives 150.5,
		// truncated to 150.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Converts a pixel value to dp.
	 */
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// The same rounding in reverse; 150 px at density 1.5 gives 100.5, truncated to 100.
		return (int) (pxValue / scale + 0.5f);
	}
}
