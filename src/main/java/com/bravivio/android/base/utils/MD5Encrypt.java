/*
 * Hashes UTF-8 text with MD5 and returns 32 lowercase hex characters.
 */
package com.bravivio.android.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Encrypt {

    /**
     * 32 位小写 MD5
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, and %02x keeps a
                // leading zero, so each of the 16 bytes gives exactly two characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
