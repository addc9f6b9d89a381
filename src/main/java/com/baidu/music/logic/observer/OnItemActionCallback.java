package com.baidu.music.logic.observer;

import android.os.Bundle;

/**
 * activitys,fragments notify list item's action
 *
 */
public interface OnItemActionCallback {
    /**
     * Nothing here fixes the action codes or the object's type; both come from the caller.
     */
    void onItemAction(int action, Object object, Bundle extras);
}
