/*
 * Supplies the 4x1 widget's settings to AppWidgetProviderBase: its layout, the "appwidgetupdate1"
 * command, time shown without lyrics, the small cover icon as the default image, and one text line
 * for title and artist. setState records in preferences whether a 4x1 widget exists.
 */
package com.baidu.music.ui.appwidget;

import android.content.Context;
import android.widget.RemoteViews;

import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

/**
 * 桌面插件4*1
 */
public class WidgetProviderFourToOne extends AppWidgetProviderBase {

	private static WidgetProviderFourToOne sInstance;

	/**
	 * Same lazy, synchronized singleton as the 4x4 provider; each provider class keeps its own
	 * instance.
	 */
	public synchronized static WidgetProviderFourToOne getInstance() {
		if (sInstance == null) {
			sInstance = new WidgetProviderFourToOne();
		}
		return sInstance;
	}

	@Override
	protected void setState(Context context, boolean create) {
		mPreferencesController = PreferencesController.getPreferences(context);
		mPreferencesController.setWighet_4_1_exist(create);
	}

	@Override
	protected int getLayoutId() {
        return R.layout.music_widget_4_1_layout;
	}

	@Override
	protected String getUpdateCommand() {
		return "appwidgetupdate1";
	}

	@Override
	protected boolean showLyric() {
		return false;
	}

	@Override
	protected boolean showTime() {
		return true;
	}

	@Override
	protected int getDefaultImageId() {
		return R.drawable.icon_cover_small;
	}

	/**
	 * 自定义歌曲或歌手信息
	 */
	@Override
	protected void customTexts(RemoteViews rv, String name, String title) {
        // Title and artist share one view, so title "Song" with artist "Singer" gives
        // "Song-Singer". A null or empty artist leaves the title alone, with no trailing dash.
        if(name != null && !name.equals(""))
        {
            rv.setTextViewText(R.id.player_music_tracktitle, title+"-"+name);
        }
		else
        {
            rv.setTextViewText(R.id.player_music_tracktitle, title);
        }
	}

}
