/*
 * Base widget provider that draws a music player home-screen widget from the playback service's
 * state and pushes it through AppWidgetManager. Subclasses give the layout, the text handling, the
 * update command and which optional parts (lyric, time) show. System callbacks render a default
 * view and broadcast an update command to the service. The service then calls notifyChange,
 * performAllUpdate or refreshWidgetViews, and these fill a fresh RemoteViews. The image path and
 * lyric fields carry state between those calls, so it lasts only as long as this object.
 */
package com.baidu.music.ui.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.widget.RemoteViews;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.logic.loader.image.MusicImageLoader;
import com.baidu.music.logic.local.LocalController;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.model.LyricDecodingInfo;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.logic.service.MusicPlayService;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

public abstract class AppWidgetProviderBase extends AppWidgetProvider
{
    protected PreferencesController mPreferencesController;

    /**
     * Subclass switch; when false, updateLyricInfo returns at once and leaves the lyric view
     * untouched.
     */
    protected abstract boolean showLyric();

    /**
     * Subclass switch; when true, updatePlayProgress also writes the current and total time texts.
     */
    protected abstract boolean showTime();

    protected abstract int getLayoutId();

    /**
     * Subclass hook that writes the two text values into the views; callers pass a null album for
     * the slogan and placeholder cases.
     */
    protected abstract void customTexts(RemoteViews views, String album, String song);

    protected abstract int getDefaultImageId();

    /**
     * Command string sent to the service by sendUpdateCommand, and also written to logs to tell
     * widget variants apart.
     */
    protected abstract String getUpdateCommand();

    /**
     * Subclass hook told true on onUpdate and onEnabled, false on onDeleted and onDisabled.
     */
    protected abstract void setState(Context context, boolean state);

    protected static final String TAG = "AppWidgetProviderBase";

    protected static final boolean DEBUG = true;

    /**
     * Path of the image last drawn from the cache; it is reset to null whenever the default image
     * is drawn instead.
     */
    protected String mLastImagePath = null;

    /**
     * Last emptyList flag passed to notifyChange.
     */
    protected boolean mEmptyList = false;

    /**
     * Broadcast action fired when the album image is tapped after the first start.
     */
    public static final String INTENT_ACTION_START_APP = "com.ixderex.oemc.widget.start_activity";
    
    public static final String CMDAPPWIDGETUPDATE = "appwidgetupdate";
    public static final String CMDAPPWIDGETUPDATE_CLOSE = "appwidgetupdate_close";
    public static final String CMDAPPWIDGETUPDATE1 = "appwidgetupdate1";
    public static final String CMDAPPWIDGETUPDATE2 = "appwidgetupdate2";

