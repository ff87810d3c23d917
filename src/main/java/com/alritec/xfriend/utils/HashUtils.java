/*
 * Hashes bytes to a hex string.
 */
package com.alritec.xfriend.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * MD5 of the bytes as 32 lower-case hex digits.
     */
    public static String getMD5(byte[] data) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // For a Byte argument, %x prints the unsigned value, so -1 gives "ff" and not a
                // sign-extended run.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this wrap is not expected to run.
            throw new RuntimeException(e);
        }
    }
}
