/*
 * One selectable lyric entry in the lyric search screen. setUrl fills it with either the "close
 * lyrics" entry at position 0 or a lyric's text. Position 1 is marked selected as soon as it is
 * filled. A tap on the text reports this entry's position to the owning activity. OnLrcClick shows
 * or hides the selection frame and marker together.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.music.ui.home.BaseHomeView;
import com.baidu.music.ui.player.SearchLyricPicActivity;
import com.ixderex.mp3.oemc.android.R;

public class LrcThumbView extends BaseHomeView implements SearchLyricPicActivity.ILrcOnClick {

    private TextView lrc_text;

    private ImageView lrc_frame;

    private ImageView lrc_sel;

    private View lrc_scroll;

    private static final int MSG_GET_LRCPIC_SUCC = 1;

    private static final int MSG_GET_LRCPIC_FAIL = 2;

    /**
     * Index of this entry in the activity's list. Position 0 is the entry that closes lyrics and
     * carries no lyric text.
     */
    private int mPosition = 0;

    private SearchLyricPicActivity.LyricData mLyric;

    private SearchLyricPicActivity mActivity = null;

    public LrcThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LrcThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LrcThumbView(Context context, SearchLyricPicActivity activity) {
        super(context);
        mActivity = activity;
    }

    /**
     * Inflates the item layout into this view and caches the text, frame and selection-marker
     * views used by setUrl and OnLrcClick.
     */
    @Override
    protected void onCreateView(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_search_lrc_item, this);
        lrc_text = (TextView) view.findViewById(R.id.tv);
        // Reads mActivity when the tap happens and passes the position set by the last setUrl
        // call.
        lrc_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.onLrcClick(mPosition);
            }
        });
        lrc_frame = (ImageView) view.findViewById(R.id.lrc_frame);
        lrc_sel = (ImageView) view.findViewById(R.id.lrc_select);
    }

    /**
     * Runs on the thread that created the view. The failure message shows an error text, and the
     * success message repeats the display steps of setUrl using the current mLyric.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case MSG_GET_LRCPIC_FAIL:
                    lrc_text.setText("获取歌词失败");
                    break;

                case MSG_GET_LRCPIC_SUCC:
                    // Two-character backslash-n sequences in the stored lyric become real line
                    // breaks, so "a\nb" written with a literal backslash shows as two lines.
                    lrc_text.setText(mLyric.LyricStr.replace("\\n", "\n"));
                    if (mPosition == 1) {
                        OnLrcClick(true);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Must be called after onCreateView, because it writes into lrc_text. For any position other
     * than 0, lyric must be non-null because its LyricStr is read right away.
     */
    public void setUrl(int position, SearchLyricPicActivity.LyricData lyric) {
        mPosition = position;
        mLyric = lyric;
        if (position == 0) {
            lrc_text.setText("关闭歌词");
        } else {
            lrc_text.setText(mLyric.LyricStr.replace("\\n", "\n"));
            // Position 1 starts selected. Other positions only change when the activity calls
            // OnLrcClick.
            if (mPosition == 1) {
                OnLrcClick(true);
            }
        }
    }

    @Override
    protected void onRelease() {

    }

    /**
     * The frame and the selection marker always share one visibility: VISIBLE when sel is true,
     * GONE otherwise.
     */
    @Override
    public void OnLrcClick(boolean sel) {
        if (sel) {
            lrc_frame.setVisibility(VISIBLE);
            lrc_sel.setVisibility(VISIBLE);
        } else {
            lrc_frame.setVisibility(GONE);
            lrc_sel.setVisibility(GONE);
        }
    }

}
