/*
 * Sends a form-encoded HTTP POST and returns the response body as UTF-8 text. The parameter map is
 * encoded into one body and written to the connection, and then the response is read in full. Any
 * failure along the way, including an error status, becomes the E118 error, and an opened
 * connection is disconnected in every case.
 */
package com.dratanix.ecp.commons.utils;

import com.dratanix.ecp.commons.helper.Errors;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.util.StreamUtils;

/**
 * HTTP POST 工具
 */
public final class HttpClientUtil {

    /**
     * 以表单编码提交参数, 返回响应体
     */
    public static String post(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Pairs follow the map's iteration order and are encoded with URLEncoder, which
                // writes spaces as '+'. For example, {a: "x y", b: "1&2"} gives a=x+y&b=1%262. A
                // null key or value fails here and ends in E118, and an empty map sends an empty
                // body.
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                // The request stream is closed before the response is read.
                CloseUtil.closeSilently(out);
            }
            return StreamUtils.copyToString(conn.getInputStream(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw Errors.clone(Errors.E118, ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpClientUtil() {
    }
}
