package com.baidu.music.common.utils.exception;

/**
 * Thrown when the server answers a request with an error code instead of data.
 */
public class RequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestException(int errorCode) {
        super("request failed, error code " + errorCode);
    }
}
