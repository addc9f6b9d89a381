/*
 * Parses a list of radios from the "result" array of a reply, letting JSONHelper build each
 * element from a Radio prototype. calculateMemSize sums the radios' own estimates, skipping null
 * entries.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.CollectionUtil;
import com.baidu.music.common.utils.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioList extends BaseObject {
	public List<Radio> mItems;

	/**
	 * Works only after parse or setItems has assigned mItems; the field starts null.
	 */
	public void addItem(final Radio item) {
		this.mItems.add(item);
	}

	public List<Radio> getItems() {
		return mItems;
	}

	public void setItems(final List<Radio> items) {
		this.mItems = items;
	}

	@Override
	public String toString() {
		return "RadioList [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mItems="
				+ mItems + "]";
	}

	@Override
	public long calculateMemSize() {
		long size = 0;
		if (!CollectionUtil.isEmpty(mItems)) {
			for (final Radio lt : mItems) {
				if (lt != null) {
					size += lt.calculateMemSize();
				}
			}
		}
		return size;
	}

	@Override
	protected void parse(final JSONObject json) {
		// A missing "result" array is passed to JSONHelper as null, and whatever it returns is
		// stored unchecked.
		JSONArray catalogs = json.optJSONArray("result");
		List<Radio> listItems = new JSONHelper<Radio>().parseJSONArray(catalogs, new Radio());
		setItems(listItems);
	}

}
