/*
 * Adapts a list of RadioChannel items to rows of the ui_popup_list_item layout for a popup list.
 * getView either inflates a row and stores a ViewHolder in its tag, or reuses a recycled row and
 * reads its holder back. updateItemContent then asks RadioPlayingListManager whether the channel
 * is the one playing. A playing channel gets a visible indicator and play-status colors; any other
 * channel gets a hidden indicator and the normal list colors. Each row shows only the channel
 * name.
 */
package com.baidu.music.common.widget.popup;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.widget.ArrayAdapterEx;
import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.baidu.music.logic.playlist.RadioPlayingListManager;
import com.baidu.music.logic.service.RadioChannel;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class RadioListPopupAdapter extends ArrayAdapterEx<RadioChannel> {

    private final static boolean DEBUG = true;
    private static final String TAG = RadioListPopupAdapter.class.getSimpleName();
    private Context mContext;
    private LayoutInflater mInflater;
    private ListPopupAdapterCallback mAdapterCallback;
    private boolean mRecentOnlinePlay;

    public RadioListPopupAdapter(Context context, RadioChannel[] objects) {
        super(context, objects);
        init(context);
    }

    public RadioListPopupAdapter(Context context, List<RadioChannel> objects) {
        super(context, objects);
        init(context);
    }

    public RadioListPopupAdapter(Context context) {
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

    private boolean isCurrentPlay(RadioChannel rc) {
        return RadioPlayingListManager.getInstance(mContext).isPlayingRadioChannel(rc);
    }

    private void updateItemContent(int position, ViewHolder holder) {
        RadioChannel rc = getItem(position);
        // A null item skips binding, so a recycled row keeps whatever it last showed.
        if (null != rc) {
            final Resources res = mContext.getResources();

            // Both branches set the indicator and the colors because rows are recycled and would
            // otherwise keep the playing style of an earlier channel. INVISIBLE keeps the
            // indicator's space, so titles line up.
            if (isCurrentPlay(rc)) {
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
                        .setTextColor(res.getColorStateList(R.color.ui_list_item_info_color));
            }

            holder.titleText.setText(rc.getName());
            // The info line, mini icon and click icon are hidden on every bind, which leaves a
            // single line with the channel name.
            holder.infoText.setVisibility(View.GONE);
            holder.miniIcon.setVisibility(View.GONE);
            holder.clickIcon.setVisibility(View.GONE);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered. Its ViewHolder is kept in
            // the view's tag and read back when the row is reused.
            convertView = mInflater.inflate(R.layout.ui_popup_list_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        updateItemContent(position, holder);

        String songTitle = holder.titleText.getText().toString();
        LogUtil.d(TAG, "getView, bind artist tag=" + songTitle);
        // The info view's tag is set to the title that was just bound.
        holder.infoText.setTag(songTitle);

        return convertView;
    }

    public interface ListPopupAdapterCallback {
        public static final int TYPE_DELETE = 0;

        public void onAdapterItemClick(int type, int pos, BaiduMp3MusicFile mp3);
    }

    static class ViewHolder {

        View indicatorIcon;
        TextView titleText;
        ImageView miniIcon;
        TextView infoText;
        ImageView clickIcon;

        /**
         * Views are looked up once per inflated row. Every id must exist in ui_popup_list_item,
         * since binding uses these fields without null checks.
         */
        public ViewHolder(View root) {
            indicatorIcon = root.findViewById(R.id.popup_list_item_indicator);
            titleText = (TextView) root.findViewById(R.id.popup_list_item_title);
            miniIcon = (ImageView) root.findViewById(R.id.popup_list_item_mini_icon);
            infoText = (TextView) root.findViewById(R.id.popup_list_item_info);
            clickIcon = (ImageView) root.findViewById(R.id.popup_list_item_icon);
        }
    }
}
