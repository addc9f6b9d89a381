/*
 * Maps quality levels 0 to 3 to bitrate strings and numbers, and checks whether a server's
 * comma-separated bitrate list offers a given level. Both lookups switch on the level constant.
 */
package com.baidu.music.logic.download;

import com.baidu.music.common.utils.StringUtils;

import java.util.HashMap;

public class QualityChargeController {
	
    /**
     * Level ids, which QUALITY_LIST holds in ascending order.
     */
    public static final int QUALITY_NORMAL = 0;
    public static final int QUALITY_HIGH = 1;
    public static final int QUALITY_SUPER_HIGH = 2;
    public static final int QUALITY_FLAC = 3;
    
    public static final String QUALITY_NORMAL_BITRATE = "128";
    public static final String QUALITY_HIGH_BITRATE = "256";
    public static final String QUALITY_SUPER_HIGH_BITRATE = "320";
    public static final String QUALITY_FLAC_BITRATE = "flac";
    
    public static final int NORMAL_BITRATE = 128;
    public static final int HIGH_BITRATE = 256;
    public static final int SUPER_HIGH_BITRATE = 320;
    public static final int FLAC_BITRATE = 10000;
    
    public static final int[] QUALITY_LIST = new int[]{QUALITY_NORMAL,
    												   QUALITY_HIGH,
    												   QUALITY_SUPER_HIGH,
    												   QUALITY_FLAC};
    
    /**判断品质是否存在
     * @param allrates
     * 返回服务器所有的码率 例如128,256,320 eg
     * @param quality
     * 要判断的品质
     * @return
     * 该品质是否存在
     */
    public static boolean isQualityExsit(String allrates,int quality){
    	boolean result = false;
    	// A null or empty list, or an unknown level, gives false. Tokens must match exactly:
    	// "128,256,320" with QUALITY_HIGH gives true, but "128, 256" does not, because the token
    	// is " 256".
    	if(!StringUtils.isEmpty(allrates)){
	    	String[] rates = allrates.split(",");
	    	HashMap<Integer, String> map = new HashMap<Integer, String>();
	    	for(int i=0;i<rates.length;i++){
	    		map.put(i, rates[i]);
	    	}
	    	switch(quality){
	    	case QUALITY_FLAC:
	    		result = map.containsValue(QUALITY_FLAC_BITRATE);
	    		break;
	    	case QUALITY_HIGH:
	    		result = map.containsValue(QUALITY_HIGH_BITRATE);
	    		break;
	    	case QUALITY_NORMAL:
	    		result = map.containsValue(QUALITY_NORMAL_BITRATE);
	    		break;
	    	case QUALITY_SUPER_HIGH:
	    		result = map.containsValue(QUALITY_SUPER_HIGH_BITRATE);
	    		break;
	    	}
    	}
    	return result;
	}
    
    
    /**获取品质
     * @param allrates
     * 服务器定义的品质  例如 128,256,320,10000
     * @return
     * 品质列表
     */
    public static int[] getQualityList(String allrates){
    	int[] qualitylist = new int[4];
    	String[] rates = allrates.split(",");
    	HashMap<String, Integer> map = new HashMap<String, Integer>();
    	for(int i=0;i<rates.length;i++){
    		map.put(rates[i], 1);
    	}
    	return qualitylist;
    }
    
	
	/**由品质获取码率
	 * @param quality
	 * 品质
	 * @return
	 * 码率
	 */
	public static int getBitrate(int quality){
    	// Unknown levels fall back to 128; for example, getBitrate(5) returns 128.
    	int bitrate = NORMAL_BITRATE;
    	switch(quality){
    	case QUALITY_FLAC:
    		bitrate = FLAC_BITRATE;
    		break;
    	case QUALITY_HIGH:
    		bitrate = HIGH_BITRATE;
    		break;
    	case QUALITY_NORMAL:
    		bitrate = NORMAL_BITRATE;
    		break;
    	case QUALITY_SUPER_HIGH:
    		bitrate = SUPER_HIGH_BITRATE;
    		break;
    	}
		return bitrate;
	}
}
