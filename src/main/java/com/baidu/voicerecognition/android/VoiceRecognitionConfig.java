package com.baidu.voicerecognition.android;

/**
 * Parameters of a recognition: the product id the server knows the caller by, the server, the
 * kind of data sent and the recording limits.
 */
public class VoiceRecognitionConfig {

    /** The engine sends compressed audio. */
    public static final int DATA_TYPE_AUDIO = 0;
    /** The engine sends extracted features. */
    public static final int DATA_TYPE_FEATURE = 1;

    /** One utterance per recognition. */
    public static final int SPEECH_MODE_SINGLE = 0;
    /** Several sentences per recognition. */
    public static final int SPEECH_MODE_MULTIPLE = 1;

    int productId;
    String serverUrl = Constants.sServerUrl;
    String statisticInfo;
    int prop;
    int dataType = DATA_TYPE_AUDIO;
    int speechMode = SPEECH_MODE_SINGLE;
    boolean voicePowerEnabled = false;
    /** In seconds. */
    int maxRecordTime = 60;

    public VoiceRecognitionConfig(int productId) {
        this.productId = productId;
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Whether the volume of the recording is reported to the listener while recording.
     */
    public void enableVoicePower(boolean enable) {
        voicePowerEnabled = enable;
    }

    /**
     * The server-side property (domain) of the request; sent only when positive.
     */
    public void setProp(int prop) {
        this.prop = prop;
    }

    /**
     * Recording ends by itself after this many seconds.
     */
    public void setMaxRecordTime(int seconds) {
        maxRecordTime = seconds;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
