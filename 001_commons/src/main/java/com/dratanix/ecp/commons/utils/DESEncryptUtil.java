/*
 * DES encryption and decryption for configured secrets. getKey builds a key from the des.key
 * system property or a built-in default, and doEncrypt and doDecrypt each run one complete Cipher
 * pass in the chosen mode. main prints the hex ciphertext of its first argument, ready to paste
 * into configuration.
 */
package com.dratanix.ecp.commons.utils;

import com.dratanix.ecp.commons.helper.Errors;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * DES加解密：数据源密码(dbPassword)以本类加密后的十六进制串配置
 */
public final class DESEncryptUtil {

    private static final String ALGORITHM = "DES";

    /** 密钥原文的默认值, 可由系统属性des.key另设 */
    private static final String SECRET = "ecp#paas@dratanix";

    /**
     * 取得密钥: 系统属性des.key, 未设置时为默认值
     */
    public static Key getKey() throws NoSuchAlgorithmException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
        try {
            // The property is read on every call, so setting des.key later changes the keys
            // returned after that; DESKeySpec uses the first 8 bytes and rejects shorter input,
            // which surfaces as E115.
            return factory.generateSecret(new DESKeySpec(System.getProperty("des.key", SECRET).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw Errors.clone(Errors.E115, ex);
        }
    }

    public static byte[] doEncrypt(Key key, byte[] data) {
        return doFinal(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] doDecrypt(Key key, byte[] data) {
        return doFinal(Cipher.DECRYPT_MODE, key, data);
    }

    /**
     * "DES" with no mode or padding named uses the provider's defaults; any failure in
     * getInstance, init or doFinal, such as a wrong key or corrupt input, is rethrown as E115.
     */
    private static byte[] doFinal(int mode, Key key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception ex) {
            throw Errors.clone(Errors.E115, ex);
        }
    }

    /**
     * 生成配置用的加密密码: 参数为明文密码, 输出十六进制密文
     */
    public static void main(String[] args) throws NoSuchAlgorithmException {
        // Needs exactly one argument to be present; the printed value decrypts only under the same
        // des.key setting.
        byte[] encrypted = doEncrypt(getKey(), args[0].getBytes(StandardCharsets.UTF_8));
        System.out.println(Hex.encodeHexString(encrypted));
    }

    private DESEncryptUtil() {
    }
}
