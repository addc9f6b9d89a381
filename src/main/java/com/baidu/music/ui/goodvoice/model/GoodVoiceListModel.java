/*
 * One phase's data. parse reads the header fields, an optional plugin descriptor under "attach",
 * and the entry list under "game_task", which JSONHelper turns into GoodVoceListItemObject
 * instances. addItem creates the list lazily, setItems replaces it, and getMusicLists returns the
 * same list, which is null when neither call ran and no array was parsed.
 */
package com.baidu.music.ui.goodvoice.model;

import android.util.Log;

import com.baidu.music.common.plugin.Plugin;
import com.baidu.music.common.utils.JSONHelper;
import com.baidu.music.logic.model.BaseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodVoiceListModel extends BaseObject {
    public int phaseId;// 期数
    public String title;//标题
    public String entranceImageUrl; // 入口处展示图片的url
    public String headImageUrl; //头部图片的url
    public boolean isActive;//该期活动开关
    public List<GoodVoceListItemObject> mItems; //各期的音频列表
    public Plugin mPlugin=null; //插件信息

    public void addItem(GoodVoceListItemObject item) {
        if(mItems ==null)
            mItems = new ArrayList<GoodVoceListItemObject>();
        mItems.add(item);
    }
    
    public List<GoodVoceListItemObject> getMusicLists(){
        return mItems;
    }
    
    public void setItems(List<GoodVoceListItemObject> items){
    	mItems = items;
    }

    @Override
    public long calculateMemSize() {
        return 0;
    }

    @Override
    protected void parse(JSONObject jsonObj) {
    	// jsonObj must be non-null, since has() is called on it without a check.
    	Log.d("gv",">"+jsonObj.has("activity_off"));
    	// The flag is inverted: activity_off = 0 gives isActive true, while 1, any other value or
    	// a missing key gives false.
    	if(jsonObj.has("activity_off")){
    		isActive = jsonObj.optInt("activity_off")==0;
    	}else{
    		isActive = false;
    	}

    	title = jsonObj.optString("title");
    	phaseId = jsonObj.optInt("game_no");
    	entranceImageUrl = jsonObj.optString("focus");
    	headImageUrl = jsonObj.optString("detail_pic");
    	
    	//插件的信息
    	JSONObject attachObj = jsonObj.optJSONObject("attach");
    	// Without "attach", mPlugin keeps its earlier value, which is null on a fresh object.
    	if(attachObj != null){
    		mPlugin = new Plugin();
    		mPlugin.desc_image = attachObj.optString("imageurl");
    		mPlugin.PkgName = attachObj.optString("package");
    		mPlugin.PMainActivity = attachObj.optString("activity");
    		mPlugin.PUrl = attachObj.optString("download");
    		mPlugin.PPath = attachObj.optString("file");
    		mPlugin.PLatestVersionCode = attachObj.optInt("ver");
    	}
    	
    	//各期的音频列表
        JSONArray jArray = jsonObj.optJSONArray("game_task");
        // Without "game_task", mItems is left as it was rather than cleared.
        if (jArray != null) {
            JSONHelper<GoodVoceListItemObject> helper = new JSONHelper<GoodVoceListItemObject>();
            List<GoodVoceListItemObject> items = helper.parseJSONArray(jArray, new GoodVoceListItemObject());
            // This replaces the whole list, dropping anything added earlier through addItem.
            setItems(items);
        }
    }
}
