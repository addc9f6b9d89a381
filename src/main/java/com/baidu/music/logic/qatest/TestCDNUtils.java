/*
 * Measures download performance for a list of URLs on a background thread. For each URL it
 * resolves the host's IP, fetches the whole body with GET, and records the byte count and elapsed
 * time. The results are then sent as one delimited string through LogController.
 */
package com.baidu.music.logic.qatest;

import android.text.TextUtils;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.logic.log.LogController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TestCDNUtils {

    /**
     * Returns immediately. Exceptions from the test are printed and otherwise dropped.
     */
    public void doCdnTest(final List<String> testUrls) {
        new Thread() {

            @Override
            public void run() {
                try {
                    startCdnTest(testUrls);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void startCdnTest(List<String> testUrls) {

        // CDN测试
        List<ResultItem> cdnTestResult = new ArrayList<ResultItem>();
        for (int i = 0; i < testUrls.size(); i++) {
            LogUtil.v("CDNTest", "" + testUrls.get(i));
            ResultItem item = this.getCdnTestResult(testUrls.get(i));
            // A failed URL still adds an empty ResultItem, so the log has one entry per input.
            // That entry has url and ip null and size and time 0.
            if (item == null) {
                item = new ResultItem();
            }
            cdnTestResult.add(item);
        }
        // 发送cdn日志
        this.sendCDNLog(cdnTestResult);
    }

    private ResultItem getCdnTestResult(String url) {
        ResultItem result = null;
        HttpURLConnection conn = null;
        try {
            if (TextUtils.isEmpty(url)) {
                return result;
            }
            URL urlObj = new URL(url);
            String domain = urlObj.getHost();
            // DNS resolution happens before start is taken, so costTs covers connecting and
            // reading the whole body, not this lookup.
            InetAddress address = Inet4Address.getByName(domain);
            String ip = address.getHostAddress();

            long start = System.currentTimeMillis();
            conn = (HttpURLConnection) urlObj.openConnection();
            // Connect and read each time out after 10 seconds, which bounds how long one URL can
            // block the loop.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            int totalSize = 0;
            InputStream is = conn.getInputStream();
            byte[] bytes = new byte[1024];
            int length = 0;
            // Bytes are counted and discarded. The int total holds sizes up to about 2 GB.
            while ((length = is.read(bytes, 0, bytes.length)) != -1) {
                totalSize += length;
            }
            long end = System.currentTimeMillis();
            long costTs = end - start;

            result = new ResultItem();
            result.mUrl = url;
            result.mIp = ip;
            result.mContentLen = totalSize;
            result.mCostTs = costTs;

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (UnknownHostException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    private void sendCDNLog(List<ResultItem> result) {
        StringBuffer jsonStr = new StringBuffer();
        for (ResultItem item : result) {
            // A "|" separator is added before every item except the first. Example:
            // "url@A$size@1024$time@80$ip@B|url@null$size@0$time@0$ip@null".
            if (!TextUtils.isEmpty(jsonStr.toString())) {
                jsonStr.append("|");
            }
            jsonStr.append("url@" + item.mUrl);
            jsonStr.append("$size@" + item.mContentLen);
            jsonStr.append("$time@" + item.mCostTs);
            jsonStr.append("$ip@" + item.mIp);
        }

        LogController logController = LogController.createInstance();
        logController.sendCdnTest(jsonStr.toString());

    }

    /**
     * Outcome of one URL test: URL, resolved address, elapsed milliseconds and body size in bytes.
     */
    private class ResultItem {
        public String mUrl;
        public String mIp;
        public long mCostTs;
        public int mContentLen;
    }
}
