/*
 * Holds a ranking board's descriptive text. parse copies "id", "content" and "type" from JSON as
 * strings, and calculateMemSize adds their lengths, counting null as zero.
 */
package com.baidu.music.logic.model;

import org.json.JSONObject;

public class TopListDescription extends BaseObject {

    public String id;
    public String content;
    public String type;

    public TopListDescription() {
    }

    @Override
    public String toString() {
        return "TopListDescription [id=" + id + ", content=" + content + ", type=" + type + "]";
    }

    @Override
    public long calculateMemSize() {
        long size = 0;
        size += id == null ? 0 : id.length();
        size += content == null ? 0 : content.length();
        size += type == null ? 0 : type.length();

        return size;
    }

    @Override
    protected void parse(JSONObject json) {
        // Missing keys become empty strings, so toString after parse does not show null.
        id = json.optString("id");
        content = json.optString("content");
        type = json.optString("type");
    }
}
