/*
 * Supplies the 4x4 widget's settings to AppWidgetProviderBase: its layout, the "appwidgetupdate"
 * command, lyrics and time both shown, the album image used by default, and separate title and
 * artist text views. setState records in preferences whether a 4x4 widget exists.
 */
package com.baidu.music.ui.appwidget;

import android.content.Context;
import android.widget.RemoteViews;

import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

/**
 * 桌面插件4*4
 */
public class WidgetProviderFourToFour extends AppWidgetProviderBase {

	private int width;

	private float density;

	private static WidgetProviderFourToFour sInstance;

	/**
	 * Lazily creates one shared provider; synchronized so that two concurrent first calls cannot
	 * build two instances.
	 */
	public synchronized static WidgetProviderFourToFour getInstance() {
		if (sInstance == null) {
			sInstance = new WidgetProviderFourToFour();
		}
		return sInstance;
	}

	@Override
	protected void setState(Context context, boolean create) {
		mPreferencesController = PreferencesController.getPreferences(context);
		// create is stored as given, so passing false marks the 4x4 widget as gone.
		mPreferencesController.setWighet_4_4_exist(create);
	}

	@Override
	protected String getUpdateCommand() {
		return "appwidgetupdate";
	}

	@Override
	protected int getLayoutId() {
		
            return R.layout.music_widget_4_4_layout;
        
	}

	@Override
	protected boolean showLyric() {
		return true;
	}

	@Override
	protected boolean showTime() {
		return true;
	}

	@Override
	protected int getDefaultImageId() {
		return R.drawable.default_album_playing;
	}

	/**
	 * 自定义歌曲或歌手信息
	 */
	@Override
	protected void customTexts(RemoteViews rv, String name, String title) {
		rv.setTextViewText(R.id.player_music_tracktitle, title);
        // A null or empty artist still writes "" instead of skipping the call, so an artist left
        // over from the previous song is cleared.
        if (name != null && !name.equals("")) {
            rv.setTextViewText(R.id.player_music_artist, name);
        } else {
            rv.setTextViewText(R.id.player_music_artist, "");
        }
	}
}
