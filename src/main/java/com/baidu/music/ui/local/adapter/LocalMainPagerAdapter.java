package com.baidu.music.ui.local.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.baidu.music.ui.home.view.LocalMainView;
import com.baidu.music.ui.local.LocalAlbumFragment;
import com.baidu.music.ui.local.LocalAllSongsFragment;
import com.baidu.music.ui.local.LocalArtistFragment;
import com.baidu.music.ui.local.LocalFavSongsFragment;
import com.baidu.music.ui.local.LocalFolderFragment;

import java.util.ArrayList;

/**
 * The five tabs of the local music pager, in page order: favourites 0, all songs 1, artists 2,
 * albums 3, folders 4 (the order of LocalMainView's tab bar).
 */
public class LocalMainPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager mFragmentManager;
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

    public LocalMainPagerAdapter(FragmentManager fm, LocalMainView mainView) {
        super(fm);
        mFragmentManager = fm;
        mFragments.add(new LocalFavSongsFragment(mainView));
        mFragments.add(new LocalAllSongsFragment(mainView));
        mFragments.add(new LocalArtistFragment(mainView));
        mFragments.add(new LocalAlbumFragment(mainView));
        mFragments.add(new LocalFolderFragment(mainView));
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * Removes the tab fragments from the fragment manager, so that a pager built again for a new
     * view gets new tabs instead of finding these under their pager tags. The adapter shows no
     * page afterwards.
     */
    public void clearFragment() {
        if (mFragmentManager != null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            for (Fragment fragment : mFragments) {
                if (fragment.getFragmentManager() == mFragmentManager) {
                    ft.remove(fragment);
                }
            }
            ft.commitAllowingStateLoss();
        }
        mFragments.clear();
        mFragmentManager = null;
    }
}
