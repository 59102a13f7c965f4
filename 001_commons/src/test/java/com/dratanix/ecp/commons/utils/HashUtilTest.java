/*
 * Checks HashUtil's string and map hashes against known values.
 */
package com.dratanix.ecp.commons.utils;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class HashUtilTest {

    @Test
    public void hashesMatchTheirDefinitions() {
        // DJB starts at 5381 and folds each character as h*33 + c, so "" gives 5381 and "a" gives
        // 5381*33+97.
        assertEquals(5381L, HashUtil.toDJBHash(""));
        assertEquals(5381L * 33 + 'a', HashUtil.toDJBHash("a"));
        assertEquals(0xaf63dc4c8601ec8cL, HashUtil.toFnvaHash("a")); // FNV-1a 64
        // md5("a") = 0cc175b9 c0f1b6a8 31c399e2 69772661
        assertEquals(Long.valueOf(0xb975c10cL), HashUtil.toKemata32Hash("a"));
        assertEquals(0x61267769e299c331L, HashUtil.toKemata64Hash("a"));
    }

    @Test
    public void mapHashFollowsIterationOrderAndSkipsNulls() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("k", 1);
        m.put(null, null);
        // For each entry in iteration order, the map hash folds the key's hashCode and then the
        // value's; the null entry is skipped, and a null map yields 0.
        assertEquals((5381L * 33 + "k".hashCode()) * 33 + 1, HashUtil.toDJBHash(m));
        assertEquals(0L, HashUtil.toDJBHash((Map) null));
    }
}
