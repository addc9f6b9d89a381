/*
 * Lets the user write a post for one sharing site (index 0 or 1) and publishes it with an optional
 * picture. The text is prefilled from intent extras, the bound music play service or a supplied
 * template, and a watcher counts characters against 140. Pressing share builds mShareText with a
 * link, resolves a bitmap and queues a ShareManager.ShareItem; ShareManager reports back through
 * mHandler with a SHARE message. When mSsoFrom is 1, FetchImageUrlTask resolves a picture path and
 * shareToSinaFromSso posts directly through the Weibo SDK instead. A share that fails with result
 * -2 offers a rebind: requestBind fetches a request token on a worker thread and mHandlerWeibo
 * opens OAuthCallBackActivity.
 */
package com.baidu.music.ui.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.music.common.share.OAuthCallBackActivity;
import com.baidu.music.common.share.ShareManager;
import com.baidu.music.common.share.Website;
import com.baidu.music.common.share.WebsiteManager;
import com.baidu.music.common.utils.AsyncImageLoader;
import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.common.widget.LoadingDialog;
import com.baidu.music.logic.loader.image.MusicImageHelper;
import com.baidu.music.logic.loader.image.MusicImageInfo;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.log.LogController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.LyricPic;
import com.baidu.music.logic.model.Music;
import com.baidu.music.logic.model.MusicFile;
import com.baidu.music.logic.online.MusicController;
import com.baidu.music.logic.service.IMusicPlayService;
import com.baidu.music.logic.user.ThirdPlatformManager;
import com.baidu.music.ui.BaseMusicActicity;
import com.baidu.music.ui.goodvoice.controller.GoodVoiceImageManager;
import com.ixderex.mp3.oemc.android.R;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享
 */
public class ShareActivity extends BaseMusicActicity implements ServiceConnection {
    private static final String TAG = ShareActivity.class.getSimpleName();

    /**
     * Message codes: BIND is handled by mHandlerWeibo and SHARE by mHandler, which also passes
     * SHARE to ShareManager as its reply code.
     */
    public static final int BIND = 1;
    public static final int SHARE = 2;
    public static final int LOGIN_FOR_HIGH_QUALITY = 4;
    public static final int LOGIN_FOR_QUALITY_NORMAL = 5;
    /**
     * Broadcast action that mBitmapListener waits for after AsyncImageLoader.loadBitmap was
     * started from the share button.
     */
    public static String ACTION_BITMAP_READY = "bitmap_ready";
    /**
     * Request code passed to startActivityForResult when opening the OAuth page; onActivityResult
     * only reacts to this code.
     */
    public static final int REQUEST_CODE_BIND = 1;
    public static final int REQUEST_CODE_SEARCH_TEXT = 2;
    public static final int REQUEST_CODE_VOICE_SEARCH = 3;

    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until binding completes, so
     * callers check for null or catch the failure.
     */
    IMusicPlayService mService;
    /**
     * Token from bindToService, released in onDestroy.
     */
    private MusicUtils.ServiceToken mToken;

    LogController mLogController;
    
    private Context mContext;
    
    private LoadingDialog mLoadingDialog;
    
    private Dialog mReBindDialog;

    private String requestUrl;

    private static final boolean DEBUG = true;

    private ProgressDialog mProgressDialog;
    private EditText mText;
    private TextView mAccountText;
    private TextView mTextNum;

    /**
     * Busy flag: set true whenever an item is handed to ShareManager and reset by the SHARE reply;
     * while true the share button only shows a busy toast.
     */
    private boolean mInprocessing = false;
    private String mCurrentAudioName = "";
    private String mCurrentArtistName = "";
    private String mCurrentUrl = "";
    /**
     * Starts as the "online_url" long extra (-1 if absent) and may be replaced by the service's
     * song id; it feeds the online song link and FetchImageUrlTask.
     */
    private long mSongId = -1;
    private boolean isFromSongList = false;
    private boolean isOnline = false;
    /**
     * Only a non-empty service title is copied here; it is URL-encoded into the search link for
     * tracks that are not online.
     */
    private String mAudioName = "";
    /**
     * Base of the search link; setShareTextFromMusicService appends the trimmed song name when the
     * service is not playing a local file.
     */
    private String mShareUrl = "http://music.baidu.com/search?key=";// 注意后期修改
    private String preUrl = "http://music.baidu.com/song/";
    private final int ONCE_PAGE_COUNT_S = 30;
    private WebsiteManager mWebsiteMgr;
    private ImageButton mBackButton;
    
	private TextView mTitleText;
	
	private Button mShareButton;
	
	private Button mCancelButton; 

	/**
	 * Index into WebsiteManager used for every lookup; 0 (SINA_SHARE) and 1 (RENREN_SHARE) also
	 * choose the title and logo, and it defaults to SINA_SHARE.
	 */
	private int mShareWebsiteIndex;

	private static final int SINA_SHARE = 0;
	private static final int RENREN_SHARE = 1;
	private BroadcastReceiver mUnmountReceiver = null;

	
	/**
	 * May hold a local file path, an http URL or null; FetchImageUrlTask overwrites it with
	 * whatever path it resolves.
	 */
	private String mAlbumUrl = null;
	
