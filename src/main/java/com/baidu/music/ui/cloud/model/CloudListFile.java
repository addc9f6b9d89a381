/*
 * Holds one cloud list row and converts it in three ways: from a database cursor, from an album,
 * and back into ContentValues for the cloud list content URI. Both static factories return null
 * for null input. They also return null when an exception is thrown while the fields are filled,
 * printing the stack trace instead of rethrowing it. Because the constructor is private, instances
 * come only from these factories. Column names are written as literals in both parseCursor and
 * toContentValues, so a renamed column must be changed in both places.
 */
package com.baidu.music.ui.cloud.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.music.logic.model.Album;
import com.baidu.music.ui.cloud.controller.CloudDB;

public final class CloudListFile extends BaseCloudModel {

    private int type;

    private int listId;

    private String listName;

    private long createdAt;

    private long lastModified;

    private int totalCount;

    private int cacheState;

    private int cacheCount;

    public static final CloudListFile from(Cursor cursor) {
        return cursor == null ? null : parseCursor(cursor);
    }

    /**
     * Reads each field by column name. If any read throws, the partly filled object is dropped and
     * null is returned.
     */
    private static final CloudListFile parseCursor(final Cursor cursor) {
        try {
            final CloudListFile list = new CloudListFile();
            list.setType(CloudDB.getInt(cursor, "type"));
            list.setListId(CloudDB.getInt(cursor, "list_id"));
            list.setListName(CloudDB.getString(cursor, "list_name"));
            list.setCreatedAt(CloudDB.getLong(cursor, "date_created"));
            list.setLastModified(CloudDB.getLong(cursor, "date_modified"));
            list.setTotalCount(CloudDB.getInt(cursor, "total_count"));
            list.setCacheState(CloudDB.getInt(cursor, "cache_state"));
            list.setCacheCount(CloudDB.getInt(cursor, "cache_count"));
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static final CloudListFile from(Album album) {
        return album == null ? null : parseCloudList(album);
    }

    /**
     * A list built from an album starts with type 0, cache state 0, cache count 0, and both
     * timestamps set to now. If converting the album id throws, null is returned.
     */
    private static final CloudListFile parseCloudList(final Album album) {
        try {
            final CloudListFile list = new CloudListFile();
            list.setType(0);
            list.setListId(CloudDB.parseInt(album.mId));
            list.setListName(album.mTitle);
            // The two currentTimeMillis calls are separate, so the created and modified times can
            // differ by a few milliseconds.
            list.setCreatedAt(System.currentTimeMillis());
            list.setLastModified(System.currentTimeMillis());
            list.setTotalCount(album.mMusicCount);
            list.setCacheState(0);
            list.setCacheCount(0);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private CloudListFile() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getCacheState() {
        return cacheState;
    }

    public void setCacheState(int cacheState) {
        this.cacheState = cacheState;
    }

    public int getCacheCount() {
        return cacheCount;
    }

    public void setCacheCount(int cacheCount) {
        this.cacheCount = cacheCount;
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("list_id", listId);
        cv.put("list_name", listName);
        cv.put("date_created", createdAt);
        // The stored modified time is always the moment of conversion, not the lastModified field.
        // Every write therefore refreshes it, and this method cannot keep an older value.
        cv.put("date_modified", System.currentTimeMillis());
        cv.put("total_count", totalCount);
        cv.put("cache_state", cacheState);
        cv.put("cache_count", cacheCount);
        return cv;
    }

    @Override
    public Uri getContentUri() {
        return CloudDB.CloudListColumns.getContentUri();
    }

    @Override
    public String toString() {
        // Only the id, name and total count are printed.
        return "CloudListFile [listId=" + listId + ", listName="
                + listName + ", totalCount=" + totalCount + "]";
    }
}
