/*
 * Computes the 16-byte MD5 digest of a string's UTF-8 bytes using Commons Codec.
 */
package com.dratanix.ecp.commons.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 编码摘要工具
 */
public final class CodecUtil {

    /**
     * 字符串(UTF-8)的MD5摘要, 16字节
     */
    public static byte[] md5(String key) {
        return DigestUtils.md5(key);
    }

    private CodecUtil() {
    }
}
