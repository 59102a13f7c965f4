/*
 * Builds sortable ids from the current milliseconds, a process-wide counter and a random tag taken
 * once per class load.
 */
package com.dratanix.ecp.commons.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 有序唯一ID：毫秒时间 + 进程内序号 + 进程标识，按创建顺序排序
 */
public final class SeqUUIDUtil {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private static final String NODE = StringUtil.getUUID().substring(0, 8);

    public static String toSequenceUUID() {
        // Zero-padded, fixed-width hex makes string order follow time first and then the counter.
        // For example, millis 255 with count 1 gives 00000000000ff-0000000000000001- followed by
        // the tag.
        return String.format("%013x-%016x-%s", System.currentTimeMillis(), SEQUENCE.incrementAndGet(), NODE);
    }

    private SeqUUIDUtil() {
    }
}
