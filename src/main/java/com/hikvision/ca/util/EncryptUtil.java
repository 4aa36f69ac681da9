/*
 * Encrypts and decrypts configuration strings by handing each one to a new ConfigDataCryptImpl,
 * with no state shared between calls. Null, empty or whitespace-only input is logged at debug
 * level and returned unchanged, so a decrypt result can be null or blank.
 */
package com.hikvision.ca.util;

import com.hikvision.crypt.security.service.IConfigDataCrypt;
import com.hikvision.crypt.security.service.impl.ConfigDataCryptImpl;

import log.HikLog;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密解密工具
 */
public class EncryptUtil {
    private static final Logger LOG = LoggerFactory.getLogger(EncryptUtil.class);

    /**
     * 解密
     *
     * @param encryptStr encryptStr
     * @return 解密后的数据，空白输入原样返回
     */
    public static String decrypt(String encryptStr) {
        // isBlank is true for null, "" and whitespace-only text, so "  " comes back as "  ".
        if (StringUtils.isBlank(encryptStr)) {
            LOG.debug(HikLog.toLog("Can not decrypt empty string."));
            return encryptStr;
        }
        IConfigDataCrypt configDataCrypt = new ConfigDataCryptImpl();
        String deData = configDataCrypt.decrypt(encryptStr);
        LOG.info(HikLog.toLog("Data decrypt complate."));
        return deData;
    }

    /**
     * 加密
     *
     * @param str str
     * @return 加密后的数据，空白输入原样返回
     */
    public static String encrypt(String str) {
        if (StringUtils.isBlank(str)) {
            LOG.debug(HikLog.toLog("Can not encrypt empty string."));
            return str;
        }
        // Same blank rule as decrypt. The crypt object is created fresh here too.
        IConfigDataCrypt configDataCrypt = new ConfigDataCryptImpl();
        String enData = configDataCrypt.encrypt(str);
        LOG.info(HikLog.toLog("Data encrypt complate."));
        return enData;
    }

}
