/*
 * Base cell for recommendation views: it keeps the latest data and loads its cover into
 * mBackground once the view has a size. Subclasses inflate their layout, assign the image fields,
 * then call updateView. The image load waits until both updateView and onSizeChanged have run, in
 * either order, so that the measured size of mBackground is known. Clicks go through onItemClick,
 * which subclasses override.
 */
package com.baidu.music.ui.online.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.music.common.bitmapfun.ImageFetcher;
import com.baidu.music.common.bitmapfun.ImageParam;
import com.baidu.music.common.security.MD5Util;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.image.ImageFileNameGenerator;
import com.baidu.music.logic.model.OnlineRecmdDaily;
import com.baidu.music.ui.UIMain;
import com.ixderex.mp3.oemc.android.R;

public class RecmdBaseView extends RelativeLayout {
    private static final String TAG = "RecmdBaseView";

    protected boolean mImageInited = false;
    
    /**
     * Obtained through ImageFetcher.getInstance with the UIMain instance in every constructor.
     */
    protected ImageFetcher mImageFetcher;

    protected OnlineRecmdDaily mData;

	protected ImageView mBackground = null;
	protected ImageView mClickImage = null;
	protected ImageView mTagImage = null;
	
	
	protected String mPicUrl = null;

    public RecmdBaseView(Context context) {
        super(context);
        newImageFetcher();
    }

    public RecmdBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        newImageFetcher();
    }

    public RecmdBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        newImageFetcher();
    }
    
	protected void newImageFetcher() {
		mImageFetcher = ImageFetcher.getInstance(UIMain.getUIMain());
	}

    public void updateView(OnlineRecmdDaily data, boolean recmd_big) {
        mData = data;
        // Reads data.pic without checking data, so data must not be null.
        mPicUrl = data.pic;
        update_images();
    }

    /**
     * Set once updateView has run and never cleared, so after the first size change every later
     * update loads at once.
     */
    private boolean b_updatedata = false;
    protected void update_images() {
        b_updatedata = true;
        if (b_onsized && b_updatedata) {
            LoadImage(mPicUrl);
        }
    }

    /**
     * A null url loads nothing; otherwise the cache name comes from the MD5 of the url,
     * default_recommend is the default drawable, and the request uses mBackground's measured size.
     */
    protected void LoadImage(String url) {
        if (url != null) {
            ImageParam param = new ImageParam(url, ImageFileNameGenerator.getOnlineImageName(MD5Util.encode(url)),
                    2);
            param.setDefaultResDrawableId(R.drawable.default_recommend);
            param.setWidth(mBackground.getMeasuredWidth());
            param.setHeight(mBackground.getMeasuredHeight());
            LogUtil.d(TAG, "width: "+mBackground.getMeasuredWidth()+", height: "+mBackground.getMeasuredHeight());
            mImageFetcher.loadImage(param, mBackground);
        }

    }
    
    /**
     * Set on the first size change; every later size change reloads the image as well once data is
     * present.
     */
    private boolean b_onsized = false;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        b_onsized = true;
        if (b_onsized && b_updatedata) {
            LoadImage(mPicUrl);
        }
    }

    /** Opens what the view shows; the views that open something override it. */
    public void onItemClick() {
    }
}
