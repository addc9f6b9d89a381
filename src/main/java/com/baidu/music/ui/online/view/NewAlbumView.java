/*
 * Lays out three album cells side by side as equal squares, fills them from an album list, and
 * adds a button that opens the full new-album list. initView first computes the density and the
 * square size from the screen width. It then inflates the layout and applies that size to each
 * cell. updateViews hands each of the first three albums to its cell.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.baidu.music.common.utils.ImageUtil;
import com.baidu.music.logic.model.Album;
import com.baidu.music.logic.model.AlbumList;
import com.baidu.music.ui.UIController;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

/**
 * 最新推荐View
 *
 */
public class NewAlbumView extends RelativeLayout {

    private Context mContext = null;
    private LayoutInflater mInflater = null;

    private AlbumView mRecmd_one;
    private AlbumView mRecmd_two;
    private AlbumView mRecmd_three;
    private Button mMoreAlbum = null;

    /** 像素密度 */
    private float density;

    /** 宽度像素 */
    private float mWidth = 0f;

    /** 三张专辑的宽度，像素 */
    private float mSmallImagWidth = 0f;

    /** 专辑间的的间距 */
    private float mMargin = 8f;

    private Bitmap mDefaultSmallIcon = null;

    /**
     * 构造函数
     */
    public NewAlbumView(Context context) {
        super(context);
        mContext = context;

        initView();
    }

    /**
     * 初始化View
     */
    public void initView() {
        // 获取像素密度
        getDensity();

        // Runs after getDensity, because resizeSmallImage below reads the square size it sets.
        mInflater = LayoutInflater.from(mContext);

        View v = mInflater.inflate(R.layout.recmd_new_album_view, this, true);

        // 获得一个专辑，
        mRecmd_one = (AlbumView)v.findViewById(R.id.new_album_one);
        mRecmd_two = (AlbumView)v.findViewById(R.id.new_album_two);
        mRecmd_three = (AlbumView)v.findViewById(R.id.new_album_three);

        mMoreAlbum = (Button)v.findViewById(R.id.new_album_more);
        mMoreAlbum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full list through the UIMain instance rather than this view's context.
                UIController.showNewAlbumsListsFragment(UIMain.getUIMain());
            }

        });

        resizeSmallImage(mRecmd_one);
        resizeSmallImage(mRecmd_two);
        resizeSmallImage(mRecmd_three);
    }

    /**
     * 获得像素密度与屏幕宽度，计算每张专辑的宽度
     */
    @SuppressWarnings("deprecation")
    private void getDensity() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        density = dm.density;

        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        mWidth = wm.getDefaultDisplay().getWidth();

        /** 左右边距与专辑间距，乘密度，得像素 */
        float pwidth = 4 * mMargin * density;
        // Four 8 dip gaps are taken from the screen width and the rest is split in three; e.g. 720
        // px at density 2 leaves (720 - 64) / 3 ≈ 218.67, which resizeSmallImage truncates to 218
        // px.
        mSmallImagWidth = (mWidth - pwidth) / 3;
    }

    /**
     * 重置专辑的大小
     * 
     * @param v
     */
    private void resizeSmallImage(View v) {
        // 设置大小
        android.widget.RelativeLayout.LayoutParams lp = (LayoutParams)v.getLayoutParams();
        // 正方形
        lp.height = lp.width = (int)mSmallImagWidth;
        // The float is truncated once and the same value is used for both sides.
        v.setLayoutParams(lp);
    }

    /**
     * 减少图片
     */
    private Bitmap reviseDefaultIcon(Bitmap bitmap, int w, int h) {

        return ImageUtil.revise(bitmap, w, h, 5, false, false);
    }

    public void updateViews(AlbumList list) {

        AlbumView[] mvg = {
                mRecmd_one, mRecmd_two, mRecmd_three
        };

        if (list != null) {
            List<Album> data = list.getItems();
            if (data != null) {
                // Stops at the shorter of the album list and the three cells, so fewer albums
                // leave later cells unchanged and extra albums are ignored; a null list or null
                // items changes nothing.
                for (int i = 0; i < data.size() && i < mvg.length; i++) {
                    mvg[i].updateView(data.get(i));
                }
            }
        }
    }
}
