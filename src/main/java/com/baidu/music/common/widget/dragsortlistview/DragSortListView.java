package com.baidu.music.common.widget.dragsortlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.music.common.widget.DragListView;

/**
 * Drag list that also makes room while dragging: the rows between the dragged row and the place
 * under the finger slide one row's height toward the gap, so the list shows the order it will
 * have after the drop. Drops are reported as by DragListView, in list positions.
 */
public class DragSortListView extends DragListView {

    public interface DropListener extends DragListView.DropListener {
    }

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDragMoved(int from, int hover) {
        int first = getFirstVisiblePosition();
        View dragged = getChildAt(from - first);
        int shift = dragged != null ? dragged.getHeight() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            int position = first + i;
            View child = getChildAt(i);
            if (from < hover && position > from && position <= hover) {
                child.setTranslationY(-shift);
            } else if (from > hover && position >= hover && position < from) {
                child.setTranslationY(shift);
            } else {
                child.setTranslationY(0);
            }
        }
    }

    @Override
    protected void onDragEnded() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(0);
        }
    }
}
