package com.baidu.kirin.realtime;

import android.content.Context;

/** Tells the update server what the user chose about an offered update. */
public class UserChoiceInfo extends UpdateQuery {

    public UserChoiceInfo(Context context, String path) {
        super(context, path);
    }
}
