/*
 * Builds request URLs for the personal FM radio service, fetches each one through OnlineDataHelper
 * and returns the replies as song lists, channels or music-file lists. One shared instance is
 * reached through getInstance. The radio-list and artist lookups run as Jobs on
 * DataRequestThreadPool and report through RadioDataListener, while the channel-list methods block
 * the calling thread and return directly. The favourite add and remove calls start their own
 * thread, post an action, reload the favourite list into mFavoriteIds and report through
 * RadioPlayActionListener. isInFavorChannel answers from that cached ID list, so it reflects only
 * the last reload.
 */
package com.baidu.music.logic.online;

import android.content.Context;
import android.util.Log;

import com.baidu.music.common.config.WebConfig;
import com.baidu.music.common.http.DataAcquirer;
import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.player.Song;
import com.baidu.music.common.sapi.LoginHelper;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.model.Channel;
import com.baidu.music.logic.model.RadioList;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 个人FM电台数据控制器.
 */
public class OnlineRadioDataController {

	static final String TAG = OnlineRadioDataController.class.getSimpleName();

	/**
	 * The data-type codes are offsets from this base, running from 101 to 106; they are passed to
	 * extractSongList along with the fetched channel.
	 */
	public final static int DATA_TYPE_RADIO_BASE = 100;

	// 静态电台列表信息 type为101
	public final static int DATA_TYPE_RADIO_LIST = DATA_TYPE_RADIO_BASE + 1;

	// 综合 type为 102
	public final static int DATA_TYPE_PUBLIC_CHANNEL = DATA_TYPE_RADIO_BASE + 2;

	// 艺人 type为 103
	public final static int DATA_TYPE_ARTIST_CHANNEL = DATA_TYPE_RADIO_BASE + 3;

	// 个性化 type为104
	public final static int DATA_TYPE_PERSONAL_CHANNEL = DATA_TYPE_RADIO_BASE + 4;

	// 喜欢的频道 type为105
	public final static int DATA_TYPE_FAV_CHANNEL = DATA_TYPE_RADIO_BASE + 5;

	// 小编推荐专辑艺人 type为106
	public final static int DATA_TYPE_ATTISTDETAIL_CHANNEL = DATA_TYPE_RADIO_BASE + 6;
	/**
	 * Created on the first getInstance call; the Context given then is kept, and contexts passed
	 * later are ignored.
	 */
	private static OnlineRadioDataController mInstance;

	private Context mContext;

	/**
	 * Fixed values sent as the USERID and BAIDUID query parameters on the favourite and personal
	 * channel requests.
	 */
	final String USERID = "hellobaidu";
	final String BAIDUID = "hellobaidu";

	/**
	 * Song IDs from the last favourite-list reload; it is synchronized because the favourite
	 * threads rewrite it while isInFavorChannel reads it.
	 */
	List<Long> mFavoriteIds = Collections
			.synchronizedList(new ArrayList<Long>());

	private OnlineRadioDataController(Context context) {
		mContext = context;
	}

	/**
	 * Creates the singleton lazily under the class lock, so concurrent first calls still share one
	 * instance.
	 */
	public static synchronized OnlineRadioDataController getInstance(
			Context context) {
		if (mInstance == null) {
			mInstance = new OnlineRadioDataController(context);
		}
		return mInstance;
	}

