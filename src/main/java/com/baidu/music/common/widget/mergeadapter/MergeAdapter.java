package com.baidu.music.common.widget.mergeadapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list adapter made of pieces shown one after another: other adapters, and single views that
 * addView wraps in a one-row piece. Positions, view types and enabled state are handed on to the
 * piece holding the row; with pieces of 3 and 5 rows, position 4 is row 1 of the second piece.
 * A change in any piece is reported as a change of the whole.
 */
public class MergeAdapter extends BaseAdapter {

    private final ArrayList<ListAdapter> mPieces = new ArrayList<ListAdapter>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
        super();
    }

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        List<View> views = new ArrayList<View>(1);
        views.add(view);
        addViews(views, enabled);
    }

    public void addViews(List<View> views) {
        addViews(views, false);
    }

    public void addViews(List<View> views, boolean enabled) {
        addAdapter(new ViewsAdapter(views, enabled));
    }

    public List<ListAdapter> getPieces() {
        return mPieces;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter piece : mPieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (ListAdapter piece : mPieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getItem(position);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (ListAdapter piece : mPieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getItemId(position);
            }
            position -= size;
        }
        return -1;
    }

    /**
     * Each piece gets its own range of type numbers, so rows of different pieces never share a
     * recycled view: with pieces of 2 and 1 types, the second piece's type 0 is type 2 here.
     */
    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter piece : mPieces) {
            total += piece.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter piece : mPieces) {
            int size = piece.getCount();
            if (position < size) {
                int type = piece.getItemViewType(position);
                // A piece's IGNORE_ITEM_VIEW_TYPE (negative) stays as it is.
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            typeOffset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (ListAdapter piece : mPieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.isEnabled(position);
            }
            position -= size;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter piece : mPieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.getView(position, convertView, parent);
            }
            position -= size;
        }
        return null;
    }

    /**
     * Piece of fixed views, one row per view, each its own view type so a list never hands one
     * view's row to another.
     */
    private static class ViewsAdapter extends BaseAdapter {
        private final List<View> mViews;
        private final boolean mEnabled;

        ViewsAdapter(List<View> views, boolean enabled) {
            mViews = new ArrayList<View>(views);
            mEnabled = enabled;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public Object getItem(int position) {
            return mViews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return Math.max(mViews.size(), 1);
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mEnabled;
        }

        @Override
        public boolean isEnabled(int position) {
            return mEnabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mViews.get(position);
        }
    }
}
