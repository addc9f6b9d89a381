package com.baidu.music.ui.setting.recommend;

import com.baidu.music.ui.setting.recommend.vo.SoftwareRecommendItemVo;

import java.util.List;

/**
 * Callback through which the loader hands over a loaded recommendation list; receivers check it
 * for null or empty.
 */
public interface SoftwareRecommendListener{
	void onLoad(List<SoftwareRecommendItemVo> voList);
}
