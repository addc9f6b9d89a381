/*
 * Serves the radio channel list and the recently played channels from one controller per
 * application context. getAllRadioChannels and addRadioArtistChannel submit a Job to
 * DataRequestThreadPool, which does the network and provider work and then hands the result to a
 * RadioDataListener. The recent list is read from preferences once, in the constructor. Each later
 * change rewrites it in full and then notifies the registered listeners. mRecent and
 * mRecentListeners each have their own lock, and listeners are called only after both locks are
 * released.
 */
package com.baidu.music.logic.radio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.baidu.music.common.imagemanager.DataRequestThreadPool;
import com.baidu.music.common.imagemanager.Job;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.database.TingMp3DB.RadioSingerItemColumns;
import com.baidu.music.logic.model.ArtistRadioChannel;
import com.baidu.music.logic.model.BaseObject;
import com.baidu.music.logic.model.Channel;
import com.baidu.music.logic.model.PublicRadioChannel;
import com.baidu.music.logic.model.Radio;
import com.baidu.music.logic.model.RadioList;
import com.baidu.music.logic.online.OnlineRadioDataController;
import com.baidu.music.logic.service.RadioChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The radio channels: the server's channel list with the artist channels the user added (kept in
 * the provider's radio singer table), and the channels played recently (kept in preferences).
 */
public class RadioController {
    private static final String TAG = "RadioController";

    private static final String PREFS_NAME = "radio_recent";
    private static final String KEY_RECENT = "recent_channels";
    /** How many recently played channels are kept. */
    private static final int MAX_RECENT = 5;

    /**
     * Replaced whenever a different application context asks, so the recent list is then reloaded
     * from preferences.
     */
    private static RadioController sInstance;

    private final Context mContext;
    /**
     * Latest first, at most MAX_RECENT entries, guarded by synchronizing on itself.
     */
    private final ArrayList<RadioChannel> mRecent = new ArrayList<RadioChannel>();
    private final List<OnRecentlyRadioChangedListener> mRecentListeners = new ArrayList<OnRecentlyRadioChangedListener>();

    /**
     * Results of the channel requests, on the main thread.
     */
    public interface RadioDataListener {
        /** The whole channel list, or null when the server's list could not be had. */
        void radioDataCallback(ArrayList<RadioChannel> radiolist);

        /** The artist channel just added, or null when no artist matched the name. */
        void addArtistRadioChannel(RadioChannel artist);
    }

    public interface OnRecentlyRadioChangedListener {
        void onRecentlyRadioChanged();
    }

