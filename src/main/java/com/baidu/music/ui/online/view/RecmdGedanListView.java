/*
 * Shows up to nine playlist tiles (RecmdGedanView) from an inflated grid layout. The constructor
 * computes a tile width from screen width and density, then resizes each tile's picture and its
 * cover overlay. updateViews hands the list's items to the tiles in order, and each tile binds its
 * own title, count, id and picture.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.music.common.utils.ImageUtil;
import com.baidu.music.logic.model.OnlineGedanHot;
import com.baidu.music.logic.model.OnlineGedanHotList;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class RecmdGedanListView extends RelativeLayout {

    /**
     * the system's density
     */
    private float density;

    /**
     *  context for this view
     */
    private Context mContext = null;

    /**
     * xml to View
     */
    private LayoutInflater mInflater = null;

    /**
     * recmd image View
     */
    private RecmdGedanView mRecmd_one;
    private RecmdGedanView mRecmd_two;
    private RecmdGedanView mRecmd_three;
    private RecmdGedanView mRecmd_four;
    private RecmdGedanView mRecmd_five;
    private RecmdGedanView mRecmd_six;
    private RecmdGedanView mRecmd_seven;
    private RecmdGedanView mRecmd_eight;
    private RecmdGedanView mRecmd_nine;

    /**
     *  width (px) of the screen
     */
    private float mWidth = 0.0f;

    /**
     *  width (px) of the view
     */
    private float mSmallImagWidth = 0.0f;

    /**
     * width (dp) of the margin
     */
    private float mMargin = 8.0f;

    /**
     *  default icon
     */
    private Bitmap mDefaultSmallIcon = null;

    public RecmdGedanListView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public void initView(){
        getDensity();

        mInflater = LayoutInflater.from(mContext);
        View v = mInflater.inflate(R.layout.recmd_gedan_view, this, true);

        // These casts require the layout to declare each of these ids as a RecmdGedanView.
        mRecmd_one = (RecmdGedanView) v.findViewById(R.id.new_playlist_one);
        mRecmd_two = (RecmdGedanView) v.findViewById(R.id.new_playlist_two);
        mRecmd_three = (RecmdGedanView) v.findViewById(R.id.new_playlist_three);
        mRecmd_four = (RecmdGedanView) v.findViewById(R.id.new_playlist_four);
        mRecmd_five = (RecmdGedanView) v.findViewById(R.id.new_playlist_five);
        mRecmd_six = (RecmdGedanView) v.findViewById(R.id.new_playlist_six);
        mRecmd_seven = (RecmdGedanView) v.findViewById(R.id.new_playlist_seven);
        mRecmd_eight = (RecmdGedanView) v.findViewById(R.id.new_playlist_eight);
        mRecmd_nine = (RecmdGedanView) v.findViewById(R.id.new_playlist_nine);

        /* resize the images for these */
        resizeSmallImage(mRecmd_one);
        resizeSmallImage(mRecmd_two);
        resizeSmallImage(mRecmd_three);
        resizeSmallImage(mRecmd_four);
        resizeSmallImage(mRecmd_five);
        resizeSmallImage(mRecmd_six);
        resizeSmallImage(mRecmd_seven);
        resizeSmallImage(mRecmd_eight);
        resizeSmallImage(mRecmd_nine);
    }

    private void getDensity()
    {
        DisplayMetrics dm = new DisplayMetrics();
        density = getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        mWidth = wm.getDefaultDisplay().getWidth();

        // Same three-column split as the daily view: at 1080 px and density 3 this gives (1080 -
        // 96) / 3 = 328 px.
        mSmallImagWidth = (mWidth - 32 * density) / 3.0f;
    }

    private void resizeSmallImage(View v){
        // The picture inside each tile is made square at the column width.
        ImageView iv = (ImageView) v.findViewById(R.id.gedan_img);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)iv.getLayoutParams();
        lp.width = (int)mSmallImagWidth;
        lp.height = (int)mSmallImagWidth;
        iv.setLayoutParams(lp);

        ImageView iv_cover = (ImageView) v.findViewById(R.id.img_album_item_bg);
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)iv_cover.getLayoutParams();
        lp1.width = (int)mSmallImagWidth;
        // The cover overlay is as wide as the picture and 32 dp taller; at density 3 with a 328 px
        // width it is 328 + 96 = 424 px. The width is truncated to an int before the extra height
        // is added.
        lp1.height = (int)((int)mSmallImagWidth + 32 * density);
        iv_cover.setLayoutParams(lp1);
    }

    /**
     * revise the default icon
     * @param bitmap icon
     * @param w width
     * @param h height
     * @return new icon
     */
    private Bitmap reviseDefaultIcon(Bitmap bitmap,  int w,  int h)
    {
        return ImageUtil.revise(bitmap, w,  h, 5, false, false);
    }

    /**
     * Nothing changes if the list or its inner list is null. Items past the ninth are ignored.
     * With fewer than nine items, the remaining tiles keep whatever they showed before.
     */
    public void updateViews(OnlineGedanHotList list){
        RecmdGedanView[] mvg={mRecmd_one,mRecmd_two,mRecmd_three,mRecmd_four,mRecmd_five,mRecmd_six,
                mRecmd_seven, mRecmd_eight, mRecmd_nine};

        if(list!=null){
            List<OnlineGedanHot> data = list.getLists();
            if(data != null) {
                int size = Math.min(data.size(), mvg.length);
                for (int i = 0; i < size; i++) {
                    mvg[i].updateView(data.get(i));
                }
            }
        }
    }
}
