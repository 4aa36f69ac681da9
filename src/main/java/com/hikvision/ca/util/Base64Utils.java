/*
 * Adds a helper that Base64-encodes bytes, optionally split into chunked lines, and returns the
 * result as a UTF-8 string.
 */
package com.hikvision.ca.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * [Base64工具类]
 **/
public class Base64Utils extends Base64{
    public static String encodeBase64String(byte[] binaryData, boolean chunked) {
        return StringUtils.newStringUtf8(encodeBase64(binaryData, chunked));
    }
}
