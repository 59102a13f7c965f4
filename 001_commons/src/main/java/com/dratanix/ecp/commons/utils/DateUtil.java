/*
 * Parses text into a Date by a caller-given pattern, failing with E713.
 */
package com.dratanix.ecp.commons.utils;

import com.dratanix.ecp.commons.helper.Errors;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public final class DateUtil {

    /**
     * 按格式将字符串转为日期
     */
    public static Date convertStrToDate(String str, String format) {
        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // Any text after the matched part is ignored.
            return new SimpleDateFormat(format).parse(str);
        } catch (Exception ex) {
            throw Errors.clone(Errors.E713, ex);
        }
    }

    private DateUtil() {
    }
}
