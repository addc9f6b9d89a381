/*
 * Turns a recommendation icon URL into a local file path on external storage. getImage builds the
 * target path from the last name segment of the URL, placed under the icon directory. It reuses
 * that file when checkFile reports it, and otherwise downloads it through getImageFromNet. Both
 * public methods return null when the URL is empty or the download fails, and getImage also
 * returns null when storage is not mounted, so callers must handle a null path.
 */
package com.baidu.music.ui.setting.recommend;

import com.baidu.music.common.http.HttpHelper;
import com.baidu.music.common.utils.EnvironmentUtilities;
import com.baidu.music.common.utils.FileUtils;
import com.baidu.music.common.utils.FilenameUtils;
import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.StringUtils;

/**
 * 
 * 常用工具类
 */
public class SoftwareRecommendImageHelper {

	private static final String TAG = SoftwareRecommendImageHelper.class.getSimpleName();
	
	private static final String SEPARATOR_SLASH = "/";

	/**
	 * Method Name: getImageFromNet Description: 从网络中获取指定图片，并保存到相应位置
	 * 
	 * @param picUrl
	 * @param picPathName
	 * @return
	 * 
	 */
	public static String getImageFromNet(String picUrl, String picPathName) {
		LogUtil.d(TAG, "getImageFromNet, picUrl="+picUrl+", picPathName="+picPathName);
		String picLocalPath = null;
		if (!StringUtils.isEmpty(picUrl)) {
			// The boolean from storeFile decides the result: on false the null path is kept, so a
			// failed download never reports a path.
			boolean retFlag = HttpHelper.storeFile(picUrl, picPathName);
			if (retFlag) {
				picLocalPath = picPathName;
			}
		}
		return picLocalPath;
	}

	/**
	 * Method Name: getImage
	 * Description: 从本地获取指定图片，若不存在，则从网络中获取
	 * 
	 * @param picUrl 
	 * 
	 * @return 本地图片路径
	 */
	public static String getImage(String picUrl) {
		LogUtil.d(TAG, "getImage, picUrl="+picUrl);
		String picLocalPath = null;
		
		if(!StringUtils.isEmpty(picUrl) && EnvironmentUtilities.isSdcardMounted()) {
			String picFileName = FilenameUtils.getName(picUrl);
			LogUtil.d(TAG, "getImage, picFileName="+picFileName);
			// The icon directory is joined to the file name with no separator added, so it must
			// already end with one.
			String picPathName = EnvironmentUtilities.getSoftwareRecommendIconPath()+picFileName;
			
			//先判断sdcard中是否有相应图片
			picLocalPath = FileUtils.checkFile(picPathName);
			// An empty result from checkFile is treated as "not on storage".
			if (StringUtils.isEmpty(picLocalPath)) {
				//若sdcard中没有，则从网络获取
				picLocalPath = getImageFromNet(picUrl, picPathName);
			}
		}

		return picLocalPath;
	}

	/**
	 * Use FilenameUtils
	 * Method Name: getImageFileName
	 * Description: 获取图片名称
	 * 
	 * @param picUrl 图片url地址
	 * 
	 * @return 图片名称
	 */
	@Deprecated
	private static String getImageFileName(String picUrl) {
		String picFileName = "";
		if (!StringUtils.isEmpty(picUrl)) {
			int indexOfPicFileName = picUrl.lastIndexOf(SEPARATOR_SLASH);
			picFileName = picUrl;
			if (indexOfPicFileName > 0) {
				picFileName = picUrl.substring(indexOfPicFileName+1);
			}
		}

		return picFileName;
	}

}
