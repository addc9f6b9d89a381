/*
 * Declares the callback for storage mount changes, whose Bundle carries the storage path and state
 * under prefixed keys.
 */
package com.baidu.music.logic.observer;

import android.os.Bundle;

public interface StorageChangeObserver {
    final static String EXTRA_PREFIX = "com.baidu.music.ui.callback.StorageChangeObserver.";
    final static String EXTRA_STORAGE_PATH = EXTRA_PREFIX + "EXTRA_STORAGE_PATH";
    final static String EXTRA_STORAGE_STATE = EXTRA_PREFIX + "EXTRA_STORAGE_STATE";

    void onStorageChange(boolean isMounted, Bundle extras);
}
