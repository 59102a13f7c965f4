/*
 * Pins the ciphertext produced under the default key, and checks that a des.key setting changes it
 * while still decrypting back to the original.
 */
package com.dratanix.ecp.commons.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class DESEncryptUtilTest {

    @Test
    public void theKeyIsTheSettingElseTheDefault() throws Exception {
        byte[] password = "ecp_pw".getBytes(StandardCharsets.UTF_8);
        // The 6-byte password encrypts to one 8-byte block, which is 16 hex digits.
        assertEquals("20df4c021eabf01f", Hex.encodeHexString(DESEncryptUtil.doEncrypt(DESEncryptUtil.getKey(), password)));
        System.setProperty("des.key", "a key of our own");
        try {
            byte[] encrypted = DESEncryptUtil.doEncrypt(DESEncryptUtil.getKey(), password);
            assertNotEquals("20df4c021eabf01f", Hex.encodeHexString(encrypted));
            assertArrayEquals(password, DESEncryptUtil.doDecrypt(DESEncryptUtil.getKey(), encrypted));
        } finally {
            // Cleared in finally so that later tests get the default key again.
            System.clearProperty("des.key");
        }
    }
}
