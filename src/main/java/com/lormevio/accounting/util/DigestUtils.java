package com.lormevio.accounting.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    /** Lower-case hex digest of the file's bytes with the given algorithm (MD5, SHA-256, ...). */
    public static String hashFile(File file, String algorithm) {
        InputStream in = null;
        try {
            // An unknown algorithm, or a missing or unreadable file, ends in the catch and returns
            // null.
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a" and each byte gives two
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            new Logger2().error("hash file failed->" + file, e);
            return null;
        } finally {
            // Runs on both success and failure, so the stream is closed before returning.
            AppUtils.closeQuietly(in);
        }
    }
}
