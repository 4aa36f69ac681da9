/*
 * Builds random strings from two shared lists that the static block fills once: digits, and upper-
 * plus lower-case ASCII letters. Mixed text always starts with a letter and then draws from all 62
 * characters, and a lower-cased variant and an upper-case UUID are also offered.
 */
package com.hikvision.ca.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * 随机文本工具类
 *
 */
public class RandomTextUtil {
    private static List<String> number = new ArrayList<String>();
    private static List<String> caseList;

    static {
        // Char codes 48–57 are '0'–'9', 65–90 are 'A'–'Z' and 97–122 are 'a'–'z', so number holds
        // 10 entries and caseList holds 52.
        for (int i = 48; i <= 57; i++) {
            number.add(String.valueOf((char)i));
        }
        caseList = new ArrayList<String>();
        for (int i = 65; i <= 90; i++) {
            caseList.add(String.valueOf((char)i));
        }

        for (int i = 97; i <= 122; i++) {
            caseList.add(String.valueOf((char)i));
        }
    }

    /**
     * A length of zero or less skips the loop and returns "".
     */
    public static String getNumber(int length) {
        Random random = new Random();
        StringBuilder sbText = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sbText.append(number.get(random.nextInt(number.size())));
        }
        return sbText.toString();
    }

    public static String getRandomText(int length) {
        // A negative length passes this check, skips the loop and still returns the single leading
        // letter.
        if (length == 0) {
            return "";
        }
        String text = getFirstCase();
        StringBuilder sbText = new StringBuilder(text);
        Random random = new Random();
        for (int i = 1; i < length; i++) {
            // The index runs 0–61. getCase maps 0–9 to digits and 10–61 to letters, so 12 gives
            // caseList[2], which is "C".
            sbText.append(getCase(random.nextInt(caseList.size() + number.size())));
        }
        return sbText.toString();
    }

    private static String getFirstCase() {
        Random random = new Random();
        return caseList.get(random.nextInt(caseList.size()));
    }

    private static String getCase(int indexInList) {
        if (indexInList < 10) {
            return number.get(indexInList);
        } else {
            return caseList.get(indexInList - 10);
        }
    }

    /**
     * Lower-casing keeps the leading character a letter, so "Ab3X" becomes "ab3x".
     */
    public static String getPgUser(int length) {
        String text = getRandomText(length);
        return text.toLowerCase();
    }

    public static synchronized  String getUUID(){
        return UUID.randomUUID().toString().toUpperCase();
    }

    public static void main(String[] args) {
        getPgUser(8);
        getRandomText(8);
        System.out.println(getUUID());
    }
}
