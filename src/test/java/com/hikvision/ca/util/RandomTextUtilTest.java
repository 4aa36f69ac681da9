/*
 * Calls getRandomText(12) 200 times, and each result must be twelve ASCII letters or digits that
 * start with a letter.
 */
package com.hikvision.ca.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RandomTextUtilTest {

    @Test
    void jksPasswordHasLengthLetterFirstAndOnlyLettersAndDigits() {
        for (int i = 0; i < 200; i++) {
            String text = RandomTextUtil.getRandomText(12);
            assertTrue(text.matches("[A-Za-z][A-Za-z0-9]{11}"), text);
        }
    }
}
