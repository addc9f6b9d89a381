/*
 * Adapts Song items to rows of ui_popup_list_item for a popup list, showing the track name as the
 * title and the artist on the info line. Rows are recycled through a ViewHolder kept in the view
 * tag. Each bind substitutes string resources for unknown names and styles the row by asking
 * PlayingListManager whether the song is the one playing. It also makes the click icon visible and
 * wires it to report the bound song to mAdapterCallback.
 */
package com.baidu.music.common.widget.popup;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.player.Song;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.widget.ArrayAdapterEx;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class SongListPopupAdapter extends ArrayAdapterEx<Song> {

	private final static boolean DEBUG = true;
	private static final String TAG = SongListPopupAdapter.class.getSimpleName();
	private Context mContext;
	private LayoutInflater mInflater;
	private ListPopupAdapterCallback mAdapterCallback;

	public SongListPopupAdapter(Context context, Song[] objects) {
		super(context, objects);
		init(context);
	}

	public SongListPopupAdapter(Context context, List<Song> objects) {
		super(context, objects);
		init(context);
	}

	public SongListPopupAdapter(Context context) {
		super(context);
		init(context);
	}

	public void setAdapterCallback(ListPopupAdapterCallback callback) {
		mAdapterCallback = callback;
	}

	private void init(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	private boolean isCurrentPlay(Song song) {
		return PlayingListManager.getInstance(mContext).isPlayingSong(song);
	}

	private void updateItemContent(int position, ViewHolder holder) {
		Song file = getItem(position);
		if (null != file) {
			final Resources res = mContext.getResources();
			// for unknown track name and artist name
			String trackName = file.songName;
			String artistName = file.artistName;
			// A track name that StringUtils.isEmpty accepts, or that equals "<unknown>" ignoring
			// case, becomes unknown_song_name. The artist is replaced only for "<unknown>", so an
			// empty artist leaves the info line blank.
			if (StringUtils.isEmpty(trackName)
					|| "<unknown>".equalsIgnoreCase(trackName)) {
				trackName = res.getString(R.string.unknown_song_name);
			}
			if ("<unknown>".equalsIgnoreCase(artistName)) {
				artistName = res.getString(R.string.unknown_artist_name);
			}

			// DEBUG is a constant true, so this log runs on every bind.
			if (DEBUG)
				LogUtil.d(TAG, "updateItemContent() replaced trackName="
						+ trackName + " artistName=" + artistName);

			// Indicator and colors are set in both branches so that a recycled row does not keep
			// the playing style of a previous song.
			if (isCurrentPlay(file)) {
				holder.indicatorIcon.setVisibility(View.VISIBLE);
				holder.titleText.setTextColor(res
						.getColorStateList(R.color.music_play_status_text));
				holder.infoText.setTextColor(res
						.getColorStateList(R.color.music_play_status_text));
			} else {
				holder.indicatorIcon.setVisibility(View.INVISIBLE);
				holder.titleText.setTextColor(res
						.getColorStateList(R.color.ui_list_item_title_color));
				holder.infoText
						.setTextColor(res.getColorStateList(R.color.list_item_tip_color));
			}

			holder.titleText.setText(trackName);
			holder.infoText.setText(artistName);

			// hide mini icon
			holder.miniIcon.setVisibility(View.GONE);

			holder.clickIcon.setVisibility(View.VISIBLE);
			// A new listener is set on every bind and captures this position and song, so a
			// recycled row reports the item it now shows. The type argument passed is always 0.
			holder.clickIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAdapterCallback != null) {
						mAdapterCallback.onAdapterItemClick(
								0, position,
								file);
					}
				}
			});
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ui_popup_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		updateItemContent(position, holder);

		// The tag gets the title after substitution, for example the unknown_song_name text for a
		// track with no name.
		String songTitle = holder.titleText.getText().toString();
		if (DEBUG)
			LogUtil.d(TAG, "getView, bind artist tag=" + songTitle);
		holder.infoText.setTag(songTitle);

		return convertView;
	}

	static class ViewHolder {

		View indicatorIcon;
		TextView titleText;
		ImageView miniIcon;
		TextView infoText;
		ImageView clickIcon;

		public ViewHolder(View root) {
			indicatorIcon = root.findViewById(R.id.popup_list_item_indicator);
			titleText = (TextView) root.findViewById(R.id.popup_list_item_title);
			miniIcon = (ImageView) root.findViewById(R.id.popup_list_item_mini_icon);
			infoText = (TextView) root.findViewById(R.id.popup_list_item_info);
			clickIcon = (ImageView) root.findViewById(R.id.popup_list_item_icon);
		}
	}
}
