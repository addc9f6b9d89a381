/*
 * Parcelable description of a radio channel of one of four kinds: public, favourite, artist or
 * private. Static factories fill in the fields each kind uses from the public or artist channel
 * models, or give the private and favourite channels a fixed name. Equality and hashing depend on
 * the kind: public channels compare by channel name, artist channels by artist id, and other kinds
 * by type alone. writeToParcel and readFromParcel must keep the same field order for a channel to
 * survive being passed between components.
 */
package com.baidu.music.logic.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.music.logic.model.ArtistRadioChannel;
import com.baidu.music.logic.model.PublicRadioChannel;

public class RadioChannel implements Parcelable {

    /**
     * Kinds are numbered 1 to 4 in the order public, favourite, artist, private; mType stays 0
     * until a setter or factory assigns one.
     */
    public static final int TYPE_PUBLIC = 1;

    public static final int TYPE_FAV = TYPE_PUBLIC + 1;

    public static final int TYPE_ARTIST = TYPE_FAV + 1;

    public static final int TYPE_PRIVATE = TYPE_ARTIST + 1;

    /**
     * Base ids per kind, 10000 apart; each has a mutable static companion that starts at its base
     * and is shared by all instances.
     */
    public static final int MIN_PUBLICCHANNEL_ID = 20000;

    public static int mPublicChannelIdInMusicInfo = MIN_PUBLICCHANNEL_ID;

    public static final int MIN_ARTISTCHANNEL_ID = 30000;

    public static int mArtistChannelIdInMusicInfo = MIN_ARTISTCHANNEL_ID;

    public static final int MIN_PERSONALCHANNEL_ID = 40000;

    public static int mPersonalChannelIdInMusicInfo = MIN_PERSONALCHANNEL_ID;

    public static final int MIN_FAVCHANNEL_ID = 50000;

    public static int mFavChannelIdInMusicInfo = MIN_FAVCHANNEL_ID;

    private String mName;

    /**
     * Defaults to "-1", so a channel whose artist is never set still holds a non-null id for
     * equals to compare.
     */
    private String mArtistId = "-1";

    private int mType;

    private String mChannelName;

    private String mImgUrl;

    private boolean mIsUserCustomed = false;

    public RadioChannel() {

    }

    private RadioChannel(Parcel in) {
        readFromParcel(in);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getArtistId() {
        return mArtistId;
    }

    public void setArtistId(String artistId) {
        mArtistId = artistId;
    }

    public void setChannelType(int type) {
        mType = type;
    }

    public int getChannelType() {
        return mType;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        mImgUrl = imgUrl;
    }

    public boolean isUserCustomed() {
        return mIsUserCustomed;
    }

    public void setIsUserCustomed(boolean isCustomed) {
        mIsUserCustomed = isCustomed;
    }

    /**
     * Copies display fields from the public model; the artist id stays "-1".
     */
    public static RadioChannel createFromPublicRadioChannel(PublicRadioChannel publicRadioChannel) {
        RadioChannel radioChannel = new RadioChannel();
        radioChannel.setChannelType(TYPE_PUBLIC);
        radioChannel.setChannelName(publicRadioChannel.channelName);
        radioChannel.setName(publicRadioChannel.name);
        radioChannel.setImgUrl(publicRadioChannel.imgUrl);
        return radioChannel;
    }

    /**
     * The channel name stays null for artist channels, whose identity comes from the artist id.
     */
    public static RadioChannel createFromArtistRadioChannel(ArtistRadioChannel artistRadioChannel) {
        RadioChannel radioChannel = new RadioChannel();
        radioChannel.setChannelType(TYPE_ARTIST);
        radioChannel.setName(artistRadioChannel.name);
        radioChannel.setArtistId(artistRadioChannel.artistId);
        radioChannel.setImgUrl(artistRadioChannel.imgUrl);
        return radioChannel;
    }

    /**
     * Private and favourite channels need no source data, and all channels of either kind compare
     * equal.
     */
    public static RadioChannel createPrivateRadioChannel() {
        RadioChannel radioChannel = new RadioChannel();
        radioChannel.setChannelType(TYPE_PRIVATE);
        radioChannel.setName("私人频道");
        return radioChannel;
    }

    public static RadioChannel createFavRadioChannel() {
        RadioChannel radioChannel = new RadioChannel();
        radioChannel.setChannelType(TYPE_FAV);
        radioChannel.setName("红心频道");
        return radioChannel;
    }

    /**
     * Reads in exactly the order writeToParcel writes: type, name, channel name, artist id, the
     * custom flag as a byte, then image URL.
     */
    public void readFromParcel(Parcel in) {
        mType = in.readInt();
        mName = in.readString();
        mChannelName = in.readString();
        mArtistId = in.readString();
        // Any non-zero byte reads as true; writeToParcel only writes 1 or 0.
        mIsUserCustomed = in.readByte() == 0 ? false : true;
        mImgUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mName);
        dest.writeString(mChannelName);
        dest.writeString(mArtistId);
        dest.writeByte((byte) (mIsUserCustomed ? 1 : 0));
        dest.writeString(mImgUrl);
    }

    public static final Parcelable.Creator<RadioChannel> CREATOR = new Parcelable.Creator<RadioChannel>() {
        @Override
        public RadioChannel createFromParcel(Parcel in) {
            // Delegates to the private constructor, which fills the fields through readFromParcel.
            return new RadioChannel(in);
        }

        @Override
        public RadioChannel[] newArray(int size) {
            return new RadioChannel[size];
        }
    };

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof RadioChannel) {
            RadioChannel rc = (RadioChannel) object;
            // Channels of different types are never equal; same-type channels go on to the
            // per-kind key.
            if (rc.getChannelType() == mType) {
                switch (mType) {
                    case TYPE_PUBLIC:
                        result = rc.getChannelName().equals(mChannelName);
                        break;
                    case TYPE_ARTIST:
                        result = rc.getArtistId().equals(mArtistId);
                        break;
                    default:
                        // Favourite, private and any other type: two channels of the same type are
                        // always equal, e.g. two favourite channels with different names.
                        result = true;
                        break;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Mirrors equals so equal channels hash alike. Example: an artist channel with id "-1"
        // gives 31*3 + 1444 = 1537; a favourite channel gives 2.
        switch (mType) {
            case TYPE_PUBLIC:
                return 31 * mType + (mChannelName == null ? 0 : mChannelName.hashCode());
            case TYPE_ARTIST:
                return 31 * mType + (mArtistId == null ? 0 : mArtistId.hashCode());
            default:
                return mType;
        }
    }
}
