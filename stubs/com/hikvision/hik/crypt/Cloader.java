/*
 * Stand-in for the token crypt library that the library is built against, which no registry
 * serves. It derives the key that Authentication's tokens are made and checked with.
 */
package com.hikvision.hik.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Cloader {

    static volatile SecretKeySpec key;

    /**
     * Derives the shared key with the named PBKDF2 algorithm; keyLength is in bytes.
     */
    public static void loaderInitlize(String password, String salt, int iterations, int keyLength, String algorithm)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations, keyLength * 8);
        byte[] derived = SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
        key = new SecretKeySpec(derived, "HmacSHA256");
    }
}