    /**
     * The controller of the application (one per application context).
     */
    public static synchronized RadioController getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new RadioController(appContext);
        }
        return sInstance;
    }

    private RadioController(Context context) {
        mContext = context;
        loadRecent();
    }

    /**
     * Fetches the server's public and artist channels, followed by the user's own artist channels.
     */
    public Job getAllRadioChannels(final RadioDataListener listener) {
        Job job = new Job() {
            ArrayList<RadioChannel> mChannels;

            @Override
            protected void run() {
                // The result is kept in the Job so that onPostRun can hand it over; it is null
                // when the server list could not be read.
                mChannels = loadAllRadioChannels();
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.radioDataCallback(mChannels);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    private ArrayList<RadioChannel> loadAllRadioChannels() {
        // When the server list is unavailable, null is returned and the user's own artist channels
        // are not read either.
        RadioList radioList = OnlineRadioDataController.getInstance(mContext).getRadioList();
        if (!BaseObject.isAvailable(radioList) || radioList.getItems() == null) {
            return null;
        }
        ArrayList<RadioChannel> channels = new ArrayList<RadioChannel>();
        // For each radio, its public channels come before its artist channels. The user's channels
        // are appended after all server channels, so the server's order is kept.
        for (Radio radio : radioList.getItems()) {
            if (radio == null) {
                continue;
            }
            if (radio.isPublicRadio() && radio.mPublicChannels != null) {
                for (PublicRadioChannel p : radio.mPublicChannels) {
                    channels.add(RadioChannel.createFromPublicRadioChannel(p));
                }
            }
            if (radio.isArtistRadio() && radio.mArtistChannels != null) {
                for (ArtistRadioChannel a : radio.mArtistChannels) {
                    channels.add(RadioChannel.createFromArtistRadioChannel(a));
                }
            }
        }
        channels.addAll(queryUserArtistChannels());
        return channels;
    }

    /**
     * Looks the artist up and, when found, stores and returns his channel as one the user added.
     */
    public Job addRadioArtistChannel(final String artistName, final RadioDataListener listener) {
        Job job = new Job() {
            RadioChannel mChannel;

            @Override
            protected void run() {
                mChannel = addArtistChannel(artistName);
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.addArtistRadioChannel(mChannel);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    private RadioChannel addArtistChannel(String artistName) {
        // Returns null without any network call for a null or empty name.
        if (StringUtils.isEmpty(artistName)) {
            return null;
        }
        Channel channel = OnlineRadioDataController.getInstance(mContext).getRadioArtistData(artistName);
        if (!BaseObject.isAvailable(channel) || StringUtils.isEmpty(channel.mArtistId)) {
            return null;
        }
        RadioChannel rc = new RadioChannel();
        rc.setChannelType(RadioChannel.TYPE_ARTIST);
        // The server's name wins; the typed name is used only when the server sends none.
        rc.setName(StringUtils.isEmpty(channel.mName) ? artistName : channel.mName);
        rc.setArtistId(channel.mArtistId);
        rc.setImgUrl(channel.mThumb);
        rc.setIsUserCustomed(true);

        ContentValues values = new ContentValues();
        try {
            // The provider stores the singer id as a number, so an id such as "123" becomes 123L.
            // A non-numeric id returns null and nothing is inserted.
            values.put(RadioSingerItemColumns.SINGERID, Long.parseLong(rc.getArtistId()));
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "artist id is not a number: " + rc.getArtistId());
            return null;
        }
        values.put(RadioSingerItemColumns.SINGERNAME, rc.getName());
        // A missing image URL is stored as an empty string, so reading it back gives "" rather
        // than null.
        values.put(RadioSingerItemColumns.IMAGEURL, rc.getImgUrl() == null ? "" : rc.getImgUrl());
        mContext.getContentResolver().insert(RadioSingerItemColumns.getRadioSingerItemsUri(), values);
        return rc;
    }

    /**
     * Removes an artist channel the user added.
     */
    public void deleteArtistRadioChannel(RadioChannel rc) {
        if (rc == null) {
            return;
        }
        // Matches rows by the artist id as text, e.g. "123", which the store compares with the
        // numeric SINGERID column.
        mContext.getContentResolver().delete(RadioSingerItemColumns.getRadioSingerItemsUri(),
                RadioSingerItemColumns.SINGERID + "=?", new String[] { rc.getArtistId() });
    }

    private ArrayList<RadioChannel> queryUserArtistChannels() {
        ArrayList<RadioChannel> list = new ArrayList<RadioChannel>();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            // Ordered by _ID, so channels come back in the order they were added. The indexes 0 to
            // 2 used below follow this projection's order.
            cursor = resolver.query(RadioSingerItemColumns.getRadioSingerItemsUri(), new String[] {
                    RadioSingerItemColumns.SINGERID, RadioSingerItemColumns.SINGERNAME,
                    RadioSingerItemColumns.IMAGEURL }, null, null, RadioSingerItemColumns._ID);
            while (cursor != null && cursor.moveToNext()) {
                RadioChannel rc = new RadioChannel();
                rc.setChannelType(RadioChannel.TYPE_ARTIST);
                rc.setArtistId(String.valueOf(cursor.getLong(0)));
                rc.setName(cursor.getString(1));
                rc.setImgUrl(cursor.getString(2));
                rc.setIsUserCustomed(true);
                list.add(rc);
            }
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "query user artist channels failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Puts the channel first among the recently played ones (once only) and tells the listeners.
     */
    public void addRadioChannelToRecent(RadioChannel rc) {
        if (rc == null) {
            return;
        }
        synchronized (mRecent) {
            // Removing an equal entry before inserting at the front keeps each channel once. With
            // [A,B,C,D,E], adding F gives [F,A,B,C,D], and adding C gives [C,A,B,D,E].
            mRecent.remove(rc);
            mRecent.add(0, rc);
            while (mRecent.size() > MAX_RECENT) {
                mRecent.remove(mRecent.size() - 1);
            }
            // Saved while still holding the lock, because saveRecent iterates mRecent.
            saveRecent();
        }
        ArrayList<OnRecentlyRadioChangedListener> listeners;
        synchronized (mRecentListeners) {
            // Listeners are called on a copy, outside the lock, so a listener may unregister
            // itself from its callback.
            listeners = new ArrayList<OnRecentlyRadioChangedListener>(mRecentListeners);
        }
        for (OnRecentlyRadioChangedListener l : listeners) {
            l.onRecentlyRadioChanged();
        }
    }

    /**
     * The recently played channels, latest first, as a new list.
     */
    public ArrayList<RadioChannel> getRecentlyPlayedRadioChannel() {
        synchronized (mRecent) {
            return new ArrayList<RadioChannel>(mRecent);
        }
    }

    public void registerRecentlyRadioChangedListener(OnRecentlyRadioChangedListener listener) {
        synchronized (mRecentListeners) {
            // Null and duplicate listeners are ignored, so each listener is called once per
            // change.
            if (listener != null && !mRecentListeners.contains(listener)) {
                mRecentListeners.add(listener);
            }
        }
    }

    public void unregisterRecentlyRadioChangedListener(OnRecentlyRadioChangedListener listener) {
        synchronized (mRecentListeners) {
            mRecentListeners.remove(listener);
        }
    }

    /**
     * Runs only from the constructor, before the instance is shared, so it does not lock mRecent.
     */
    private void loadRecent() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = sp.getString(KEY_RECENT, null);
        if (saved == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                RadioChannel rc = new RadioChannel();
                // Missing keys fall back to defaults: type 0, artist "-1" and custom false, while
                // the text fields become null.
                rc.setChannelType(o.optInt("type"));
                rc.setName(o.optString("name", null));
                rc.setChannelName(o.optString("channel", null));
                rc.setArtistId(o.optString("artist", "-1"));
                rc.setImgUrl(o.optString("img", null));
                rc.setIsUserCustomed(o.optBoolean("custom"));
                mRecent.add(rc);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "bad recent channels", e);
            // A corrupt entry discards the whole list, including entries already read, so the list
            // is never partly restored.
            mRecent.clear();
        }
    }

    private void saveRecent() {
        JSONArray array = new JSONArray();
        try {
            // These keys must match the ones loadRecent reads. A null value leaves its key out,
            // and loadRecent then reads that key back as its default.
            for (RadioChannel rc : mRecent) {
                JSONObject o = new JSONObject();
                o.put("type", rc.getChannelType());
                o.put("name", rc.getName());
                o.put("channel", rc.getChannelName());
                o.put("artist", rc.getArtistId());
                o.put("img", rc.getImgUrl());
                o.put("custom", rc.isUserCustomed());
                array.put(o);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "save recent channels failed", e);
            // When serialisation fails, the stored list is left as it was.
            return;
        }
        // commit writes synchronously on the calling thread.
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_RECENT, array.toString()).commit();
    }
}
