package com.baidu.music.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Knows which page UIMain shows. UIMain adds each page under its key, as fragment tag and as the
 * name of its back stack entry, so the page on top is the one named by the last entry, and with no
 * entry left it is the home page.
 */
public class ViewManager {

    private static final ViewManager sInstance = new ViewManager();

    private FragmentManager mFragmentManager;
    private BaseFragment mHomeFragment;

    private ViewManager() {
    }

    public static ViewManager getInstance() {
        return sInstance;
    }

    /** Called by UIMain once its home page exists. */
    void attach(FragmentManager fragmentManager, BaseFragment homeFragment) {
        mFragmentManager = fragmentManager;
        mHomeFragment = homeFragment;
    }

    /** Called by UIMain when it is destroyed, so no activity is kept. */
    void detach(FragmentManager fragmentManager) {
        if (mFragmentManager == fragmentManager) {
            mFragmentManager = null;
            mHomeFragment = null;
        }
    }

    /**
     * The page on top, or null without UIMain. A page that is not a BaseFragment gives null.
     */
    public BaseFragment getCurrentFragment() {
        Fragment page = getCurrentPage();
        return page instanceof BaseFragment ? (BaseFragment) page : null;
    }

    /** The page on top, whatever its class; the home page when no page was opened over it. */
    Fragment getCurrentPage() {
        if (mFragmentManager == null) {
            return null;
        }
        int count = mFragmentManager.getBackStackEntryCount();
        if (count == 0) {
            return mHomeFragment;
        }
        String key = mFragmentManager.getBackStackEntryAt(count - 1).getName();
        return mFragmentManager.findFragmentByTag(key);
    }

    /** Number of pages opened over the home page. */
    int getPageCount() {
        return mFragmentManager == null ? 0 : mFragmentManager.getBackStackEntryCount();
    }
}
