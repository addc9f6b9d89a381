/*
 * Holds one pending add-to-favorites request in a lazily created singleton. setData stores the
 * request, and the static resumeFav later replays it through a new FavoriteController's
 * addListToFavorites. When no instance exists or its song list is null or empty, resumeFav does
 * nothing and the stored data stays.
 */
package com.baidu.music.logic.favorites;

import com.baidu.music.logic.model.BaiduMp3MusicFile;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.List;

public class FavoriteTempObject {
    private static FavoriteTempObject instance = null;

    String mTitle;
    List<BaiduMp3MusicFile> mList;
    String mRes;
    String mResid;
    FavoriteController.OnAddFavoriteListener mListener;

    private FavoriteTempObject() {
    }

    public static FavoriteTempObject getInstance() {
        if (instance == null) {
            instance = new FavoriteTempObject();
        }
        return instance;
    }

    public void setData(String title, List<BaiduMp3MusicFile> list, String res, String resid, FavoriteController.OnAddFavoriteListener listener) {
        mTitle = title;
        mList = list;
        mRes = res;
        mResid = resid;
        mListener = listener;
    }

    public static void resumeFav() {
        if (instance != null) {
            if (instance.mList != null && instance.mList.size() > 0) {
                FavoriteController mFavController = new FavoriteController(TingApplication.getAppContext());
                mFavController.addListToFavorites(instance.mTitle, instance.mList, instance.mRes, instance.mResid, instance.mListener);
                // Dropping the instance makes further resumeFav calls do nothing until getInstance
                // and setData run again.
                instance = null;
            }
        }
    }

}
