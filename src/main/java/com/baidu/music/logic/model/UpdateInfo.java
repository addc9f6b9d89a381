/*
 * Holds the result of an update check parsed from a JSON object: a download link, text fields, an
 * errno string and a list of bundled UpdateBindInfo packages. hasNewVersion decides from the errno
 * string alone. isUpdateForce and isUpdateOption read updateType, which parse does not set, so
 * both report false until setUpdateType is called. Some accessors use names other than their
 * field, such as getDownloadUrl for url and getWhatNews for newFeature.
 */
package com.baidu.music.logic.model;

import com.baidu.music.common.utils.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateInfo extends BaseObject {

	public static final String ERRNO_UPDATE_NONEW = "1";
	public static final String ERRNO_UPDATE_FORCE = "22461";
	public static final String ERRNO_UPDATE_OPTION = "22464";

	public String name;
	public String url;
	public String pubDate;
	public String newFeature;
	public String description;
	public String version;
	public String erroNumber;
	/** 1强制更新 2可选更新*/
	public int updateType;
	public List<UpdateBindInfo> attach;
	/**
	 * Set only by the one-argument constructor; the no-argument constructor leaves it empty.
	 */
	private String elementValueString = "";

	public UpdateInfo() {
		super();
	}

	public UpdateInfo(String elementValueString) {
		this.elementValueString = elementValueString;
	}

	public String getErroNumber() {
		return erroNumber;
	}

	public void setErroNumber(String erroNumber) {
		this.erroNumber = erroNumber;
	}

	public String getElementValueString() {
		return elementValueString;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPubDate(String date) {
		pubDate = date;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setWhatNews(String news) {
		newFeature = news;
	}

	public String getWhatNews() {
		return newFeature;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getDownloadUrl() {
		return url;
	}

	public void setDownloadUrl(String downloadurl) {
		url = downloadurl;
	}

	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	public List<UpdateBindInfo> getBindInfo() {
		return attach;
	}

	/**
	 * True only for the two codes "22464" and "22461"; for example, "1", or the empty errno from a
	 * response without that key, gives false.
	 */
	public boolean hasNewVersion() {
		return ERRNO_UPDATE_OPTION.equals(erroNumber)
				|| ERRNO_UPDATE_FORCE.equals(erroNumber);
	}

	public boolean isUpdateForce() {
		return 1 == updateType;
	}

	public boolean isUpdateOption() {
		return 2 == updateType;
	}

	@Override
	protected void parse(JSONObject jsonObject) {
		url = jsonObject.optString("downurl");
		description = jsonObject.optString("description");
		pubDate = jsonObject.optString("pubDate");
		version = jsonObject.optString("version");
		name = jsonObject.optString("name");
		newFeature = jsonObject.optString("content");
		erroNumber = jsonObject.optString("errno");
		
		// 绑定的安装包
		JSONArray jsonArray = jsonObject.optJSONArray("attach");
		// Each element of "attach" is parsed with a fresh UpdateBindInfo as the template.
		attach = new JSONHelper<UpdateBindInfo>().parseJSONArray(jsonArray,
				new UpdateBindInfo());
	}
}