	/**
	 * 1.获取电台分类列表
	 * 
	 * @param listener
	 * @return
	 */
	public Job getRadioListData(final RadioDataListener listener) {
		// The fetched list is held in a field so onPostRun can pass it to the listener after run
		// has done the network work; with a null listener the fetch still happens but the result
		// is dropped.
		Job job = new Job() {
			ArrayList<BaiduMp3MusicFile> mRadiolist;

			@Override
			protected void run() {
				mRadiolist = getRadioDataFromNet();
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.RadioDataCallback(mRadiolist);
				}
			}
		};
		DataRequestThreadPool.submit(job);
		return job;
	}
	
	/**
	 * Blocking fetch of the radio category list; the empty builder leaves the request URL equal to
	 * the configured base URL, which is also the key hasRadioCache checks.
	 */
	public ArrayList<BaiduMp3MusicFile> getRadioDataFromNet()
	{
		String baseUrl = WebConfig.getRadioListUrl();
		StringBuilder builder = new StringBuilder();
		String keyUrl = baseUrl + builder.toString();
		LogUtil.i(TAG, "+++getRadioDataFromNet from http,url: " + keyUrl);
		return OnlineDataHelper
				.convertToBaiduMusicFile(OnlineDataHelper.getRadioList(keyUrl));
	}
	
	/**
	 * Same request as getRadioDataFromNet, but returns the raw RadioList without converting it to
	 * music files.
	 */
	public RadioList getRadioList()
	{
		String baseUrl = WebConfig.getRadioListUrl();
		StringBuilder builder = new StringBuilder();
		String keyUrl = baseUrl + builder.toString();
		LogUtil.i(TAG, "+++getRadioDataFromNet from http,url: " + keyUrl);
		return OnlineDataHelper.getRadioList(keyUrl);
	}
	
	/**
	 * Looks up the HTTP cache under the bare radio-list URL, the same URL getRadioDataFromNet and
	 * getRadioList request.
	 */
	public boolean hasRadioCache()
	{
		String baseUrl = WebConfig.getRadioListUrl();
		DataAcquirer<?> mDataAcquirer = new DataAcquirer<Object>();
		return mDataAcquirer.hasCacheByUrl(baseUrl);
	}

	/**
	 * 2.获取艺人信息数据
	 * 
	 * @param artistName
	 * @param listener
	 * @return
	 */
	public Job getArtistChannelData(final String artistName,
			final RadioDataListener listener) {
		// Same Job pattern as getRadioListData: run fetches the artist on a pool thread and
		// onPostRun hands it to RadioArtistDataCallback.
		Job job = new Job() {
			BaiduMp3MusicFile mArtist;

			@Override
			protected void run() {
				mArtist = getRadioArtistDataFromUrl(artistName);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.RadioArtistDataCallback(mArtist);
				}
			}
		};

		DataRequestThreadPool.submit(job);
		return job;
	}

	public BaiduMp3MusicFile getRadioArtistDataFromUrl(String artistName) {
		String baseUrl = WebConfig.getArtistChannelUrl();
		StringBuilder builder = new StringBuilder();
		// Asks for page 0 with one result; for the artist name "A B" the fragment becomes
		// &pn=0&rn=1&artistname=A+B.
		builder.append("&pn=").append("0").append("&rn=" + 1);
		// Single-argument URLEncoder.encode uses the platform default charset and receives the
		// name directly, not through encodeParam.
		builder.append("&artistname=").append(URLEncoder.encode(artistName));

		String keyUrl = baseUrl + builder.toString();
		LogUtil.d("HttpHelper", "getRadioArtistDataFromUrl of " + artistName
				+ ", url : " + keyUrl);
		Channel channel = OnlineDataHelper.getChannel(keyUrl);
		return OnlineDataHelper.convertToBaiduMusicFile_artistChannel(channel);

	}

	/**
	 * 2.获取艺人信息数据
	 * 
	 * @param artistName
	 * @return
	 */
	public Channel getRadioArtistData(String artistName) {
		// Builds the same artist query as getRadioArtistDataFromUrl but returns the parsed Channel
		// without converting it.
		String baseUrl = WebConfig.getArtistChannelUrl();
		StringBuilder builder = new StringBuilder();
		builder.append("&pn=").append("0").append("&rn=" + 1);
		builder.append("&artistname=").append(URLEncoder.encode(artistName));

		String keyUrl = baseUrl + builder.toString();
		LogUtil.d("HttpHelper", "getRadioArtistData of " + artistName
				+ ", url : " + keyUrl);
		return OnlineDataHelper.getChannel(keyUrl);

	}

	/**
	 * 3.获取喜欢列表
	 * 
	 * @return
	 */
	public ArrayList<Song> getFavChannelListSync(String bduss) {
		// Blocking; as a side effect it replaces the IDs held in mFavoriteIds.
		return getFavChannelListFromUrl(bduss);
	}

	/**
	 * 3.获取喜欢列表
	 * 
	 * @return
	 */
	private ArrayList<Song> getFavChannelListFromUrl(String bduss) {
		String baseUrl = WebConfig.getFavChannelUrl();
		// Without a login token nothing is requested and null is returned, leaving mFavoriteIds as
		// it was; the favourite actions treat that null as failure.
		if (!StringUtils.isEmpty(bduss)) {
			StringBuilder builder = new StringBuilder();
			builder.append(baseUrl);
			// Requests page 1 with rn set to Integer.MAX_VALUE (2147483647), so the whole
			// favourite list comes back in one reply.
			builder.append("&pn=").append(1);
			builder.append("&rn=").append(Integer.MAX_VALUE);
			builder.append("&needdata=").append("true");
			builder.append("&USERID=").append(USERID);
			builder.append("&BAIDUID=").append(BAIDUID);
			builder.append("&bduss=").append(bduss);
			LogUtil.d("radio_", "getFavChannelListFromUrl >>>>" + baseUrl);
			Channel channel = OnlineDataHelper.getChannel(builder.toString());
			ArrayList<Song> list = OnlineDataHelper.extractSongList(channel, DATA_TYPE_FAV_CHANNEL);
			// The cached IDs are cleared and refilled from this reply, so after a reload they
			// match the returned list, and a song missing from it stops counting as a favourite.
			mFavoriteIds.clear();
			for (Song favor : list) {
				mFavoriteIds.add(favor.songId);
			}
			
			LogUtil.d("radio_", "getFavChannelListFromUrl >>>>" + mFavoriteIds);
			return list;
		}
		return null;
	}

	/**
	 * 4.同步获取个性化频道歌曲列表
	 */
	public ArrayList<Song> getPersonalChannelListSync(String userName, int tCount, String title, String bduss) {
		// Blocking; returns null when bduss is empty.
		return getPersonalChannelListFromUrl(userName,tCount,title, bduss);
	}

	/**
	 * 4.获取个性化频道歌曲列表
	 */
	private ArrayList<Song> getPersonalChannelListFromUrl(String userName, int tCount,
			String title, String bduss) {

		String baseUrl = WebConfig.getPersonalChannelUrl();
		ArrayList<Song> list = null;
		if (!StringUtils.isEmpty(bduss)) {
			// 没有title时忽略tCount参数，也就是将tCount设为0
            if(StringUtils.isEmpty(title)){
                // Example: a null or empty title with tCount 5 sends tcount=0.
                tCount = 0;
            }
			StringBuilder builder = new StringBuilder();
			builder.append(baseUrl);
			// encodeParam turns a null userName or title into the text null before encoding, so
			// both parameters are always present.
			builder.append("&usrname=").append(encodeParam(userName));
			builder.append("&needdata=").append("true");
			builder.append("&tcount=").append(tCount);
			builder.append("&title=").append(encodeParam(title));
			builder.append("&USERID=").append(USERID);
			builder.append("&BAIDUID=").append(BAIDUID);
			builder.append("&bduss=").append(bduss);

			Channel channel = OnlineDataHelper.getChannel(builder.toString());
			list = OnlineDataHelper.extractSongList(channel, DATA_TYPE_PERSONAL_CHANNEL);
		}
		return list;
	}

	/**
	 * String.valueOf keeps null from reaching URLEncoder, so null is sent as the word null;
	 * encoding uses the platform default charset.
	 */
	private static String encodeParam(String value) {
		return URLEncoder.encode(String.valueOf(value));
	}

	/**
	 * 5.同步获取综合频道列表
	 * 
	 * @param id
	 * @param channelname
	 * @param page
	 * @return
	 */
	public ArrayList<Song> getPublicChannelListSync(String id,
			String channelname, int page) {
		return getPublicChannelListFromUrl(id, channelname, page);
	}

	/**
	 * 5.获取综合频道列表
	 * 
	 * @param id
	 * @param channelname
	 * @param page
	 * @return
	 */
	private ArrayList<Song> getPublicChannelListFromUrl(String id,
			String channelname, int page) {
		String baseUrl = WebConfig.getPublicChannelUrl();

		// Pages hold ten songs and pn carries the page number itself; for page 2 and id 7 with no
		// name the fragment is &pn=2&rn=10&channelid=7.
		int pageSize = 10;
		StringBuilder builder = new StringBuilder();
		builder.append("&pn=").append(page).append("&rn=" + pageSize);
		// A non-empty channel name takes precedence; the id is sent only when the name is null or
		// empty.
		if (StringUtils.isEmpty(channelname)) {
			builder.append("&channelid=").append(id);
		} else {
			builder.append("&channelname=").append(encodeParam(channelname));
		}
		// The fragment begins with &, so it joins whatever query the configured base URL already
		// carries.
		String keyUrl = baseUrl + builder.toString();
		LogUtil.i(TAG, "+++getPublicChannelListFromUrl from http,url: "
				+ keyUrl);
		Channel channel = OnlineDataHelper.getChannel(keyUrl);
		return OnlineDataHelper.extractSongList(channel,
				DATA_TYPE_PUBLIC_CHANNEL);
	}

	/**
	 * 6.同步获取艺人频道列表
	 * 
	 * @param id
	 * @param page
	 * @return
	 */
	public ArrayList<Song> getArtistChannelListSync(String id, int page) {
		return getArtistChannelListFromUrl(id, page);
	}

	/**
	 * 6.获取艺人频道列表
	 * 
	 * @param id
	 * @param page
	 * @return
	 */
	private ArrayList<Song> getArtistChannelListFromUrl(String id, int page) {
		String baseUrl = WebConfig.getArtistChannelUrl();

		int pageSize = 10;
		StringBuilder builder = new StringBuilder();
		// Same ten-song paging as the public channel, but the artist is chosen by ID rather than
		// by name.
		builder.append("&pn=").append(page).append("&rn=" + pageSize);
		builder.append("&artistid=").append(id);
		String keyUrl = baseUrl + builder.toString();
		LogUtil.i(TAG, "+++getArtistChannelListFromUrl from http,url: "
				+ keyUrl);
		Channel channel = OnlineDataHelper.getChannel(keyUrl);
		return OnlineDataHelper.extractSongList(channel,
				DATA_TYPE_ARTIST_CHANNEL);
	}

	/**
	 * 7.将当前歌曲设为喜欢
	 * 
	 * @param ch_name
	 * @param item_id
	 * @param radioPlayActionListener
	 */
	public void addToFavorChannel(final String ch_name, final String item_id,
			final RadioPlayActionListener radioPlayActionListener) {

		// The login token is read from LoginHelper at call time rather than passed in.
		LoginHelper lh = LoginHelper.getInstance(TingApplication.getAppContext());
		final String bduss = lh.getBduss();
		String url = WebConfig.getRadioPlayAction();
		final StringBuilder sb = new StringBuilder(url);
		sb.append("&");
		sb.append("bduss=");
		sb.append(bduss);
		sb.append("&");
		sb.append("ch_name=");
		sb.append(encodeParam(ch_name));
		sb.append("&");
		sb.append("item_id=");
		sb.append(item_id);
		sb.append("&");
		sb.append("action_no=");
		// Action number 4 marks the item as a favourite; removeFromFavorChannel sends 5 to the
		// same endpoint.
		sb.append(4);
		
		// The request and every callback run on this new thread, so listeners are called off the
		// invoking thread and must post to the main thread before touching views.
		new Thread() {
			@Override
			public void run() {
				BaseObject obj = OnlineDataHelper.doRadioPlayAction(sb.toString());
				Log.i("radio_", ">>" + obj);
				if (obj != null) {
					// Error code 22000 or 50000 counts as accepted, and success is reported only
					// if the favourite list then reloads with a non-null result, which refreshes
					// mFavoriteIds for isInFavorChannel. Any other code, a null reply or a null
					// reload gives onActionFailure.
					if (obj.getErrorCode() == 22000 || obj.getErrorCode() == 50000) {
						if (getFavChannelListSync(bduss) != null) {
							if (radioPlayActionListener != null) {
								radioPlayActionListener.onActionSuccess(obj);
							}
						} else {
							if (radioPlayActionListener != null) {
								radioPlayActionListener.onActionFailure();
							}
						}
					} else {
						if (radioPlayActionListener != null) {
							radioPlayActionListener.onActionFailure();
						}
					}
				} else {
					if (radioPlayActionListener != null) {
						radioPlayActionListener.onActionFailure();
					}
				}
			};
		}.start();
	}

	/**
	 * Answers from the IDs of the last reload without a network call, so before any reload it
	 * returns false; the long argument is boxed to Long to compare with the stored IDs.
	 */
	public boolean  isInFavorChannel(long songid) {
		LogUtil.d("radio_", "isFavor >> " + mFavoriteIds + " >>>>" + songid);
		return  mFavoriteIds.contains(songid);
	}

	/**
	 * 8.取消当前歌曲的喜欢
	 * 
	 * @param ch_name
	 * @param item_id
	 * @param radioPlayActionListener
	 */
	public void removeFromFavorChannel(final String ch_name,
			final String item_id,
			final RadioPlayActionListener radioPlayActionListener) {
		LoginHelper lh = LoginHelper.getInstance(TingApplication.getAppContext());
		final String bduss = lh.getBduss();
		String url = WebConfig.getRadioPlayAction();
		final StringBuilder sb = new StringBuilder(url);
		sb.append("&");
		sb.append("bduss=");
		sb.append(bduss);
		sb.append("&");
		sb.append("ch_name=");
		sb.append(encodeParam(ch_name));
		sb.append("&");
		sb.append("item_id=");
		sb.append(item_id);
		sb.append("&");
		sb.append("action_no=");
		// Action number 5 removes the item from favourites.
		sb.append(5);
		new Thread() {
			@Override
			public void run() {
				BaseObject obj = OnlineDataHelper.doRadioPlayAction(sb.toString());
				// The favourite list is reloaded right after the action whatever its result, and
				// again on an accepted code before success is reported.
				getFavChannelListSync(bduss);
				LogUtil.e("radio_", ">>" + obj);
				if (obj != null) {
					if (obj.getErrorCode() == 22000 || obj.getErrorCode() == 50000) {
						if (getFavChannelListSync(bduss) != null) {
							if (radioPlayActionListener != null) {
								radioPlayActionListener.onActionSuccess(obj);
							}
						} else {
							if (radioPlayActionListener != null) {
								radioPlayActionListener.onActionFailure();
							}
						}
					} else {
						if (radioPlayActionListener != null) {
							radioPlayActionListener.onActionFailure();
						}
					}
				} else {
					if (radioPlayActionListener != null) {
						radioPlayActionListener.onActionFailure();
					}
				}
			};
		}.start();
	}

	/**
	 * 音乐电台中获取频道信息逻辑的数据请求类
	 */
	public static class RadioChannelRequestData {
		public int page;
		public String id;
		public String channelname;
		public String userName;
		public int tCount;
		public String title;
		public String bduss;
	}

	public interface RadioPlayDataListener {
		public void radioDataCallback(ArrayList<BaiduMp3MusicFile> channelList, int type);
	}

	/**
	 * Callbacks for the two Job-based requests: RadioArtistDataCallback from getArtistChannelData
	 * and RadioDataCallback from getRadioListData.
	 */
	public interface RadioDataListener {
		public void RadioArtistDataCallback(BaiduMp3MusicFile mArtist);

		public void RadioDataCallback(ArrayList<BaiduMp3MusicFile> channelList);
	}

	/**
	 * Outcome of the favourite add and remove actions, called on the worker thread those methods
	 * start.
	 */
	public interface RadioPlayActionListener {
		public void onActionSuccess(BaseObject obj);

		public void onActionFailure();
	}

}
