package com.baidu.music.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Implemented by the activity that shows pages (UIMain), so lists and adapters holding only a
 * context can open a page.
 */
public interface UIEventCallback {

    /**
     * Shows the fragment as a new page on top of the current one.
     *
     * @param fragment the page
     * @param anim whether the page slides in
     * @param extra arguments added to the page's own, may be null
     */
    void onShow(Fragment fragment, boolean anim, Bundle extra);
}
