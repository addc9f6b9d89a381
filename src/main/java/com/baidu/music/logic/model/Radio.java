/*
 * Models one radio category parsed from JSON. parse reads the title and "cid", then turns
 * "channellist" into either public or artist channel objects, depending on that id.
 * calculateMemSize sums the string lengths plus the sizes of the channels in mItems, which parse
 * itself does not fill.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Radio extends BaseObject {
	public String mTitle;
	public String mId;
	public List<Channel> mItems;
	public List<PublicRadioChannel> mPublicChannels;
	public List<ArtistRadioChannel> mArtistChannels;


	/**
	 * Works only after setItems has assigned mItems, since the field starts null and no list is
	 * created here.
	 */
	public void addItem(final Channel item) {
		this.mItems.add(item);
	}

	public List<Channel> getItems() {
		return mItems;
	}

	public void setItems(final List<Channel> items) {
		this.mItems = items;
	}

	@Override
	public String toString() {
		return "Radio [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mTitle=" + mTitle
				+ ", mType=" + mId + ", mItems=" + mItems + "]";
	}

	@Override
	public long calculateMemSize() {
		long size = 0;
		size += mTitle == null ? 0 : mTitle.length();
		size += mId == null ? 0 : mId.length();

		if (!CollectionUtil.isEmpty(mItems)) {
			for (final Channel lt : mItems) {
				if (lt != null) {
					size += lt.calculateMemSize();
				}
			}
		}
		return size;
	}

	@Override
	protected void parse(final JSONObject json) {
		this.mTitle = json.optString("title");
        this.mId = json.optString("cid");
		JSONArray channels = json.optJSONArray("channellist");

        // Only the ids "1" and "3" lead to channel parsing; any other id leaves both channel lists
        // null.
        if(isPublicRadio()) {
            mPublicChannels = new JSONHelper<PublicRadioChannel>().parseJSONArray(channels, new PublicRadioChannel());
        } else if (isArtistRadio()) {
            mArtistChannels = new JSONHelper<ArtistRadioChannel>().parseJSONArray(channels, new ArtistRadioChannel());
        }

	}

    /**
     * mId comes from optString in parse, which gives an empty string for a missing key, so after
     * parsing these checks return false rather than throw.
     */
    public boolean isPublicRadio() {
        return mId.equals("1");
    }

    public boolean isArtistRadio() {
        return mId.equals("3");
    }

}
