/*
 * Issues HTTP GET requests through one shared instance and returns the whole response body as
 * UTF-8 text, turning any failure into the E117 error built by Errors.clone.
 */
package com.dratanix.ecp.commons.helper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * HTTP GET 帮助类
 */
public class HttpClientHelper {

    private static final HttpClientHelper instance = new HttpClientHelper();

    public static HttpClientHelper getInstance() {
        return instance;
    }

    /**
     * GET请求, 返回响应体
     */
    public String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The body is read to its end before the finally block disconnects. A non-success
            // status makes getInputStream throw, which also ends in E117.
            return StreamUtils.copyToString(conn.getInputStream(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw Errors.clone(Errors.E117, ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
