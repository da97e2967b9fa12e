/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lower-case hex digits.
 * The security wrapper calls the same code.
 */
package com.braletro.tookkit.crypto;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lower-case hex digits of the UTF-8 bytes. Passwords are sent as
 * hash(hash(pass) + suffix), so the server must derive the same value.
 */
public class HashUtils {

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte gives two hex digits, high nibble first. The 0xf masks drop the sign
                // extension of negative bytes, so 0xAB yields 'a' then 'b'.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
