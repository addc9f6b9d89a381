package com.baidu.music.common.http;

import com.baidu.music.common.utils.TextUtil;
import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Request interceptor that sends the signed-in user's BDUSS with the request, without waiting for
 * the server to ask. Nothing is added while no user is signed in.
 */
public class PreemptiveAuthorizer implements HttpRequestInterceptor {

    private static final String COOKIE_HEADER = "Cookie";

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException,
            IOException {
        String bduss = PreferencesController.getPreferences(TingApplication.getAppContext())
                .getUserBduss();
        if (TextUtil.isEmpty(bduss)) {
            return;
        }
        request.addHeader(COOKIE_HEADER, "BDUSS=" + bduss);
    }
}
