/*
 * Closes any AutoCloseable quietly, so cleanup in finally blocks never replaces an exception that
 * is already in flight.
 */
package com.dratanix.ecp.commons.utils;

/**
 * 静默关闭资源：读写流、Statement、ResultSet、Connection 等
 */
public final class CloseUtil {

    /**
     * 关闭资源，忽略null及关闭时的异常
     */
    public static void closeSilently(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    private CloseUtil() {
    }
}
