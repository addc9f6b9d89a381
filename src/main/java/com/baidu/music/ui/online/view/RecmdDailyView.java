/*
 * Lays out six recommendation slots sized from the screen: one large square and five small
 * squares. The constructor reads display width and density, computes both sizes, inflates the
 * layout, resizes each slot and puts a zero-length PlaylistView placeholder in each one. Later,
 * updateViews replaces each slot's child with a view built from the item's type code. The item's
 * list position decides its slot. The first item always goes into the large slot.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.music.logic.model.OnlineRecmdDaily;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class RecmdDailyView extends RelativeLayout {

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
    private ViewGroup mRecmd_one;
    private ViewGroup mRecmd_two;
    private ViewGroup mRecmd_three;
    private ViewGroup mRecmd_four;
    private ViewGroup mRecmd_five;
    private ViewGroup mRecmd_six;

    /**
     *  width (px) of the screen
     */
    private float mWidth = 0.0f;

    /**
     *  width (px) of the view
     */
    private float mSmallImagWidth = 0.0f;
    private float mBigImagWidth = 0.0f;

    /**
     * width (dp) of the margin
     */
    private float mMargin = 8.0f;

    /**
     *  default icon
     */
    private Bitmap mDefaultBigIcon = null;
    private Bitmap mDefaultSmallIcon = null;

    public RecmdDailyView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public void initView(){
        getDensity();

        mInflater = LayoutInflater.from(mContext);
        // Inflating with this as root and attach set to true puts the slots under this view, so
        // the findViewById lookups below can reach them.
        View v = mInflater.inflate(R.layout.recmd_daily_view, this, true);

        // The first slot is sized big and the other five small, and updateViews keeps this order
        // by giving index 0 the big length.
        mRecmd_one = (ViewGroup) v.findViewById(R.id.recmd_one);
        mRecmd_two = (ViewGroup) v.findViewById(R.id.recmd_two);
        mRecmd_three = (ViewGroup) v.findViewById(R.id.recmd_three);
        mRecmd_four = (ViewGroup) v.findViewById(R.id.recmd_four);
        mRecmd_five = (ViewGroup) v.findViewById(R.id.recmd_five);
        mRecmd_six = (ViewGroup) v.findViewById(R.id.recmd_six);

        /* resize the images for these */
        resizeBigImage(mRecmd_one);
        resizeSmallImage(mRecmd_two);
        resizeSmallImage(mRecmd_three);
        resizeSmallImage(mRecmd_four);
        resizeSmallImage(mRecmd_five);
        resizeSmallImage(mRecmd_six);

        /* add RecmdBaseView to these */
        mRecmd_one.addView(new PlaylistView(mContext, 0));
        // These zero-length placeholders fill the slots until updateViews clears each slot it gets
        // data for.
        mRecmd_two.addView(new PlaylistView(mContext, 0));
        mRecmd_three.addView(new PlaylistView(mContext, 0));
        mRecmd_four.addView(new PlaylistView(mContext, 0));
        mRecmd_five.addView(new PlaylistView(mContext, 0));
        mRecmd_six.addView(new PlaylistView(mContext, 0));
    }

    private void getDensity()
    {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            // Density is read before the window lookup, so it is already set if that lookup
            // throws.
            density = getResources().getDisplayMetrics().density;
            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int iWidth = display.getWidth();
            int iHeight = display.getHeight();
            mWidth = iWidth;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            // On an Error the width falls back to the resource display metrics instead of the
            // window's default display.
            mWidth = getResources().getDisplayMetrics().widthPixels;
        }

        // 32 dp is taken off the screen width and the rest is split into three columns; the big
        // tile spans two columns plus one 8 dp gap. At 1080 px and density 3, small is (1080 - 96)
        // / 3 = 328 px and big is 656 + 24 = 680 px.
        mSmallImagWidth = (mWidth - 32 * density) / 3.0f;
        mBigImagWidth = mSmallImagWidth * 2 + mMargin * density;
    }

    /**
     * resize small image view
     * @param v small image view
     */
    private void resizeSmallImage(View v){
        // The cast requires each slot's parent to be a RelativeLayout, and width and height are
        // set equal, so every slot is square.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
        lp.width = lp.height = (int)mSmallImagWidth;
        v.setLayoutParams(lp);
    }

    /**
     * resize big image view
     * @param v big image view
     */
    private void resizeBigImage(View v){
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
        lp.width = lp.height = (int)mBigImagWidth;
        v.setLayoutParams(lp);
    }

    /**
     * Fills at most six slots, in list order; items past the sixth are ignored, and a null list
     * leaves every slot as it was.
     */
    public void updateViews(List<OnlineRecmdDaily> list){
        ViewGroup[] mvg={mRecmd_one,mRecmd_two,mRecmd_three,mRecmd_four,mRecmd_five,mRecmd_six};

        if(list!=null){
            for(int i=0;i<list.size() && i<mvg.length;i++){
                // The slot is cleared before the type is checked, so an item with an unknown type
                // leaves its slot empty rather than keeping the old child.
                mvg[i].removeAllViews();
                float length_p = mSmallImagWidth;
                if(0==i){
                    length_p = mBigImagWidth;
                }
                RecmdBaseView v=buildViewByType(list.get(i), length_p);
                if(v==null){
                    continue;
                }
                mvg[i].addView(v);
                if(0==i) {
                    // Only index 0, the big slot, passes true; every other slot passes false.
                    v.updateView(list.get(i), true);
                }else{
                    v.updateView(list.get(i), false);
                }
            }
        }
    }

    private RecmdBaseView buildViewByType(OnlineRecmdDaily data, float length_p){
        RecmdBaseView v = null;

        // Type codes 1 to 4 pick playlist, album, artist or hotlist views; any other code returns
        // null, which updateViews skips.
        switch (data.type){
            case 1:
                v = new PlaylistView(mContext, length_p);
                break;
            case 2:
                v = new AlbumView(mContext, length_p);
                break;
            case 3:
                v = new ArtistView(mContext, length_p);
                break;
            case 4:
                v = new HotlistView(mContext, length_p);
                break;
        }

        return v;
    }

}
