// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.Encryptor): AES with a key made from the
// given text.
package com.youdao.sdk.other;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    public static byte[] encrypt(String key, String data) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return cipher.doFinal(data.getBytes("UTF-8"));
    }
}
