/*
 * Builds a list of model objects from a JSON array by reusing a prototype: each element is parsed
 * into the passed instance or a clone of it.
 */
package com.baidu.music.common.utils;

import com.baidu.music.logic.model.BaseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * json解析工具.
 *
 *
 */
public class JSONHelper<T extends BaseObject> {

    /**
     * Returns null, not an empty list, for a null or empty array. The first element is parsed into
     * t itself, so the caller's object is modified and placed in the list. Later elements go into
     * clones taken from t after that first parse.
     */
    public List<T> parseJSONArray(JSONArray ja, T t) {
        List<T> ts = null;
        if (ja != null && ja.length() != 0) {
            ts = new ArrayList<T>();
            T item = t;
            for (int i = 0, length = ja.length(); i < length; i++) {
                JSONObject jo = ja.optJSONObject(i);
                if (jo != null) {
                    item.parse(jo.toString());
                }
                if (item != null) {
                    ts.add(item);
                }
                item = (T) t.clone();
            }
        }
        return ts;
    }
}
