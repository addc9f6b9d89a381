/*
 * Shows a four-target share dialog and sends the chosen target to its share path. The caller first
 * fills the song fields through setDate and the other setters, then calls getAlertDialogInstance,
 * which builds the dialog once. Each target view passes a fixed index from 0 to 3 to
 * mItemListener. The listener checks the network and logs the click, then does one of three
 * things: index 0 opens SsoActivity, index 1 opens ShareActivity or sends a bind broadcast, and
 * indexes 2 and 3 run FetchImageUrlTask. That task resolves the title, link and image off the main
 * thread and hands a WXObj to WXUtil. Fields are read when the tap happens, so setters called
 * later change what gets shared.
 */
package com.baidu.music.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.music.common.config.Config;
import com.baidu.music.common.share.Website;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.loader.image.MusicImageInfo;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.LyricPic;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.model.MusicFile;
import com.baidu.music.logic.online.MusicController;
import com.baidu.music.ui.online.OnlineAlbumDetailFragment;
import com.baidu.music.ui.online.OnlineSingerDetailFragment;
import com.baidu.music.ui.online.OnlineTopicDetailFragment;
import com.baidu.music.ui.online.PlaylistDetailFragment;
import com.baidu.music.ui.player.PlayerFragment;
import com.baidu.music.ui.player.PlayerFragmentNew;
import com.baidu.music.ui.share.ShareActivity;
import com.baidu.music.ui.share.SsoActivity;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;
import com.ixderex.mp3.oemc.android.wxapi.WXObj;
import com.ixderex.mp3.oemc.android.wxapi.WXUtil;

import java.util.ArrayList;

public class ShareWebsiteDialog {
	
	private static final String TAG = "ShareWebsiteDialog";
	
	/**
	 * Assigned only on the first getAlertDialogInstance call. A later call with another context
	 * keeps this one.
	 */
	private Context mContext;
	private String shareContentTemplate;
	public static String ACTION_REQUIRE_BIND = "com.baidu.music.ACTION_REQUIRE_BIND";
	private Fragment mFromFragment;
	public String audioName = null;
	public String artistName = null;
	public boolean isOnLine = true;
	public boolean isFromList = false;
	public long songId;
	public String albumUrl = null;
	/**
	 * Null until getAlertDialogInstance builds it, then reused for the life of this object.
	 */
	private Dialog dialog;
	
	/**
	 * The indexes come from the four view listeners in createDialog, and parent is always null.
	 */
	private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// When offline, this returns with a toast before anything is logged, started or
			// dismissed.
			if (!NetworkHelpers.isNetworkAvailable(mContext)) {
				ToastUtils.showLongToast(mContext,
						mContext.getString(R.string.online_network_connect_error));
				return;
			}
			
			if (Config.DEBUG_FOR_MONKEY_ONLINE_ONLY || Config.DEBUG_FOR_MONKEY_ONLINE_ONLY) {
				return;
			}
			
			// Logs before dispatch, so the click is counted even if the share later fails or needs
			// binding.
			doShareLog(position);
			
