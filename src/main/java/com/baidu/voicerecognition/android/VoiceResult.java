package com.baidu.voicerecognition.android;

import java.util.ArrayList;

/**
 * The text result of a recognition: the candidate sentences and the server's id of the request.
 */
public class VoiceResult {

    /** Candidates, best first. */
    public ArrayList<String> candidateWordsList;

    /** The server's corpus number of the request, "0" before any answer. */
    public String uniqueServerID;

    @Override
    public String toString() {
        return "VoiceResult[" + candidateWordsList + ", " + uniqueServerID + "]";
    }
}
