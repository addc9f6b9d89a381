/*
 * Checked exception whose message is the superclass message prefixed with "MIMEException : ".
 */
package com.baidu.music.common.http;

public class MIMEException extends Exception {
    private static final long serialVersionUID = -2357842953614453050L;

    @Override
    public String getMessage() {
        return "MIMEException : " + super.getMessage();
    }
}
