/*
 * Describes one bundled install package read from an update response, mapping appname, appurl,
 * ischeck and package onto title, downurl, status and pkgname. Its memory estimate is the summed
 * character length of those four strings, with null ones counting 0.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

public class UpdateBindInfo extends BaseObject {

	public String title;
	public String downurl;
	public String status;
	public String pkgname;

	@Override
	public String toString() {
		return "UpdateBindInfo [title=" + title + ", downurl=" + downurl
				+ ", status=" + status + "]";
	}

	@Override
	public long calculateMemSize() {
		long size = 0;

		size += (title == null ? 0 : title.length());
		size += (downurl == null ? 0 : downurl.length());
		size += (status == null ? 0 : status.length());
		size += (pkgname == null ? 0 : pkgname.length());

		return size;
	}

	@Override
	protected void parse(JSONObject jsonObject) {
		title = jsonObject.optString("appname");
		downurl = jsonObject.optString("appurl");
		status = jsonObject.optString("ischeck");
		pkgname = jsonObject.optString("package");
	}
}
