package com.baidu.music.common.widget.pulltoRefresh.internal;

import android.view.View;

/**
 * Gives access to two ways of setting the view shown when the list has no items.
 */
public interface EmptyViewMethodAccessor {
    
    /**
     * @param emptyView - View to be used when ListView/AdapterView is empty
     */
    public void setEmptyView(View emptyView);

    /**
     * @param emptyView - View to be used when ListView/AdapterView is empty
     */
    public void setEmptyViewInternal(View emptyView);
}
