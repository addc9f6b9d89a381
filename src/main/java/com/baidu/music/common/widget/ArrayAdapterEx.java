package com.baidu.music.common.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Array-backed adapter like ArrayAdapter but without a row layout of its own: subclasses build
 * their rows in getView. It keeps its own copy of the objects, so clear and addAll never touch the
 * caller's list.
 */
public abstract class ArrayAdapterEx<T> extends BaseAdapter {

    private final Object mLock = new Object();
    private final Context mContext;
    private final List<T> mObjects;

    public ArrayAdapterEx(Context context) {
        this(context, new ArrayList<T>());
    }

    public ArrayAdapterEx(Context context, T[] objects) {
        this(context, Arrays.asList(objects));
    }

    public ArrayAdapterEx(Context context, List<T> objects) {
        mContext = context;
        mObjects = new ArrayList<T>(objects);
    }

    public Context getContext() {
        return mContext;
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            mObjects.addAll(collection);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mLock) {
            mObjects.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
