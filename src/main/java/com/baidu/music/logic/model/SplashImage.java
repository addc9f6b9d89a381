/*
 * Chooses the splash screen image URL for the current display from a JSON reply. parse takes the
 * first element of "content", reads its status, and scans keys shaped like "pic_<width>_<height>".
 * An exact match of the screen size is used at once. Otherwise it prefers sizes with the same
 * aspect ratio that are closest in width, then the closest width of any ratio, and finally the
 * "pic_480_800" key.
 */
package com.baidu.music.logic.model;

import android.util.Log;

import com.baidu.music.common.utils.StringUtils;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashImage extends BaseObject {

    public String imageUrl;
    /**
     * Set from the first content element's "status", or 0 when that key is absent.
     */
    public int status = 0;
	
	@Override
	protected void parse(JSONObject json) {
		super.parse(json);
        Log.i("hugo_splash", "parse json >> " + json.toString());
        JSONArray content = json.optJSONArray("content");
        // Screen pixels come from the application context, so parse needs the application to be
        // running.
        int width = TingApplication.getAppContext().getResources().getDisplayMetrics().widthPixels;
        int height = TingApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
        if(content != null && content.length() > 0){
            JSONObject img = content.optJSONObject(0); 
            status = img.optInt("status");
            List<int[]> data = new ArrayList<int[]>();
            
            // keys look like "pic_<width>_<height>"; an exact screen match wins
            Iterator<String> itr = img.keys();
            while(itr.hasNext()){
            	Object obj = itr.next();
            	if(obj != null){
            		String key = obj.toString();
            		if(key.startsWith("pic")){
            			int keyWidth = 0;
            			int keyHeight = 0;
            			String[] keyParts = key.split("_");
            			// A "pic" key that does not split into exactly three parts keeps 0 by 0
            			// and still enters the candidate list; a non-numeric part makes
            			// Integer.valueOf throw.
            			if(keyParts.length == 3){
            				keyWidth = Integer.valueOf(keyParts[1]);
            				keyHeight = Integer.valueOf(keyParts[2]);
            			}
            			if(width == keyWidth && height == keyHeight){
            				imageUrl = img.optString(key);
            				return;
            			}else{
            				data.add(new int[]{keyWidth,keyHeight});
            			}
            		}
            	}
            }
            // otherwise prefer images with the same aspect ratio, closest in width
            float ratio = 1.0f * width / height; 
            List<int[]> datas = new ArrayList<int[]>();
            for(int[] lt: data){
            	float tmpratio = 1.0f * lt[0] / lt[1];
            	if(tmpratio == ratio){
            		datas.add(lt);
            	}
            }
            if(datas.size() > 0){
            	// On equal width distances, the first candidate in key iteration order is kept,
            	// since only a strictly smaller distance replaces it.
            	int differ = Integer.MAX_VALUE;
            	int[] nr = null;
            	for(int[] lt: datas){
            		int tmpdiff = Math.abs(lt[0] - width);
            		if(tmpdiff < differ){
            			differ = tmpdiff;
            			nr = lt;
            		}
            	}
            	String tmpkey = "pic_" + nr[0] +"_" + nr[1]; 
            	imageUrl = img.optString(tmpkey);
            }else{
            	// With no ratio match, the closest width among all candidates wins, whatever its
            	// height.
            	int differ = Integer.MAX_VALUE;
            	int[] nr = null;
            	for(int[] lt: data){
            		int tmpdiff = Math.abs(lt[0] - width);
            		if(tmpdiff < differ){
            			differ = tmpdiff;
            			nr = lt;
            		}
            	}
            	// nr stays null only when no "pic" key was seen.
            	if(nr != null){
            		String tmpkey = "pic_" + nr[0] +"_" + nr[1]; 
            		imageUrl = img.optString(tmpkey);
            	}
            }
            // Covers both the case of no candidate at all and a chosen key whose value is empty.
            if(StringUtils.isEmpty(imageUrl)){
            	imageUrl = img.optString("pic_480_800");
            }
            Log.i("hugo_splash", "parse json >> " + imageUrl);
        }
	}

}
