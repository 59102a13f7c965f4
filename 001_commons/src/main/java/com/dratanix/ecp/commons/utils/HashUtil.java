package com.dratanix.ecp.commons.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Static-only helpers; the private constructor blocks instances.
 */
public final class HashUtil {
    private static final long FNV_64_INIT = 0xcbf29ce484222325L;
    private static final long FNV_64_PRIME = 0x100000001b3L;

    /**
     * DJB hash over the hashCodes of the map's keys and values, taken in the
     * map's iteration order. Null keys and values are skipped.
     * 
     * @param m
     *            HashMap
     * @return 0 if the map is null, or return a long value.
     */
    public static long toDJBHash(Map m) {
        // The result depends on iteration order, so equal maps that iterate differently hash
        // differently. An empty map gives 5381, not 0.
        if (m != null) {
            long hash = 5381;
            Set<Entry> es = m.entrySet();
            for (Iterator it = es.iterator(); it.hasNext();) {
                Entry e = (Entry) it.next();
                Object k = e.getKey();
                Object v = e.getValue();

                if (k != null) {
                    // Each step is hash*33 + value, wrapping silently on long overflow.
                    hash = ((hash << 5) + hash) + k.hashCode();
                }

                if (v != null) {
                    hash = ((hash << 5) + hash) + v.hashCode();

                }
            }
            return hash;
        } else {
            return 0;
        }
    }

    /**
     * DJB hash of the string's characters.
     */
    public static long toDJBHash(String key) {
        // key must not be null. Example: "a" gives 5381*33 + 97 = 177670.
        long hash = 5381;
        for (int i = 0; i < key.length(); i++) {
            hash = ((hash << 5) + hash) + key.charAt(i);
        }

        return hash;
    }

    /**
     * FNVA hash
     */
    public static long toFnvaHash(String key) {
        long rv = FNV_64_INIT;
        int len = key.length();
        for (int i = 0; i < len; i++) {
            // XOR comes before the multiply (FNV-1a order), with one step per 16-bit char rather
            // than per byte.
            rv ^= key.charAt(i);
            rv *= FNV_64_PRIME;
        }

        return rv;
    }

    /**
     * 32-bit hash built from the first four bytes of the MD5 digest,
     * little-endian.
     */
    public static Long toKemata32Hash(String key) {
        byte[] md5 = CodecUtil.md5(key);
        long hash = 0;
        for (int i = 0; i < 4; i++) {
            // At i == 3 the int shift can turn negative and sign-extend into the long.
            hash |= ((md5[i] & 0xFF) << (8 * i));
        }
        // This mask clears that sign extension, keeping the result in 0..2^32-1.
        return (hash & 0xFFFFFFFFL);
    }

    /**
     * 64-bit hash built from the last eight bytes of the MD5 digest,
     * the last byte being the most significant.
     */
    public static long toKemata64Hash(String key) {
        byte[] rtv = CodecUtil.md5(key);
        // The top byte is left unmasked because the shift by 56 keeps only its 8 bits, so the
        // result spans the whole signed long range.
        long rv = (((long) rtv[rtv.length - 1] << 56) + ((long) (rtv[rtv.length - 2] & 255) << 48)
                + ((long) (rtv[rtv.length - 3] & 255) << 40) + ((long) (rtv[rtv.length - 4] & 255) << 32)
                + ((long) (rtv[rtv.length - 5] & 255) << 24) + ((rtv[rtv.length - 6] & 255) << 16)
                + ((rtv[rtv.length - 7] & 255) << 8) + ((rtv[rtv.length - 8] & 255) << 0));

        return rv;
    }

    private HashUtil() {

    }
}