			// AsyncTask.execute runs onPreExecute on the calling thread, so here the loading
			// dialog shows before the share dialog is dismissed. Index 3 dismisses first.
			if (position == 2) {
				LogController.createInstance(TingApplication.getAppContext()).pvListClicked("wechat");
				// shareType 0 here and 1 for index 3 is passed through as the last argument of
				// shareToWX. songId is read at tap time.
				mFetchImageUrlTask = new FetchImageUrlTask(0);
	            mFetchImageUrlTask.execute(ShareWebsiteDialog.this.songId);
				dialog.dismiss();
				return;
			}
			if (position == 3) {
	            LogController.createInstance(TingApplication.getAppContext()).pvListClicked("friends");
				dialog.dismiss();
	            mFetchImageUrlTask = new FetchImageUrlTask(1);
	            mFetchImageUrlTask.execute(ShareWebsiteDialog.this.songId);
				return;
			}
			// Index 0 always goes through SsoActivity, whatever the website's authorization state.
			if (position == 0) {
					Intent sinabandIntent = new Intent(mContext,
							SsoActivity.class);
					sinabandIntent.putExtra("audoi_name", audioName);
					sinabandIntent.putExtra("artist_name", artistName);
					sinabandIntent.putExtra("is_online", isOnLine);
					sinabandIntent.putExtra("from_list", isFromList);
					sinabandIntent.putExtra("online_url", songId);
					sinabandIntent.putExtra("websit_index", position);
					sinabandIntent.putExtra("album_url", albumUrl);
					sinabandIntent.putExtra(
							"content_template", shareContentTemplate);
					sinabandIntent.putExtra("share_link_url", shareLinkUrl);
					sinabandIntent.putExtra("share_image_save_name", mImageSavepath);
					mContext.startActivity(sinabandIntent);
					dialog.dismiss();
				
			} else {
				// In practice only index 1 reaches this branch. A null or unauthorized website
				// leads to the bind broadcast instead of a share screen.
				Website website = WebsiteManager.getInstance().getWebsite(position);
				if (null != website && website.hasAuthorized()) {
					website.setSelected(true);
					startShareActivity(position);
				} else {	
					sendRequestBindBroadcast(position);
				}
				// cancel rather than dismiss, so any cancel listener on the dialog also fires.
				dialog.cancel();
			}
		}
		
		// Implicit broadcast with the share extras. Unlike the two activity intents, it has no
		// share_link_url. Ordered: a page's own receiver ends it before BaseMusicActicity's.
		private void sendRequestBindBroadcast(int index) {
			Intent sinabandIntent = new Intent("com.ixderex.action.bind_sina");
			sinabandIntent.putExtra("audoi_name", audioName);
			sinabandIntent.putExtra("artist_name", artistName);
			sinabandIntent.putExtra("is_online", isOnLine);
			sinabandIntent.putExtra("from_list", isFromList);
			sinabandIntent.putExtra("online_url", songId);
			sinabandIntent.putExtra("websit_index", index);
			sinabandIntent.putExtra("album_url", albumUrl);
			sinabandIntent.putExtra("content_template", shareContentTemplate);
			sinabandIntent.putExtra("share_image_save_name", mImageSavepath);
			mContext.sendOrderedBroadcast(sinabandIntent, null);
		}
		
		// Its extra keys, including "audoi_name" and "websit_index", match the other two intents,
		// and receivers must read the same spellings.
		private void startShareActivity(int index) {
			Intent it = new Intent(mContext, ShareActivity.class);
			it.putExtra("audoi_name", audioName);
			it.putExtra("artist_name", artistName);
			it.putExtra("is_online", isOnLine);
			it.putExtra("from_list", isFromList);
			it.putExtra("online_url", songId);
			it.putExtra("websit_index", index);
			it.putExtra("album_url", albumUrl);
			it.putExtra("content_template", shareContentTemplate);
			it.putExtra("share_link_url", shareLinkUrl);
			it.putExtra("share_image_save_name", mImageSavepath);
			mContext.startActivity(it);
		}
		
	};
	
	private View.OnClickListener mCancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.cancel();
		}
		
	};
	
	/**
	 * The weibo, renren, weixin and friend views map to indexes 0 to 3, which onItemClick and
	 * getShare2Target both rely on.
	 */
	private void createDialog() {
		ArrayList<ItemData> listdata = new ArrayList<ItemData>();
		ItemData sinaItem = new ItemData();
		sinaItem.mType = ItemData.DATATYPE_CUSTOM;
		sinaItem.mTitle = mContext.getString(R.string.share_sina_dialog_title);
		listdata.add(sinaItem);
		ItemData renrenItem = new ItemData();
		renrenItem.mType = ItemData.DATATYPE_CUSTOM;
		renrenItem.mTitle = mContext.getString(R.string.share_renren_dialog_title);
		listdata.add(renrenItem);
		ItemData wxFriendItem = new ItemData();
		wxFriendItem.mType = ItemData.DATATYPE_CUSTOM;
		wxFriendItem.mTitle = mContext.getString(R.string.share_wx_dialog_title);
		listdata.add(wxFriendItem);
		ItemData wxMomentsItem = new ItemData();
		wxMomentsItem.mType = ItemData.DATATYPE_CUSTOM;
		wxMomentsItem.mTitle = mContext.getString(R.string.share_friends_dialog_title);
		listdata.add(wxMomentsItem);

		// The dialog must exist before its views are looked up. A missing id would make
		// setOnClickListener throw.
		dialog = DialogUtils.getShareDialog(mContext);
		View mWeiboLayout = dialog.findViewById(R.id.weibo);
		View mRenrenLayout = dialog.findViewById(R.id.renren);
		View mWeixinLayout = dialog.findViewById(R.id.weixin);
		View mFriendLayout = dialog.findViewById(R.id.friend);
		View mCancelLayout = dialog.findViewById(R.id.cancel);
		mCancelLayout.setOnClickListener(mCancelListener);
		mWeiboLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mItemListener.onItemClick(null, v, 0, 0);
			}
			
		});
		mRenrenLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mItemListener.onItemClick(null, v, 1, 0);
			}
			
		});
		mWeixinLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mItemListener.onItemClick(null, v, 2, 0);
			}
			
		});
		mFriendLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mItemListener.onItemClick(null, v, 3, 0);
			}
			
		});
	}
	
	/**
	 * Builds the dialog lazily. The context matters only on the first call.
	 */
	public Dialog getAlertDialogInstance(Context context) {
		if (dialog == null) {
			mContext = context;
			createDialog();
		}
		return dialog;
	}
	
	/**
	 * Call this before the user taps, because the click handler and the task read these fields
	 * directly.
	 */
	public void setDate(String audoName, String artistName, boolean is_online, boolean isFromList, long songID, String album_url) {
		this.audioName = audoName;
		this.artistName = artistName;
		this.isOnLine = is_online;
		this.isFromList = isFromList;
		this.songId = songID;
		this.albumUrl = album_url;
	}
	
	public void setFromFragment(Fragment f) {
		mFromFragment = f;
	}
	
    /**
     * Both player fragment types map to "1". A null or any other fragment gives null, which makes
     * doShareLog skip logging.
     */
    private String getShareFrom() {
    	String fromWhere = null;
		if (mFromFragment instanceof OnlineAlbumDetailFragment) {
			fromWhere = "7";
		}else if (mFromFragment instanceof OnlineTopicDetailFragment) {
			fromWhere = "4";
		}else if (mFromFragment instanceof PlaylistDetailFragment) {
			fromWhere = "5";
		}else if (mFromFragment instanceof OnlineSingerDetailFragment) {
			fromWhere = "6";
		}else if (mFromFragment instanceof PlayerFragment) {
			fromWhere = "1";
		}else if (mFromFragment instanceof PlayerFragmentNew) {
			fromWhere = "1";
		}
		return fromWhere;
	}

	/**
	 * Any index outside 0 to 3 gives null, and no log is sent.
	 */
	private String getShare2Target(int index) {
		 String perfix = null;
    	switch (index) {
		case 0:
			perfix = "sina";
			break;
		case 1:
			perfix = "renren";
			break;
		case 2:
			perfix = "wxhy";
			break;
		case 3:
			perfix = "wxpyq";
			break;

		default:
			break;
		}
    	return perfix;
	}

	/**
	 * Logs only when a source fragment is set and both labels pass TextUtil.isEmpty, which also
	 * rejects the text "null".
	 */
	private void doShareLog(int index) {
		    if (mFromFragment!=null) {

		    	String target = getShare2Target(index);
			    String from = getShareFrom();
			    if (!TextUtil.isEmpty(target) && !TextUtil.isEmpty(from)) {
			    	LogController logController = LogController.createInstance();
			    	logController.pvShareClick(target, from);
				}
			}
	}


	FetchImageUrlTask mFetchImageUrlTask;

	/**
	 * Resolves the title, link and image for a WeChat share, then sends it from onPostExecute on
	 * the main thread. It writes url, albumUrl and artistName on the outer object.
	 */
	class FetchImageUrlTask extends AsyncTask<Long, Void, String> {
		
		int shareType;
		
		public FetchImageUrlTask(int shareType) {
			this.shareType = shareType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A loading dialog that is already showing is reused rather than stacked.
			if(null == mLoadingDialog || !mLoadingDialog.isShowing()) {
				mLoadingDialog = new LoadingDialog(mContext, "载入中，请稍候...");
				mLoadingDialog.show();
	        }
		}
		
		@Override
		protected String doInBackground(Long... params) {
           String localPath = null;
           // A nonzero songId is looked up through MusicController. A zero id or no argument falls
           // back to albumUrl and the link and template set by the caller.
           if (params!=null && params.length>0 && params[0]!=0) {
        	   Music m = MusicController.getShareMusicInfo(params[0]);
               BaiduMp3MusicFile info = new BaiduMp3MusicFile();
               info.mAlbumImage = m.mPicSmall;
               info.mTrackName = m.mTitle;
               info.mArtistName = m.mArtist;
               // A non-numeric mId or an empty item list lands in the catch, so url becomes "" and
               // the share goes out without a direct link.
               try {
				info.mId_1 = Long.valueOf(m.mId);
				url = m.getItems().get(0).mFileLink;
			} catch (Exception e) {
				e.printStackTrace();
				url = "";
			}
               MusicImageInfo mLoadItem = new MusicImageInfo(info, true);
               mLoadItem.setPicType(LyricPic.PIC_TYPE_ALBUM);
               // Loads the album image for the song, and its local path becomes the task result.
               MusicImageHelper.handleRemoteImage(mLoadItem);
               localPath = mLoadItem.getLocalPath();

		       
			} else {
				 // Only an albumUrl starting with "http" is downloaded to mImageSavepath under
				 // ONLINE_IMAGE_BASE_PATH. Any other value passes through unchanged as the
				 // picture.
				 if (!StringUtils.isEmpty(albumUrl) && albumUrl.startsWith("http"))
				 albumUrl = MusicImageHelper.fetchRemoteImage(MusicUtils.ONLINE_IMAGE_BASE_PATH, mImageSavepath, albumUrl);
				url = shareLinkUrl;
				// The template replaces artistName here, so it becomes obj.des, and the field
				// stays changed for later shares.
				artistName = shareContentTemplate;
				localPath = albumUrl;
			}
			return localPath;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The result overwrites albumUrl, so a later share on this object sees the fetched
			// path instead of the original value.
			albumUrl = result;
			Log.d(TAG, "fetched albumurl = " + albumUrl);
			mLoadingDialog.dismiss();
			// Cleared so the next task's onPreExecute creates a fresh loading dialog.
			mLoadingDialog = null;
		       WXObj obj = new WXObj();
		       // This string type, "track" unless setShareType changed it, is separate from the
		       // int shareType passed to shareToWX.
		       obj.shareType = mShareType;
		       obj.id = String.valueOf(songId);
		       obj.picurl = albumUrl;
		       obj.title = audioName;
		       obj.des = artistName;
		       obj.directurl = url;
		       WXUtil.ins(mContext).shareToWX(obj, 1, shareType);
		}
	}
	
	/**
	 * Shared by every FetchImageUrlTask started from this object.
	 */
	LoadingDialog mLoadingDialog;

	MusicImageInfo mMusicImageInfo;

	/**
	 * Sent as the share_image_save_name extra, and also used as the save name when the task
	 * downloads an http albumUrl.
	 */
	String mImageSavepath;
	
    String mShareType = "track";

	private String shareLinkUrl;
	
	/**
	 * Written in doInBackground and read in onPostExecute as the WeChat direct link.
	 */
	String url = "";
    public void setShareType(String type) {
    	mShareType = type;
    }


	public void setShareContentTemplate(String shareContentTemplate) {
		this.shareContentTemplate = shareContentTemplate;
	}

	public void setShareLinkUrl(String shareLinkUrl) {
		this.shareLinkUrl = shareLinkUrl;
	}

	public void setImageSavepath(String path) {
	       mImageSavepath  = path;
	}
}
