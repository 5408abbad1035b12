// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.FileNameUtils): a file name made from a
// download key (its MD5).
package com.youdao.sdk.other;

import java.security.MessageDigest;

public class FileNameUtils {
    public static String toFileName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(key.hashCode());
        }
    }
}
