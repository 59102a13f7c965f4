/*
 * Returns a random UUID as 32 hex characters with the hyphens removed.
 */
package com.dratanix.ecp.commons.utils;

import java.util.UUID;

/**
 * 字符串工具
 */
public final class StringUtil {

    /**
     * 去掉连字符的随机UUID
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private StringUtil() {
    }
}
