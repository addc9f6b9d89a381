/*
 * Cloud records provide the content URI and the column values used to store them.
 */
package com.baidu.music.ui.cloud.model;

import android.content.ContentValues;
import android.net.Uri;

public abstract class BaseCloudModel {
    public abstract Uri getContentUri();

    public abstract ContentValues toContentValues();
}