	/**
	 * 图片在外存的路径
	 * */
	private String mImageSavepath;
	
	/**
	 * 异步加载图片类
	 * */
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Picture attached to the share, filled from a file, the image cache or the loader; recycled
	 * in onDestroy.
	 */
	private Bitmap bitmap = null;
	/**
	 * Final post text including the link, built in the share click and read later by the bitmap
	 * receiver, FetchImageUrlTask and the SSO post.
	 */
	private String mShareText = null;
	
	private ImageView weiboLogo = null;
	
	private TextView sinaText = null;
	
	private String mShareLinkUrl = "";
	
	/**
	 * From the "share_type" extra (-1 if absent); values 1 and 2 use the template as the whole
	 * text, decode the picture from mImageSavepath and log an extra counter on success.
	 */
	private int mShareType = 0;
	
	/**
	 * Reads the account's user name off the UI thread and shows it in mAccountText.
	 */
	private class BackgroundTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... arg0) {
            return mWebsiteMgr.getWebsite(mShareWebsiteIndex).getUserName();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // An empty name falls back to the process-wide MusicUtils.mCurrentWeiboName; only
                // a name read for SINA_SHARE is stored there, and only when nothing was stored
                // yet.
                if (result != null && !TextUtils.isEmpty(result)) {
                    mAccountText.setText("您正在使用" + result + "账号");
                    if (MusicUtils.mCurrentWeiboName == null && mShareWebsiteIndex == SINA_SHARE) {
                        MusicUtils.mCurrentWeiboName = result;
                    }
                } else {
                    if (MusicUtils.mCurrentWeiboName != null) {
                        mAccountText.setText("您正在使用" + MusicUtils.mCurrentWeiboName + "账号");
                    } else {
                        mAccountText.setText("");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
	
	/**
	 * Receives ShareManager's reply: msg.obj is the CallbackMessageInfo and msg.arg1 the result
	 * code.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHARE:
				dismissWaitingDialog();
				mInprocessing = false;
				boolean mshareResult = false;
				ShareManager.CallbackMessageInfo info = (ShareManager.CallbackMessageInfo) msg.obj;
				int shareResult = msg.arg1;
				Vector<String> success = new Vector<String>();
				Vector<String> failure = new Vector<String>();
				success.clear();
				failure.clear();

				// Only the current site is checked, so at most one name lands in success or
				// failure; if the site is not selected both stay empty, strMsg stays "" and the
				// failure branch shows that empty text.
				Website website = mWebsiteMgr.getWebsite(mShareWebsiteIndex);
				String siteName = website.getName();
				if (website.isSelected()) {
					if (info.SuccessTag != 0) {
						success.add(website.getName());
					} else {
						failure.add(website.getName());
					}
				}
				String strMsg = "";
				String str = "";
				if (success.size() > 0) {//有成功的分享
					mshareResult = true;
					StringBuilder builder = new StringBuilder();
					// Joins names with "、" and stops before a trailing separator, e.g. ["A","B"]
					// gives "A、B".
					for (Iterator<String> iter = success.iterator(); iter
							.hasNext();) {
						builder.append(iter.next());
						if (!iter.hasNext())
							break;
						builder.append("、");
					}
					String strSuccess = getResources().getString(
							R.string.share_success);
					strMsg = String.format(strSuccess, builder.toString());
				}
				if (failure.size() > 0) {//有失败的分享
					if (success.size() > 0) {
						strMsg += "，";
					}
					StringBuilder builder = new StringBuilder();
					for (Iterator<String> iter = failure.iterator(); iter
							.hasNext();) {
						builder.append(iter.next());
						if (!iter.hasNext())
							break;
						builder.append("、");
					}
					// The failure wording depends on msg.arg1; see getFailedMessageTemplate.
					String strFaile = getFailedMessageTemplate(shareResult);
					str = String.format(strFaile, builder.toString());
					strMsg += str;
				}

				// On success the post is done: toast, page-view log keyed by site name, hide the
				// keyboard and close the activity.
				if (mshareResult) {//至少一次分享成功
					ToastUtils.showLongToast(ShareActivity.this, strMsg);
					// PV 统计
					if (mLogController != null) {
						if (siteName.equals("新浪微博")) {
							mLogController.pvListClicked("sina");
						}
						if (siteName.equals("人人网")) {
							mLogController.pvListClicked("renren");
							if ((mShareType == 1) ||
									(mShareType == 2)){
								mLogController.pvListClicked("cvgrr");
								LogUtil.v("人人分享成功");
							}
						}
					}

					closeSofteKey();
					finish();
				} else {//分享失败
                    // Result -2 uses the expired-authorization text and asks whether to rebind
                    // instead of only showing a toast.
                    if (shareResult == -2) {
                        onAuthorizedFailed(strMsg);
                    } else {
                        ToastUtils.showLongToast(ShareActivity.this, strMsg);
                    }
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Registered in onCreate; continues a share that waited for AsyncImageLoader. The picture is
	 * passed on even when null, in which case doShareImage builds a text-only item.
	 */
	private BroadcastReceiver mBitmapListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.e("shareactivity", "bitmap receiver");
			if (action.equals(ACTION_BITMAP_READY)) {
				LogUtil.e("shareactivity", "bitmap is ready");
				if(asyncImageLoader.picture != null) {
					bitmap = asyncImageLoader.picture;
				}
				doShareImage(mShareText, asyncImageLoader.picture);
			}
		}

	};

	/**
	 * Wraps the text and optional bitmap in a ShareItem, names the current site on it only if that
	 * site is selected, queues it and starts ShareManager for mShareWebsiteIndex; the outcome
	 * returns as a SHARE message to mHandler.
	 */
	public void doShareImage(String info, Bitmap bt) {
		ShareManager.ShareItem item = null;
		if (bt != null) {
			item = new ShareManager.ShareItem(info, bt);
		} else {
			item = new ShareManager.ShareItem(info);
		}

		mWebsiteMgr = WebsiteManager.getInstance();
		Website website = mWebsiteMgr.getWebsite(mShareWebsiteIndex);
		if (website.isSelected()) {
			item.addBlog(website.getName());
		}

		ShareManager.getInstance().addShareItem(item);
		mInprocessing = true;
		ShareManager.getInstance().startShareTest(mHandler, SHARE, mShareWebsiteIndex);
	}
	
	/**
	 * Undoes onCreate: unbinds the service, closes both dialogs, unregisters the receivers and
	 * recycles the loader's and this activity's bitmaps.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MusicUtils.unbindFromService(mToken);
		mService = null;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
        	mLoadingDialog.dismiss();
        	mLoadingDialog = null;
        }
        
		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
		}
		if (mBitmapListener != null) {
			unregisterReceiver(mBitmapListener);
		}
        if(asyncImageLoader  != null) {
            asyncImageLoader.recyleBitmap();
        }
        
        if(bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// When the text comes from the player, it is filled again here because onResume may
		// already have run while mService was still null.
		mService = IMusicPlayService.Stub.asInterface(service);
		if (!isFromSongList) {
			setShareTextFromMusicService();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	public void dismissWaitingDialog() {
		LogUtil.e("ShareActivity", "dismiss dialog");
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * The dialog is reused if it exists; pressing back stops ShareManager's thread and closes the
	 * dialog.
	 */
	public void showWaitingDialog(Context context, String aMessage) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setMessage(aMessage);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setIcon(0);
		mProgressDialog.show();

		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					ShareManager.getInstance().stopThread();
					dismissWaitingDialog();
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	 * Returns true only when the keyboard was actually hidden; false when the window or its token
	 * does not exist yet.
	 */
	private boolean closeSofteKey() {

		View v = getWindow().peekDecorView();
		boolean state = false;
		if (null != v) {
			if (null != v.getWindowToken()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				state = imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		return state;
	}

	/**
	 * Chooses the text source on every resume: the template for share types 1 and 2, the intent's
	 * names when opened from a list, otherwise the playing track.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if ((mShareType == 1) ||
		(mShareType == 2)){
			setShareTextFromGoodVoice();
		}else {
			if (isFromSongList) {
				setShareTextFromList();
			} else {
				setShareTextFromMusicService();
			}
		}
	}

	/**
	 * Formats the template with artist then song, replacing "<unknown>" artists, then cuts to 140
	 * characters and puts the cursor at the end; e.g. 150 characters keep the first 140.
	 */
	private void setShareTextFromList() {
		if (mCurrentArtistName.equals("<unknown>")) {
			mCurrentArtistName = "未知歌手";
		}
		if (mShareContentTemplate == null) {
			mShareContentTemplate = getString(R.string.ting_share_string);
		}
		String shareContent = String.format(mShareContentTemplate,
				mCurrentArtistName, mCurrentAudioName);
		LogUtil.d(TAG, "setShareTextFromList : " + mCurrentAudioName + " - "
				+ mCurrentArtistName);
		if (shareContent != null) {
			if (shareContent.length() > 140) {
				shareContent = shareContent.substring(0, 140);

			}
			mText.setText(shareContent);
			mText.setSelection(shareContent.length());
		}
	}

	/**
	 * Uses the template unformatted as the full text; a null template leaves the edit box
	 * unchanged.
	 */
	private void setShareTextFromGoodVoice() {
		String shareContent = mShareContentTemplate;
		if (shareContent != null) {
			if (shareContent.length() > 140) {
				shareContent = shareContent.substring(0, 140);

			}
			mText.setText(shareContent);
			mText.setSelection(shareContent.length());
		}
	}

	/**
	 * Skipped for share types 1 and 2. Any exception from the service is swallowed, leaving the
	 * empty-string defaults for artist and song.
	 */
	private void setShareTextFromMusicService() {
		String artName = "";
		String songName = "";
		if ((mShareType == 1) ||
				(mShareType == 2)){
			return;
		}
		try {
			if (mService != null) {
				songName = mService.getAudioName();
				artName = mService.getArtistName();
				mSongId = mService.getSongId();
				mService.getPlayListPosition();
				if (songName != null && songName.length() > 0) {
					mAudioName = songName;
				}
				// Only artist names ending in "<unknown>" are replaced.
				if (artName != null && artName.length() > 0
						&& artName.endsWith("<unknown>")) {
					artName = "未知歌手";
				}
			}
		} catch (Exception e) {
		}
		// Whether the player is local decides which link the share button appends for non-list
		// shares.
		if (isPlayLocal()) {
			isOnline = false;
		} else {
			isOnline = true;
			mShareUrl += songName == null ? "" : songName.trim();
		}
		// The intent's template is preferred; the string resource is loaded only when none was
		// supplied.
		if (mShareContentTemplate == null) {
			mShareContentTemplate = getString(R.string.ting_share_string);
		}
		String shareContent = String.format(mShareContentTemplate, artName,
				songName);
		LogUtil.d(TAG, "setShareTextFromMusicService : " + artName + " - "
				+ songName);
		if (shareContent != null) {
			if (shareContent.length() > 140) {
				shareContent = shareContent.substring(0, 140);

			}
			mText.setText(shareContent);
			mText.setSelection(shareContent.length());
		}
	}

	private String mShareContentTemplate;

	/**
	 * Reports false when the service is not bound or the call throws.
	 */
	private boolean isPlayLocal() {
		boolean isLocal = false;
		try {
			if (mService != null) {
				isLocal = mService.isPlayLocal();
			}
		} catch (Exception e) {
		}
		return isLocal;
	}

	/**
	 * Remaining count is 140 minus the trimmed length; e.g. 150 characters give -10, shown in the
	 * red colour instead of the grey one.
	 */
	private void CalInputLen(String info) {
		int ilen = 140 - info.trim().length();

		String scolor = "#424952";
		if (ilen < 0) {
			scolor = "#ee5555";
		}

		Spanned sinputtip = Html.fromHtml("<font size=\"18pt\" color=\""
				+ scolor + "\">" + "<b>" + String.valueOf(ilen)
				+ "</b>" + "</font>" + " 字");

		mTextNum.setText(getString(R.string.sina_share_text_number_pre) + sinputtip);
	}

	/**
	 * Registers once: the activity closes when storage is unmounted or ejected, but only for
	 * shares that are not online; mount and scan-finished broadcasts are accepted but ignored.
	 */
	public void registerExternalStorageListener() {
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					if (action
							.equals(Intent.ACTION_MEDIA_UNMOUNTED)
							|| action
									.equals(Intent.ACTION_MEDIA_EJECT)) {
						if (!isOnline)
							finish();
					} else if (action
							.equals(Intent.ACTION_MEDIA_MOUNTED)
							|| ("android.intent.action.MEDIA_SCANNER_FINISHED"
									.equals(action))) {

					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
			// Media broadcasts carry file: data URIs, so the filter needs this scheme to match
			// them.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}

	/**
	 * Updates the character counter on every edit.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			CalInputLen(s.toString());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLogController = LogController.createInstance(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_BITMAP_READY);
		// Registered before anything else so a loader broadcast cannot be missed; onDestroy
		// unregisters it.
		registerReceiver(mBitmapListener, new IntentFilter(filter));

		setContentView(R.layout.share_layout);
		mContext = this;
		
		// All share inputs come from extras; a missing int or long extra falls back to -1 and
		// missing strings stay null.
		Intent intent = getIntent();

		if (intent != null) {
			mSsoFrom = intent.getIntExtra("key_sso_from", -1);
			mCurrentAudioName = intent.getStringExtra("audoi_name");
			mCurrentArtistName = intent.getStringExtra("artist_name");
			try {
				mCurrentUrl = String.valueOf(intent.getLongExtra("online_url",
						-1));
			} catch (Exception e) {
				mCurrentUrl = "";
				e.printStackTrace();
			}
			// The song id is read from the same "online_url" extra as mCurrentUrl.
			mSongId = intent.getLongExtra("online_url", -1);
			isFromSongList = intent.getBooleanExtra("from_list", false);
			
			isOnline = intent.getBooleanExtra("is_online", false);

			mShareWebsiteIndex = intent.getIntExtra("websit_index", SINA_SHARE);

			mAlbumUrl = intent.getStringExtra("album_url"); //外存的本地绝对路径
			//分享内容模板
			mShareContentTemplate = intent.getStringExtra("content_template");
			//分享链接地址
			mShareLinkUrl = intent.getStringExtra("share_link_url");

			mImageSavepath = intent.getStringExtra("share_image_save_name");
			mShareType = intent.getIntExtra("share_type",-1);
		}

		mWebsiteMgr = WebsiteManager.getInstance();
		mWebsiteMgr.getWebsite(mShareWebsiteIndex).getName(); //分享平台
		
		mAccountText = (TextView) findViewById(R.id.sina_account_text); //账号昵称
		// Account name lookup starts before the music service is bound.
		new BackgroundTask().execute();
		registerExternalStorageListener();

		mToken = MusicUtils.bindToService(this, this);
		mLogController = LogController.createInstance(this);

		mTextNum = (TextView) findViewById(R.id.text_number);//字数统计
		// Placeholder count until the watcher runs on the first text change.
		mTextNum.setText("140");

        sinaText = (TextView) findViewById(R.id.sina_string_text);//分享平台文字
        // Only indices 0 and 1 set a title here; other indices keep the layout's default.
        if (mShareWebsiteIndex == 0) {
        	sinaText.setText(R.string.share_sina_dialog_title);
        }else if (mShareWebsiteIndex == 1) {
        	sinaText.setText(R.string.share_renren_dialog_title);
        }
		
		mText = (EditText) findViewById(R.id.editText);//编辑框
		mText.addTextChangedListener(watcher);
		
		weiboLogo = (ImageView) findViewById(R.id.sina_logo);//平台图标
        if (mShareWebsiteIndex == 0) {
        	 weiboLogo.setImageResource(R.drawable.sina_btn);
        }else if (mShareWebsiteIndex == 1) {
        	weiboLogo.setImageResource(R.drawable.renren_btn);
        }

		mTitleText = (TextView)findViewById(R.id.title_bar_title);
		mTitleText.setText("分享");
		
		// Back hides the keyboard before closing; cancel below closes directly.
		mBackButton = (ImageButton)findViewById(R.id.title_bar_left);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				closeSofteKey();
				finish();
			}
		});

		mCancelButton = (Button)findViewById(R.id.cancel_button_right);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mShareButton = (Button)findViewById(R.id.share_button_left);
		// Share flow: check network, refuse while busy, build mShareText, then pick the SSO path
		// or the ShareManager path with the best available picture.
		mShareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				if(!NetworkHelpers.isNetworkAvailable(ShareActivity.this)) {
					ToastUtils.showLongToast(ShareActivity.this, "网络未能成功连接,请检查网络连接状况");
					return;
				}
				if (mInprocessing) {
					String str = getText(R.string.share_busyness).toString();
					Toast.makeText(ShareActivity.this, str, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				String info = mText.getText().toString();
				// A non-null mShareLinkUrl, even an empty one, takes precedence; otherwise online
				// tracks get preUrl + id + "/?share=1&os=2" (e.g. id 123 gives
				// ".../123/?share=1&os=2") and others get the search link with the encoded title.
				if(mShareLinkUrl != null && mShareLinkUrl.length() >= 0) {
					mCurrentUrl = " " + mShareLinkUrl;
					info = info + mCurrentUrl;
					mShareText = info;
				} else if (isOnline) {
					mCurrentUrl = " " + preUrl + String.valueOf(mSongId) + "/?share=1&os=2";
					info = info + mCurrentUrl + " #百度音乐#";
					mShareText = info;
				} else {
					String songName = "";
					songName = URLEncoder.encode(mAudioName);
					String strUrl = " " + mShareUrl;
					info += strUrl + songName + " #百度音乐#";
					mShareText = info;
				}
				
				// SSO shares skip the waiting dialog; FetchImageUrlTask(0) shows its own loading
				// dialog and posts through the Weibo SDK.
				if(mSsoFrom == 1) {
					//如果是从sso过来的,直接带着分享内容和图片到新浪分享
					LogUtil.e("weibo", ">>>>>>>>>>>>>>>>>>>>>>>>>>>");
					new FetchImageUrlTask(0).execute(mSongId);
				} else {
					showWaitingDialog(ShareActivity.this, getString(R.string.waitprocessing));
					
					// From a list: an existing album file is decoded now; a path whose file is
					// missing starts AsyncImageLoader and returns, and the share resumes when
					// ACTION_BITMAP_READY arrives while the waiting dialog stays up.
					if(isFromSongList) {
						
						if (mAlbumUrl != null) {
							File file = new File(mAlbumUrl);

							if (!file.exists()) {
								if(asyncImageLoader == null) {
						    		asyncImageLoader = AsyncImageLoader.getInstance();
						    	}
								bitmap = asyncImageLoader.loadBitmap(mAlbumUrl);
						        
								return;
							}
							
							bitmap = BitmapFactory.decodeFile(mAlbumUrl);	
						}else {
							// With no album path but a positive song id, FetchImageUrlTask(1)
							// finds a picture and shares in onPostExecute; with neither, only text
							// is shared.
							if(mSongId > 0) { 
								new FetchImageUrlTask(1).execute(mSongId);
								return;
							}
							// 没有歌曲信息时只分享文字
							ShareManager.ShareItem item = new ShareManager.ShareItem(info);
							mWebsiteMgr = WebsiteManager.getInstance();
							Website website = mWebsiteMgr.getWebsite(mShareWebsiteIndex);
							if (website.isSelected()) {
								item.addBlog(website.getName());
							}
							
							ShareManager.getInstance().addShareItem(item);
							mInprocessing = true;
							ShareManager.getInstance().startShareTest(mHandler, SHARE, mShareWebsiteIndex);
							return;
						}
						
					} else { //图片
						// Share types 1 and 2 decode in two passes: the first reads only the
						// bounds, then computeSampleSize (given -1 and 384000) picks the sample
						// size for the real decode; any exception falls back to a drawable
						// resource.
						if ((mShareType == 1)
			        	 		|| (mShareType == 2)){  
			        		try {
			        			BitmapFactory.Options opts = new BitmapFactory.Options();
			        			opts.inJustDecodeBounds = true;
			        			//得到宽高比
			        			BitmapFactory.decodeFile(mImageSavepath, opts);
			        			//设置缩放比
			        			opts.inSampleSize = GoodVoiceImageManager.
			        					computeSampleSize(opts, -1, 384000);
			        			opts.inJustDecodeBounds = false;
			        			bitmap = BitmapFactory.decodeFile(mImageSavepath, opts);
			        		}catch (Exception e) {//创建默认图
			        			bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.voice_list_head);
			    				e.printStackTrace();
			    			}
			        		
			        	} else {
			        		// Otherwise uses the disk-cached cover of the track the service is
			        		// playing; any failure, including an unbound service, leaves bitmap
			        		// unchanged.
			        		try {
								String art = mService.getArtistName();
								String album = mService.getAlbumName();
								String title = mService.getAudioName();
								MusicImageLoader mil = MusicImageLoader.getInstance();
			    				bitmap = mil.getDiskImage(art, album, title, "MusicImageLoader.getImageFromCache()", false);
			    			} catch (Exception e) {
			    				e.printStackTrace();
			    			}
			        	}
					}
					

					// Share with the picture when one was found, otherwise text only.
					if(bitmap != null) {
						doShareImage(mShareText, bitmap);
						
					} else {
						ShareManager.ShareItem item = new ShareManager.ShareItem(info);
						mWebsiteMgr = WebsiteManager.getInstance();
						Website website = mWebsiteMgr.getWebsite(mShareWebsiteIndex);
						if (website.isSelected()) {
							item.addBlog(website.getName());
						}
						
						ShareManager.getInstance().addShareItem(item);
						mInprocessing = true;
						ShareManager.getInstance().startShareTest(mHandler, SHARE, mShareWebsiteIndex);
					}
				}

			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Only a successful bind result is reported; other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {//绑定成功
            if (requestCode == REQUEST_CODE_BIND) {//绑定请求
                ToastUtils.showShortToast(this, "绑定成功！！");
                
            }
        }
	}

	
	/**
	 * An expired authorization is handled by offering a rebind.
	 */
	private void onAuthorizedFailed(final String message) {
	    showReBindDialog(message);
	}

	/**
	 * Confirm dismisses and starts the rebind; the other button only dismisses.
	 */
	private void showReBindDialog(String message) {
	    final String title = "提示";
	    mReBindDialog = DialogUtils.getMessageDialog(
	            mContext,
	            title,
	            message + "，是否立即重新绑定?",
	            new View.OnClickListener() {
	     
	                @Override
	                public void onClick(View v) {
	                    if (mReBindDialog != null) {
	                        mReBindDialog.dismiss();
	                    }
	                    startRebind();
	                }
	            },
	            new View.OnClickListener() {
	         
	                @Override
	                public void onClick(View v) {
	                    if (mReBindDialog != null) {
	                        mReBindDialog.dismiss();
	                    }           
	                }
	            });
	    mReBindDialog.show();
	}

	/**
	 * Rebinds the same site the failed share used.
	 */
	private void startRebind() {
        WebsiteManager websiteMgr = WebsiteManager.getInstance();
        requestBind(websiteMgr.getWebsite(mShareWebsiteIndex), mShareWebsiteIndex);
	}
	
/**
 * Shows the loading dialog, then fetches the request token on a worker thread because it may
 * block; requestUrl and mShareWebsiteIndex are written there before BIND is posted to
 * mHandlerWeibo.
 */
public void requestBind(final Website website,final int index) {
        
        showDialogLoading("载入中，请稍候...");
        
        Thread bindThread = new Thread() {
            @Override
            public void run() {
                mWebsiteMgr = WebsiteManager.getInstance();
                mWebsiteMgr.setCurrentWebsite(index);
                
                requestUrl = website.requestRequestToken();
                Message msg = new Message();
                msg.obj = requestUrl;
                msg.arg1 = index;                
                mShareWebsiteIndex = index;
                msg.what = BIND;
                mHandlerWeibo.sendMessage(msg);
            }
        };
        bindThread.start();

	}
    /**
     * Runs on the UI thread after the token request finishes.
     */
    private Handler mHandlerWeibo = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case BIND:
            	// Read before hideDialogLoading clears it: false means the user already closed the
            	// loading dialog with back, so the result is ignored.
            	boolean isShow = isShareDialogShow;
            	hideDialogLoading();
                if(isShow) {
                    mWebsiteMgr = WebsiteManager.getInstance();
                    // A non-empty token URL opens the OAuth page; otherwise a failure toast is
                    // shown and a site that is still unauthorized is deselected.
                    if (requestUrl != null && !requestUrl.equals("")) {
                        Intent intent = new Intent(mContext, OAuthCallBackActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("requestUrl", requestUrl);
            			startActivityForResult(intent, REQUEST_CODE_BIND);
                     } else {
                    	ToastUtils.showPopToast(mContext, "登录失败");
                        if(!WebsiteManager.getInstance().getCurrentWebsite().hasAuthorized()) {
                        	WebsiteManager.getInstance().getCurrentWebsite().setSelected(false); //取消勾选
                        }
                    }                   
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * True from showDialogLoading until hideDialogLoading; tells the BIND handler whether the user
     * is still waiting.
     */
    private boolean isShareDialogShow = false;
    
    /**
     * An existing dialog is reused with its original message; back on key-down closes it and
     * consumes the key.
     */
    private void showDialogLoading(String msg) {
    	if(mLoadingDialog == null) {
        	mLoadingDialog = new LoadingDialog(this, msg);
    	}
    	isShareDialogShow = true;
    	mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if(mLoadingDialog != null) {
						hideDialogLoading();
						return true;
					} 
				} 
				return false;
			}
		});
    	mLoadingDialog.show();
    }

    /**
     * Nulls the dialog after dismissing it so the next show creates a fresh one.
     */
    private void hideDialogLoading() {
    	isShareDialogShow = false;
    	if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
    		mLoadingDialog.dismiss();
    		mLoadingDialog = null;
    	}
    }

	/**
	 * -2 selects the expired-authorization text, -3 the repeated-post text, every other code the
	 * generic failure text.
	 */
	private String getFailedMessageTemplate(int shareResult){
        String strFaile = getResources().getString(R.string.share_faile);
    	if(shareResult == -2){//授权过期
            strFaile = getResources().getString(R.string.share_faile_401);
    	}else if(shareResult == -3){//重复分享
            strFaile = getResources().getString(R.string.share_faile_repeat);
    	}
    	return strFaile;
    }
    
	/**
	 * 新浪微博分享（基于SSO）
	 */
	void shareToSinaFromSso() {
		// Posts with the access token stored for the SSO account; every call passes "0.0" for both
		// location arguments.
		ThirdPlatformManager mManager = ThirdPlatformManager.getInstance(this);
		ThirdPlatformManager.SinaWeiboAccount sinaAccount = mManager.getWeiboAccount();
		Oauth2AccessToken accessToken = sinaAccount.getOath2();
		StatusesAPI statusesAPI = new StatusesAPI(accessToken);
		LogUtil.e("weibo", ">>>>>>>>>>>>>>>>>>>>>>>>>>> " + mShareText);
		RequestListener mListener = new RequestListener() {
			
			@Override
			public void onIOException(IOException arg0) {
				LogUtil.e("weibo", "onIOException>>>" + arg0);
				dismissLoadingDialog();
				ToastUtils.showLongToast(ShareActivity.this, "分享失败");
			}
			
			@Override
			public void onError(WeiboException arg0) {
				// The error message is parsed as JSON and its error_code chooses a specific toast
				// for 20017, 20019 or 20016; other codes, a non-JSON message or a null message
				// give the generic failure toast.
				dismissLoadingDialog();
				if(arg0.getMessage() != null) {
					try {
						String toast = "分享失败";
						JSONObject jsonObject = new JSONObject(arg0.getMessage());
						int code = jsonObject.optInt("error_code");
						switch (code) {
						case 20017:
							toast = "提交相似的信息";// 发布微博文字相似提示；
							break;
						case 20019:
							toast = "提交相同的信息";// 发布微博文字相同提示；
							break;
						case 20016:
							toast = "发布内容过于频繁";
							break;
						default:
							break;
						}
						ToastUtils.showLongToast(ShareActivity.this, toast);
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showLongToast(ShareActivity.this, "分享失败");
		            }
				} else {
					ToastUtils.showLongToast(ShareActivity.this, "分享失败");
				}
				LogUtil.e("weibo", "WeiboException>>>" + arg0.getStatusCode() + "," + arg0.getMessage());
			}
			
			@Override
			public void onComplete(String arg0) {
				// Success also logs a page-view counter for SSO shares.
				dismissLoadingDialog();
				Log.i("weibo", "onComplete>>>" + arg0);
				ToastUtils.showLongToast(ShareActivity.this, "分享成功");
				//pv(sso) 点击分享次数
		    	LogController.createInstance(mContext).pvListClicked("cvgxl");
		    	LogUtil.v("新浪分享成功");
			}
		};
		Log.i("weibo", "onComplete>>>" + mAlbumUrl);
		// Picks the call from mAlbumUrl: empty posts text only, an "http" or "HTTP" prefix uploads
		// by URL, an existing non-empty local file is uploaded, and anything else falls back to
		// text only.
		if(StringUtils.isEmpty(mAlbumUrl)) {
			statusesAPI.update(mShareText, "0.0", "0.0", mListener);
		} else {
			if(mAlbumUrl.startsWith("http") || mAlbumUrl.startsWith("HTTP")) {
				//图片是有online url的
				statusesAPI.uploadUrlText(mShareText,mAlbumUrl, "0.0", "0.0", mListener);
			} else {
				//检查图片的有效性
				File albumfile = new File(mAlbumUrl);
				if(albumfile.exists() && albumfile.length() > 0) {
					statusesAPI.upload(mShareText, mAlbumUrl, "0.0", "0.0", mListener);
				} else {
					statusesAPI.update(mShareText, "0.0", "0.0", mListener);
				}
			}
		}
	}
	/**
	 * Runs on the UI thread whatever thread the listener calls from; it closes and finishes only
	 * when mLoadingDialog exists, which FetchImageUrlTask(0) ensures.
	 */
	private void dismissLoadingDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mLoadingDialog != null) {
					mLoadingDialog.dismiss();
					closeSofteKey();
					finish();
				}
			}
		});
	}
	
	/**
	 * From the "key_sso_from" extra; 1 selects the SSO posting path.
	 */
	int mSsoFrom = -1;
	/**
	 * Resolves a local picture path off the UI thread; type 0 then posts via SSO, and any other
	 * type shares through ShareManager.
	 */
	class FetchImageUrlTask extends AsyncTask<Long, Void, String> {
		int shareType = 0;
		
		public FetchImageUrlTask(int type) {
			shareType = type;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(shareType == 0) {
				mLoadingDialog = new LoadingDialog(mContext, "分享中，请稍候...");
				mLoadingDialog.show();
			}
		}

		@Override
		protected String doInBackground(Long... params) {
			// Share types 1 and 2 return the saved image at once when that file exists and is not
			// empty.
			if(mShareType == 1
					|| mShareType == 2) {
				//图片在sd卡上
				mAlbumUrl = mImageSavepath;
		        File file = new File(mAlbumUrl);
		        if(file.exists() && file.length() > 0) {
		        	//存在
		        	return mAlbumUrl;
		        }
			}
			
			String path = null;
			// Any non-zero id fetches song info; the largest available picture URL is used (huge,
			// then big, then small).
			if(params != null && params.length > 0 && params[0] != 0) {
				Music m = MusicController.getShareMusicInfo(params[0]);
				Log.d(TAG, params[0] + ">" + m.mPicBig + "," + (m.getItems().isEmpty() ? "" : m.getItems().get(0).mFileLink));
				path = m.mPicHuge;
				if(StringUtils.isEmpty(path)) {
					path = m.mPicBig;
					if(StringUtils.isEmpty(path)) {
						path = m.mPicSmall;
					}
				}
				
				// Builds a minimal music record so MusicImageHelper can fetch and cache the album
				// picture; a non-numeric id becomes 0.
				BaiduMp3MusicFile loadItem = new BaiduMp3MusicFile();
				loadItem.mAlbumImage = path;
				loadItem.mTrackName = m.mTitle;
				loadItem.mArtistName = m.mArtist;
				try {
					loadItem.mId_1 = Long.valueOf(m.mId);
				} catch (Exception e) {
					loadItem.mId_1 = 0L;
				}
				MusicImageInfo minfo = new MusicImageInfo(loadItem, true);
				minfo.setPicType(LyricPic.PIC_TYPE_ALBUM);
				MusicImageHelper.handleRemoteImage(minfo);
				// The cached local file replaces the URL only when it exists; otherwise path stays
				// the remote URL.
				if(!StringUtils.isEmpty(minfo.getLocalPath()) && new File(minfo.getLocalPath()).exists()) {
					path = minfo.getLocalPath();
				}	
			} else {
				// Without an id, an http album URL is downloaded under ONLINE_IMAGE_BASE_PATH
				// using mImageSavepath, and whatever that returns becomes the path.
				if(!StringUtils.isEmpty(mAlbumUrl) && mAlbumUrl.startsWith("http")) {
					mAlbumUrl = MusicImageHelper.fetchRemoteImage(MusicUtils.ONLINE_IMAGE_BASE_PATH, mImageSavepath, mAlbumUrl);
				}
				path = mAlbumUrl;
			}
			
			return path;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The resolved path, possibly null or still a URL, replaces mAlbumUrl, which
			// shareToSinaFromSso reads next.
			mAlbumUrl = result;
			LogUtil.d(TAG, "fetched albumurl = " + mAlbumUrl);
			if(shareType == 0) {
				shareToSinaFromSso();
			} else {
				// Only an existing local file is decoded; for a URL or null the earlier bitmap, if
				// any, is used, else only text is shared.
				if (mAlbumUrl != null && new File(mAlbumUrl).exists()) {
					bitmap = BitmapFactory.decodeFile(mAlbumUrl);
				}
				
				if(bitmap != null) {
					doShareImage(mShareText, bitmap);
				} else {
					ShareManager.ShareItem item = new ShareManager.ShareItem(mShareText);
					mWebsiteMgr = WebsiteManager.getInstance();
					Website website = mWebsiteMgr.getWebsite(mShareWebsiteIndex);
					if (website.isSelected()) {
						item.addBlog(website.getName());
					}
					
					ShareManager.getInstance().addShareItem(item);
					mInprocessing = true;
					ShareManager.getInstance().startShareTest(mHandler, SHARE, mShareWebsiteIndex);
				}
			}
		}
	}
}
