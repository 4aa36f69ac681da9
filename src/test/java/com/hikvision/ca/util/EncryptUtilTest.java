/*
 * Round-trips a mixed-language password through EncryptUtil, expecting ciphertext that differs
 * from the input; null encrypts to null, and a single space decrypts to itself.
 */
package com.hikvision.ca.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EncryptUtilTest {

    @Test
    void valueComesBackAndBlankStaysAsItIs() {
        String sealed = EncryptUtil.encrypt("jks password 口令");
        assertNotEquals("jks password 口令", sealed);
        assertEquals("jks password 口令", EncryptUtil.decrypt(sealed));

        assertNull(EncryptUtil.encrypt(null));
        assertEquals(" ", EncryptUtil.decrypt(" "));
    }
}
