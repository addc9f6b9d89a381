package com.baidu.voicerecognition.android;

import org.json.JSONObject;

/**
 * Takes the engine's output of one recognition and sends it to the server. Network events (the
 * first package going out, an answer with content, errors) are passed to the listener.
 */
abstract class DataUploader {

    interface NetworkStatusListener {
        /**
         * Called on the uploader's own threads.
         */
        void onNetworkStatusChanged(int status, DataUploader uploader);
    }

    private NetworkStatusListener mListener;

    void setNetworkStatusListener(NetworkStatusListener listener) {
        mListener = listener;
    }

    /**
     * Hands over one chunk of engine output. isSentenceEnd closes a sentence that more will follow;
     * isLastData closes the recognition.
     */
    public abstract void onReceiveData(byte[] data, boolean isSentenceEnd, boolean isLastData);

    /**
     * Drops what is not sent yet; answers still arriving are not reported.
     */
    public abstract void stop();

    public abstract VoiceResult getResult();

    /**
     * The last "content" object the server answered with, or null.
     */
    public abstract JSONObject getJsonResult();

    protected void notifyNetworkStatus(int status) {
        NetworkStatusListener listener = mListener;
        if (listener != null) {
            listener.onNetworkStatusChanged(status, this);
        }
    }
}
