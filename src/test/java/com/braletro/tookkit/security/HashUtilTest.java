package com.braletro.tookkit.security;

import static org.junit.Assert.assertEquals;

import com.braletro.tookkit.crypto.HashUtils;

import org.junit.Test;

public class HashUtilTest {

    /** Login and password reset send MD5 hex digests; the server derives the same value. */
    @Test
    public void hashIsLowerCaseMd5HexAndBothNamesAgree() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtil.hash(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.hash("abc"));
        String login = HashUtil.hash(HashUtil.hash("secret1") + "examplecorp");
        assertEquals(HashUtils.hash(HashUtils.hash("secret1") + "examplecorp"), login);
        assertEquals(32, login.length());
    }
}
