/*
 * Delegates to the shared MD5 helper, so both names give identical hex strings.
 */
package com.braletro.tookkit.security;

import com.braletro.tookkit.crypto.HashUtils;

/**
 * The same hash as {@link HashUtils}, under the name the login code uses.
 */
public class HashUtil {

    public static String hash(String text) {
        return HashUtils.hash(text);
    }
}
