/*
 * Plain data holder for one radio channel with no methods; the five TYPE_ constants give the
 * values used for channelType.
 */
package com.baidu.music.logic.model;

public class RadioChannel {
    public static final int TYPE_PUBLIC = 1;
    public static final int TYPE_ARTIST = 2;
    public static final int TYPE_FAV = 3;
    public static final int TYPE_PRIVATE = 4;
    public static final int TYPE_USER_ADDED_ARTIST = 5;

    public int channelType;
    public int channelName;
    public String displayName;
    public int channelImage;    // R.drawable resource id
    public int artistId;
    public String artistName;

}
