/*
 * Callbacks for the actions of a local song's popup menu, each given a context, the song's id and
 * the clicked view.
 */
package com.baidu.music.ui.local.popupwindow;

import android.content.Context;
import android.view.View;

public interface LocalPopWindowListenerInterface {
    void itemDeleteClicked(Context conent, long id, View v);

    void itemRemoveClicked(Context conent, long id, View v);

    void itemAddToClicked(Context conent, long id, View v);

    void itemRingToneClicked(Context conent, long id, View v);

    void itemPlayClicked(Context conent, long id, View v);

    void itemFavClicked(Context conent, long id, View v);
}