    /**
     * Draws the default view first and only then asks the service for live data, so the widget is
     * never blank while waiting for the reply.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        LogUtil.d(TAG, "onUpdate()");
        setState(context, true);
        setDefaultAppWidget(context, appWidgetIds);
        sendUpdateCommand(context, appWidgetIds);
    }
    
    /**
     * The broadcast carries the subclass command and the ids to refresh.
     * FLAG_RECEIVER_REGISTERED_ONLY means only receivers registered at run time get it, so nothing
     * happens unless the running service has registered one.
     */
    private void sendUpdateCommand(Context context,int[] appWidgetId) {
        final Intent intent = new Intent("com.ixderex.mp3.musicservicecommand");
          intent.putExtra("command", getUpdateCommand());
          intent.putExtra("appWidgetIds", appWidgetId);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
          LogUtil.d(TAG, "sendUpdateCommand cmd=" + getUpdateCommand());
          context.sendBroadcast(intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        LogUtil.d(TAG, "onDeleted");
        super.onDeleted(context, appWidgetIds);
        setState(context, false);
    }

    @Override
    public void onEnabled(Context context)
    {
        LogUtil.d(TAG, "onEnabled");
        super.onEnabled(context);
        setState(context, true);
    }

    @Override
    public void onDisabled(Context context)
    {
        LogUtil.d(TAG, "onDisabled");
        super.onDisabled(context);
        setState(context, false);
    }

    /**
     * First start means the "first_start_app" int preference is absent, which the -1 default turns
     * into true; any stored value, even 0, counts as not first.
     */
    protected final boolean isFirstStart()
    {
        final int lstate = MusicUtils.getIntPref(TingApplication.getAppContext(), "first_start_app", -1);
        return lstate == -1;
    }
    
    /**
     * Reads the "init_from_last" flag; setDefaultAppWidget shows the last played song only when it
     * is true.
     */
    private final boolean isInitialized() {
        return MusicUtils.getBooleanPref(TingApplication.getAppContext(), "init_from_last", false);
    }
    


    /**
     * Used for image-ready events, so it always redraws: it takes the cached bitmap for the
     * current artist, album and song, or the loader's default on a cache miss. mLastImagePath
     * records the path only when a real bitmap was found, which lets a later info change retry the
     * load.
     */
    private final void updateTrackImageOnImageLoaded(MusicPlayService baseService, RemoteViews views)
    {
        if (baseService != null && views != null)
        {
            final String artist = baseService.getArtistName();
            final String album = baseService.getAlbumName();
            final String song = baseService.getAudioName();
            final String imagePath = baseService.getImagePath();

            MusicImageLoader loader = MusicImageLoader.getInstance();
            Bitmap image = loader.getImageFromCache(artist, album, song);
            boolean useDefault = false;
            if (image == null)
            {
                image = loader.getDefaultImage();
                useDefault = true;
                mLastImagePath = null;
                LogUtil.d(TAG, "OnImageLoaded cache not found, use default");
            }
            else
            {
                mLastImagePath = imagePath;
                LogUtil.d(TAG, "OnImageLoaded cache found, use cache bitmap=" + image);
            }
            LogUtil.d(TAG, "OnImageLoaded song=" + song + " useDefault=" + useDefault
                    + " widget=" + getUpdateCommand());
            views.setImageViewBitmap(R.id.player_music_image, customImageView(image));
        }
    }

    /**
     * Same lookup as updateTrackImageOnImageLoaded, but it skips all work unless forced or the
     * service path differs from mLastImagePath by StringUtils.isPathChange. When it skips, no
     * image action is added to the views.
     */
    private final void updateTrackImageOnInfoChanged(MusicPlayService baseService, RemoteViews views,
            boolean mustUpdate)
    {
        if (baseService != null && views != null)
        {
            final String imagePath = baseService.getImagePath();

            final String artist = baseService.getArtistName();
            final String album = baseService.getAlbumName();
            final String song = baseService.getAudioName();

            final boolean isPathChanged = StringUtils.isPathChange(mLastImagePath, imagePath);
            if (mustUpdate || isPathChanged)
            {
                MusicImageLoader loader = MusicImageLoader.getInstance();
                Bitmap image = loader.getImageFromCache(artist, album, song);
                boolean useDefault = false;
                if (image == null)
                {
                    image = loader.getDefaultImage();
                    useDefault = true;
                    mLastImagePath = null;
                    LogUtil.d(TAG, "OnInfoChanged cache not found, use default");
                }
                else
                {
                    mLastImagePath = imagePath;
                    LogUtil.d(TAG, "OnInfoChanged cache found, use cache bitmap=" + image);
                }
                LogUtil.d(TAG, "OnInfoChanged artist=" + artist + " song=" + song
                        + " useDefault=" + useDefault);
                views.setImageViewBitmap(R.id.player_music_image, customImageView(image));
            }
        }
    }

    /**
     * Asks the manager for ids bound to the concrete subclass component, so each widget size or
     * variant counts only its own instances.
     */
    private final boolean hasInstances(Context context)
    {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                getClass()));
        return appWidgetIds.length > 0;
    }

    /**
     * Entry point for service events. It does nothing when no instance of this widget exists and
     * ignores any event string it does not match. The refresh_image event redraws only the image
     * through a partial update. The playing_state_changed event redraws only the play button. Each
     * of the other four matched events does a forced full redraw.
     */
    public final void notifyChange(MusicPlayService baseService, String what,
            boolean emptyList)
    {
        if(hasInstances(baseService)) {
            mEmptyList = emptyList;
            LogUtil.d(TAG, "notifyChange what=" + what + " empty=" + emptyList);
            if ("com.ixderex.mp3.refresh_image".equals(what))
            {
                performTrackImageUpdate(baseService, null, emptyList);
            }
            else if ("com.ixderex.mp3.playinfo_changed".equals(what))
            {
                performAllUpdate(baseService, null, emptyList, true);
            }
            else if ("com.ixderex.mp3.playlist_completed".equals(what))
            {
                performAllUpdate(baseService, null, emptyList, true);
            }
            else if ("com.ixderex.mp3.playing_state_changed".equals(what))
            {
                performPlayControlUpdate(baseService);
            }
            else if ("com.ixderex.mp3.playinfo_stop".equals(what))
            {
                performAllUpdate(baseService, null, emptyList, true);
            }
            else if ("com.ixderex.mp3.refresh_lyric".equals(what))
            {
                performAllUpdate(baseService, null, emptyList, true);
            }
        }
    }

    /**
     * A full update replaces the whole widget content, so callers must set every element (texts,
     * image, progress, clicks) on the views first. With null ids it updates every instance of the
     * subclass component. Any error is printed and swallowed.
     */
    private final void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views)
    {
        try
        {
            AppWidgetManager gm = AppWidgetManager.getInstance(context);
            if (appWidgetIds != null)
            {
                gm.updateAppWidget(appWidgetIds, views);
            }
            else
            {
                gm.updateAppWidget(new ComponentName(context, getClass()), views);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A partial update merges only the actions set on the views into what is shown. The partial
     * API needs explicit ids, so null ids are resolved to all instances of this component here.
     */
    private final void pushPartialUpdate(Context context, int[] appWidgetIds, RemoteViews views)
    {
        try
        {
            AppWidgetManager gm = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetIds != null ? appWidgetIds
                    : gm.getAppWidgetIds(new ComponentName(context, getClass()));
            gm.partiallyUpdateAppWidget(ids, views);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds only the click handlers and pushes them to every instance. This is a full update,
     * so it sends a view set holding nothing but click actions.
     */
    public final void updateWidgetClickActions(Context context)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        LogUtil.d(TAG, "updateWidgetClickActions from MainActivity.onCreate()");
        updateClickActions(context, views);
        pushUpdate(context, null, views);
    }

    /**
     * Until the first start is recorded, every control opens the first-start activity. After that
     * the image sends the start-app broadcast, and the three buttons send play commands.
     */
    private final void updateClickActions(Context context, RemoteViews views)
    {
        LogUtil.d(TAG, "updateClickActions isFirstStart=" + isFirstStart()
                + " getServiceState=" + MusicPlayService.getServiceState());
        if (isFirstStart())
        {
            setFirstStartAction(context, views);
        }
        else
        {
            setImageClickAction(context, views);
            setStartPlayAction(context, views);
        }
    }

    /**
     * All three PendingIntents use request code 0 and FLAG_UPDATE_CURRENT. They stay distinct only
     * because their actions differ ("pause", "pre", "next"), since intent matching compares
     * actions. The explicit component routes them to WidgetPlayReceiver.
     */
    private void setStartPlayAction(Context context, RemoteViews views)
    {
        LogUtil.d(TAG, "setStartPlayAction()");
        final ComponentName widgetComponent = new ComponentName(context, WidgetPlayReceiver.class);

        Intent cmd1 = new Intent("pause");
        cmd1.setComponent(widgetComponent);
        PendingIntent pcmd1 = PendingIntent.getBroadcast(context, 0, cmd1,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.player_music_play_control, pcmd1);

        Intent cmd2 = new Intent("pre");
        cmd2.setComponent(widgetComponent);
        PendingIntent pcmd2 = PendingIntent.getBroadcast(context, 0, cmd2,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.player_music_prev, pcmd2);

        Intent cmd3 = new Intent("next");
        cmd3.setComponent(widgetComponent);
        PendingIntent pcmd3 = PendingIntent.getBroadcast(context, 0, cmd3,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.player_music_next, pcmd3);
    }

    /**
     * One activity PendingIntent is shared by the image and all three buttons, so any tap opens
     * the first-start player screen. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that
     * screen in the task instead of stacking a new one.
     */
    private void setFirstStartAction(Context context, RemoteViews views)
    {
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0,
                new Intent("com.ixderex.mp3.oemc.android.VIEW_PLAYER_FIRST").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                0);

        views.setOnClickPendingIntent(R.id.player_music_image, pendingIntent);

        views.setOnClickPendingIntent(R.id.player_music_play_control, pendingIntent);

        views.setOnClickPendingIntent(R.id.player_music_prev, pendingIntent);

        views.setOnClickPendingIntent(R.id.player_music_next, pendingIntent);
    }

    /**
     * Implicit broadcast with INTENT_ACTION_START_APP; any receiver for that action handles the
     * tap.
     */
    private void setImageClickAction(Context context, RemoteViews views)
    {
        final Intent intentClick = new Intent(INTENT_ACTION_START_APP);
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 0, intentClick,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.player_music_image, pendingIntentClick);
    }

    private void setDefaultTrackName(RemoteViews views)
    {
        customTexts(views, null, TingApplication.getAppContext().getString(R.string.slogan));
    }

    /**
     * Decodes a drawable resource as RGB_565, which uses 2 bytes per pixel instead of 4. The
     * purgeable and input-shareable options let the platform drop and later re-decode the pixel
     * memory.
     */
    protected static Bitmap decodeOptimized(int id)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        final Context context = TingApplication.getAppContext();
        return BitmapFactory.decodeResource(context.getResources(), id, options);
    }

    private Bitmap mDefaultImage;

    /**
     * Decodes the subclass default image once per instance and keeps it in mDefaultImage for later
     * calls.
     */
    protected final Bitmap getDefaultBitmap()
    {
        if (mDefaultImage == null)
        {
            mDefaultImage = decodeOptimized(getDefaultImageId());
        }
        return mDefaultImage;
    }

    /**
     * Builds the baseline view pushed on onUpdate, starting from the loader's default image. On
     * the first start it shows the slogan. Otherwise it shows the last played song, but only if
     * the init flag is set; if not, the texts stay as the layout defines them.
     */
    protected final void setDefaultAppWidget(Context context, int[] appWidgetIds)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        if (views != null)
        {
            final Bitmap bm = MusicImageLoader.getInstance().getDefaultImage();
            views.setImageViewBitmap(R.id.player_music_image, customImageView(bm));
        }
        if (isFirstStart())
        {
            setDefaultTrackName(views);
        }
        else
        {
            final boolean isInit = isInitialized();
            if (isInit)
            {
                updateLastPlayInfo(context, views);
            }
        }
        updateClickActions(context, views);
        pushUpdate(context, appWidgetIds, views);
    }

    /**
     * Fills texts and image from the stored last played song. Null, empty or "<unknown>" artist
     * and song names become the localized unknown strings. Example: an artist of "" plus a song
     * "A" gives artist = unknown_artist_name and song "A".
     */
    private void updateLastPlayInfo(Context context, RemoteViews views)
    {
        BaiduMp3MusicFile info = LocalController.getLastPlaySongInfo();
        Resources res = context.getResources();

        String strSong = info.mTrackName;
        String strArtist = info.mArtistName;
        String strAlbum = info.mAlbumName;

        // Seeding the path here makes the next updateTrackImageOnInfoChanged compare against this
        // song's image.
        mLastImagePath = info.mImagePath;

        if (strArtist != null)
        {
            if ("<unknown>".equals(strArtist) || strArtist.length() == 0)
                strArtist = res.getString(R.string.unknown_artist_name);
        }
        else
        {
            strArtist = res.getString(R.string.unknown_artist_name);
        }

        if (strSong != null)
        {
            if ("<unknown>".equals(strSong) || strSong.length() == 0)
                strSong = res.getString(R.string.unknown_song_name);
        }
        else
        {
            strSong = res.getString(R.string.unknown_song_name);
        }

        String strArtistSong = strSong + " - " + strArtist;

        // The texts are written first and then overwritten with the unknown placeholders when
        // external storage is not mounted.
        customTexts(views, strArtist, strSong);

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            strArtistSong = res.getString(R.string.unknown_song_name) + " - "
                    + res.getString(R.string.unknown_artist_name);
            customTexts(views, res.getString(R.string.unknown_artist_name),
                    res.getString(R.string.unknown_song_name));
        }
        LogUtil.i(TAG, "updateLastPlayInfo artist=" + strArtist
                + " album=" + strAlbum + " song=" + strSong);

        // The image lookup falls through three steps: memory cache by artist and album, then the
        // disk image by artist, album and song, then the loader default. The names used are the
        // already substituted ones, so an unknown artist is looked up under its localized
        // placeholder.
        MusicImageLoader imageLoader = MusicImageLoader.getInstance();

        Bitmap bitmap = imageLoader.getImage(strArtist, strAlbum, "AppWidgetProviderBase updateLastPlayInfo");

        if (bitmap == null)
        {
            bitmap = imageLoader.getDiskImage(strArtist, strAlbum, strSong, "AppWidgetProviderBase updateLastPlayInfo");
            LogUtil.i(TAG, "updateLastPlayInfo() bitmap from cache is not found , check disk image bitmap=" + bitmap);
        }
        else
        {
            LogUtil.i(TAG, "updateLastPlayInfo() bitmap from cache is found, use it");
        }

        if (bitmap == null)
        {
            bitmap = imageLoader.getDefaultImage();
            LogUtil.i(TAG, "updateLastPlayInfo() bitmap is null, use default");
        }

        if (bitmap != null)
        {
            LogUtil.d(TAG, "updateLastPlayInfo() set album image , use bitmap");
            views.setImageViewBitmap(R.id.player_music_image,
                    customImageView(bitmap));
        }
    }

    /**
     * Redraws only the image and click handlers through a partial update, so text, progress and
     * lyric stay as they were. It does nothing during the first start.
     */
    public final void performTrackImageUpdate(MusicPlayService baseService, int[] appWidgetIds,
            boolean emptyList)
    {
        final RemoteViews views = new RemoteViews(baseService.getPackageName(), getLayoutId());
        if (baseService != null && views != null && !isFirstStart())
        {
            LogUtil.d(TAG, "performTrackImageUpdate empty=" + emptyList);
            updateTrackImageOnImageLoaded(baseService, views);
            updateClickActions(baseService.getApplicationContext(), views);
            pushPartialUpdate(baseService, appWidgetIds, views);
        }
    }

    /**
     * Partial update that only swaps the play/pause drawable on every instance.
     */
    private final void performPlayControlUpdate(MusicPlayService baseService)
    {
        RemoteViews views = new RemoteViews(baseService.getPackageName(), getLayoutId());
        updatePlayControlButton(baseService, views);
        pushPartialUpdate(baseService, null, views);
    }

    /**
     * Full redraw. The first start shows the slogan. An empty list shows the placeholder text and
     * default image. Otherwise the current track is shown with the image always reloaded.
     * Progress, lyric, play button and click handlers are then added in every case, because
     * pushUpdate replaces the whole widget.
     */
    public final void performAllUpdate(MusicPlayService baseService, int[] appWidgetIds,
            boolean emptyList, boolean force)
    {
        RemoteViews views = new RemoteViews(baseService.getPackageName(), getLayoutId());
        if (baseService != null && views != null)
        {
            if (isFirstStart())
            {
                LogUtil.d(TAG, "perform update first start");
                setDefaultTrackName(views);
            }
            else
            {
                LogUtil.d(TAG, "perform update normal empty=" + emptyList
                        + " force=" + force);
                if (emptyList)
                {
                    clearTrackName(baseService, views);
                    clearTrackImage(baseService, views);
                }
                else
                {
                    updateTrackName(baseService, views);
                    updateTrackImageOnInfoChanged(baseService, views, true);
                }
            }

            updatePlayProgress(baseService, views, "performAllUpdate empty=" + emptyList + " force=" + force);
            updateLyricInfo(baseService, views);
            updatePlayControlButton(baseService, views);
            updateClickActions(baseService.getApplicationContext(), views);
            pushUpdate(baseService, appWidgetIds, views);
        }
    }

    /**
     * Both values are divided by 1000 before the int cast, so the bar works in whole units:
     * duration 245000 and position 61500 give max 245 and progress 61. The same divided values
     * feed the time strings.
     */
    private void updatePlayProgress(MusicPlayService baseService, RemoteViews views, String from)
    {
        final long position = baseService.position();
        final long duration = baseService.duration();

        views.setInt(R.id.player_music_progress_bar, "setMax", (int) (duration / 1000));
        views.setInt(R.id.player_music_progress_bar, "setProgress", (int) (position / 1000));

        if(showTime()){
            views.setTextViewText(R.id.player_music_current_time, MusicUtils.makeTimeString(baseService, position/1000));
            views.setTextViewText(R.id.player_music_total_time, MusicUtils.makeTimeString(baseService, duration/1000));
        }
    }

    /**
     * Shows a fixed placeholder text with no album line when the play list is empty.
     */
    private void clearTrackName(MusicPlayService baseService, RemoteViews views)
    {
        if (views != null)
        {
            customTexts(views, null, "当前播放曲目为空");
        }
    }

    private void clearTrackImage(MusicPlayService baseService, RemoteViews views)
    {
        if (views != null)
        {
            final Bitmap bm = MusicImageLoader.getInstance().getDefaultImage();
            views.setImageViewBitmap(R.id.player_music_image, customImageView(bm));
        }
    }

    /**
     * The service's artist name is stored in the local named album and passed as customTexts'
     * album argument. Empty or "<unknown>" values become the localized unknown strings.
     */
    private void updateTrackName(MusicPlayService baseService, RemoteViews views)
    {
        if (baseService != null && views != null)
        {
            String song = baseService.getAudioName();
            String album = baseService.getArtistName();
            if (StringUtils.isEmpty(song) || "<unknown>".equals(song))
            {
                final String txtUnknownTitle = TingApplication.getAppContext().getString(
                        R.string.unknown_song_name);
                song = txtUnknownTitle;
            }
            if (StringUtils.isEmpty(album) || "<unknown>".equals(album))
            {
                final String txtUnknownArtist = TingApplication.getAppContext().getString(
                        R.string.unknown_artist_name);
                album = txtUnknownArtist;
            }
            customTexts(views, album, song);
        }
    }

    /**
     * Pixel text size for the highlighted lyric line, read once from resources; -1 means not yet
     * read.
     */
    private int mLyricTextSpanSize = -1;

    /**
     * Index of the lyric line last written to the view; it lets updateLyric skip rebuilding the
     * same line.
     */
    private int mCurrentLine = -1;

    /**
     * Widget-side lyric display states. They are separate from the numeric lyric states the
     * service returns, which updateLyricInfo maps onto these.
     */
    private final int NO_LYRIC = 1;
    private final int SEARCH_LYRIC = 0;
    private final int LYRIC_READY = 2;
    private final int LYRIC_FAILED = 3;

    private int mState = NO_LYRIC;

    private LyricDecodingInfo mDecInfo = new LyricDecodingInfo();

    /**
     * Renders the lyric view from mState. No lyric or failure shows the slogan, and searching
     * shows a loading text. When ready, it finds the line for the current position through
     * mDecInfo.seekTime and draws it. If the line is unchanged and mustUpdate is false, it returns
     * true without touching the views. An empty decoder, missing service or negative line returns
     * false and writes nothing.
     */
    private boolean updateLyric(boolean mustUpdate, MusicPlayService baseService, RemoteViews views)
    {
        boolean ret = false;
        if (mState == NO_LYRIC || mState == LYRIC_FAILED)
        {
            String title = TingApplication.getAppContext().getString(
                    R.string.slogan);
            views.setTextViewText(R.id.player_music_lyric, title);
            ret = true;
        }
        else if (mState == SEARCH_LYRIC)
        {
            views.setTextViewText(R.id.player_music_lyric, "歌词载入中...");
            ret = true;
        }
        else if (mDecInfo == null || mDecInfo.getLines() == 0)
        {

        }
        else if (baseService == null)
        {

        }
        else
        {
            if (mLyricTextSpanSize < 1)
            {
                mLyricTextSpanSize = baseService.getResources().getDimensionPixelSize(
                        R.dimen.ui_widget_lyric_text_area_size);
            }
            try
            {
                final long position = baseService.position();
                int currentLine = mDecInfo.seekTime(position);
                if (currentLine < 0)
                {

                }
                else if (currentLine == mCurrentLine && mustUpdate == false)
                {
                    ret = true;
                }
                else
                {
                    mCurrentLine = currentLine;
                    String strLyric;
                    int startTxtPos = 0;
                    int endTxtPos = 0;

                    // A line inside the range is drawn in full, so the span covers the whole
                    // sentence. An index past the last line returns false before any text is set.
                    if (mCurrentLine < (mDecInfo.getLines() - 1))
                    {
                        endTxtPos = mDecInfo.getSentence(mCurrentLine).length();
                        strLyric = mDecInfo.getSentence(mCurrentLine);
                    }
                    else if (mCurrentLine == (mDecInfo.getLines() - 1))
                    {
                        endTxtPos = mDecInfo.getSentence(mCurrentLine).length();
                        strLyric = mDecInfo.getSentence(mCurrentLine);
                    }
                    else
                    {
                        return false;
                    }
                    SpannableStringBuilder stylable = new SpannableStringBuilder(strLyric);
                    // startTxtPos is 0, so the span length equals the sentence length. For a
                    // sentence of 3 chars the span covers 0..3, and an empty sentence gets no
                    // span.
                    int spanLen = endTxtPos - startTxtPos;
                    if (spanLen > 0)
                    {
                        // The span sets white color and the dimension size with no typeface family
                        // or style; SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing if text were
                        // inserted at either end.
                        ColorStateList cl = ColorStateList.valueOf(Color.WHITE);
                        TextAppearanceSpan highSpan = new TextAppearanceSpan(
                                "",
                                0,
                                mLyricTextSpanSize,
                                cl,
                                null);
                        stylable.setSpan(highSpan, startTxtPos, endTxtPos,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    views.setTextViewText(R.id.player_music_lyric, stylable);
                    ret = true;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Maps the service lyric state onto mState and redraws. A missing or stopped service is
     * treated as state 2, so the slogan shows. State 3 means searching, states 1 and 2 clear the
     * decoder, and any other value loads sentences and times into mDecInfo. The ready path forces
     * a redraw, since the new data may differ even when the line index does not.
     */
    private boolean updateLyricInfo(MusicPlayService baseService, RemoteViews views)
    {
        boolean ret = false;
        if(!showLyric()) return ret;
        int lrcState = 2;
        if (baseService == null || !MusicPlayService.getServiceState())
        {

        }
        else
        {
            lrcState = baseService.getLyricState();
        }
        LogUtil.d(TAG, "lyric state: " + lrcState);
        try
        {
            switch (lrcState)
            {
                case 3:
                    mState = SEARCH_LYRIC;
                    updateLyric(false, baseService, views);
                    ret = true;
                    break;
                case 2:
                case 1:
                    mState = NO_LYRIC;
                    mDecInfo.reset();
                    updateLyric(false, baseService, views);
                    ret = true;
                    break;
                default:
                    boolean isReady = mDecInfo.setInfo(baseService.getLyricSentences(),
                            baseService.getFromTimes(), baseService.getToTimes());
                    if(isReady)
                    {
                        if(DEBUG)LogUtil.e("widget", "+++lyric is ready!!");
                        mState = LYRIC_READY;
                        updateLyric(true, baseService, views);
                        ret = true;
                    }
                    else
                    {
                        if(DEBUG)LogUtil.e("widget", "+++lyric is not  ready!!");
                        mDecInfo.reset();
                        mState = NO_LYRIC;
                        updateLyric(false, baseService, views);
                    }
                    break;
            }
        }
        catch (Exception ex)
        {
            if(DEBUG)LogUtil.e("widget", "++updateLyric,ex:" + ex.toString());
        }
        return ret;
    }

    /**
     * Shows the pause drawable while playing and the play drawable otherwise, so the button shows
     * the action a tap will take.
     */
    private void updatePlayControlButton(MusicPlayService baseService, RemoteViews views)
    {
        final boolean isPlaying = baseService.isPlaying();
        if (isPlaying)
        {
            views.setImageViewResource(R.id.player_music_play_control, R.drawable.bt_widget_pause);
        }
        else
        {
            views.setImageViewResource(R.id.player_music_play_control, R.drawable.bt_widget_play);
        }
    }

    /**
     * Full redraw like performAllUpdate, but it only runs when instances exist. With a non-empty
     * list it refreshes the track name but not the image, so a full push drops the image for this
     * update. It also skips the first-start slogan branch.
     */
    public void refreshWidgetViews(MusicPlayService baseService, boolean emptyList)
    {
        final RemoteViews views = new RemoteViews(baseService.getPackageName(), getLayoutId());
        if (baseService != null && views != null && hasInstances(baseService))
        {
            if (emptyList)
            {
                clearTrackName(baseService, views);
                clearTrackImage(baseService, views);
            }
            else
            {
                updateTrackName(baseService, views);
            }
            updatePlayProgress(baseService, views, "refreshWidgetViews empty=" + emptyList);
            updatePlayControlButton(baseService, views);
            updateClickActions(baseService.getApplicationContext(), views);
            updateLyricInfo(baseService, views);
            pushUpdate(baseService, null, views);
        }
    }

    /**
     * Hook for subclasses to reshape the album bitmap before it is set; the base returns it
     * unchanged.
     */
    protected Bitmap customImageView(Bitmap bm)
    {
        return bm;
    }
}
