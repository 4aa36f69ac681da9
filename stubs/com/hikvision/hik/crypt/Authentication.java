/*
 * Stand-in for the token crypt library that the library is built against, which no registry
 * serves. A token is the time it was made (8 bytes, ms) and an HMAC-SHA256, under the key that
 * Cloader derived, of that time and the data.
 */
package com.hikvision.hik.crypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Authentication {

    public static final String CHECK_OK = "0";

    public static final String CHECK_MISMATCH = "1";

    public static final String CHECK_EXPIRED = "2";

    private static final int TOKEN_LENGTH = 8 + 32;

    public static byte[] identifyApply(String data) throws CryptErrorException {
        return identifyApplyEx(data);
    }

    public static byte[] identifyApplyEx(String data) throws CryptErrorException {
        long time = System.currentTimeMillis();
        return ByteBuffer.allocate(TOKEN_LENGTH).putLong(time).put(mac(time, data)).array();
    }

    /**
     * "0" when the HMAC matches and the token is no older than the given seconds, another code
     * when not.
     */
    public static String identifyCheckEx(byte[] token, String data, int seconds) throws CryptErrorException {
        if (token == null || token.length != TOKEN_LENGTH) {
            throw new CryptErrorException("token cannot be read");
        }
        ByteBuffer buffer = ByteBuffer.wrap(token);
        long time = buffer.getLong();
        byte[] expected = new byte[TOKEN_LENGTH - 8];
        buffer.get(expected);
        if (!MessageDigest.isEqual(expected, mac(time, data))) {
            return CHECK_MISMATCH;
        }
        return Math.abs(System.currentTimeMillis() - time) <= seconds * 1000L ? CHECK_OK : CHECK_EXPIRED;
    }

    private static byte[] mac(long time, String data) throws CryptErrorException {
        SecretKeySpec key = Cloader.key;
        if (key == null) {
            throw new CryptErrorException("not initialised");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            mac.update(ByteBuffer.allocate(8).putLong(time).array());
            return mac.doFinal(data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new CryptErrorException(e.getMessage());
        }
    }
}
