/*
 * Gson model for a software recommendation reply. The "recommend" array becomes items with
 * description, link, picture, title and version strings, and toString on either level renders the
 * data as JSON.
 */
package com.baidu.music.logic.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SoftwareRecommend extends BaseObject {
    private static final long serialVersionUID = 5197372672105205681L;

    @SerializedName("recommend")
    public List<SoftwareRecommendItem> softwareRecommendList;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * One recommended app; all five fields are strings and stay null when their key is absent.
     */
    public class SoftwareRecommendItem implements Serializable {
        private static final long serialVersionUID = 4926185707989354394L;

        @SerializedName("desc") // 说明
        public String desc;
        @SerializedName("link") // 链接
        public String link;
        @SerializedName("pic") // 图片
        public String pic;
        @SerializedName("title") // 标题
        public String title;
        @SerializedName("version") // 版本
        public String version;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

}
