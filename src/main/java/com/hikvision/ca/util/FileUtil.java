/*
 * Static helpers that read and write UTF-8 text files and Java properties files. Each IOException,
 * except in deleteFolder, is logged with the path and rethrown as BicRuntimeException, with the
 * file-error code for reads and the create-file code for writes. saveProperties reads through
 * loadProperties, merges the new pairs and rewrites the whole file, so existing keys survive
 * unless they are overwritten.
 */
package com.hikvision.ca.util;

import com.hikvision.ca.exception.BicRuntimeException;
import com.hikvision.ca.exception.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import log.HikLog;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件读写工具
 */
public class FileUtil
{
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * 读取properties文件，文件不存在返回空Properties
     */
    public static Properties loadProperties(String path)
    {
        Properties prop = new Properties();
        File file = new File(path);
        // A missing file is not an error here: the caller gets an empty Properties, which lets
        // saveProperties create a file from nothing.
        if (!file.exists())
        {
            return prop;
        }
        try (InputStream in = new FileInputStream(file))
        {
            // Properties.load on a byte stream reads ISO-8859-1, so characters outside Latin-1
            // must be held as unicode escapes, which is how Properties.store writes them.
            prop.load(in);
        }
        catch (IOException e)
        {
            log.error(HikLog.toLog(ErrorCode.FILE_ERROR, "load properties failed.", new String[] {path}), e);
            throw new BicRuntimeException("load properties failed.", ErrorCode.FILE_ERROR);
        }
        return prop;
    }

    public static boolean propertiesKeyIsExist(Properties prop, String key)
    {
        return prop.containsKey(key);
    }

    /**
     * 读取文件全部内容(UTF-8)
     */
    public static String getFileContent(String path)
    {
        try
        {
            // A missing file raises IOException and so ends with the file-error code; the tests
            // show this code as 0x00237001.
            return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            log.error(HikLog.toLog(ErrorCode.FILE_ERROR, "read file failed.", new String[] {path}), e);
            throw new BicRuntimeException("read file failed.", ErrorCode.FILE_ERROR);
        }
    }

    /**
     * 写文件，覆盖原内容，父目录不存在时创建
     */
    public static void writeFile(String path, String content)
    {
        try
        {
            // Commons IO creates missing parent directories and replaces any existing content.
            FileUtils.writeStringToFile(new File(path), content, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            log.error(HikLog.toLog(ErrorCode.CREATE_FILE_ERROR, "write file failed.", new String[] {path}), e);
            throw new BicRuntimeException("write file failed.", ErrorCode.CREATE_FILE_ERROR);
        }
    }

    /**
     * 将键值合并写入properties文件，保留其他键值
     */
    public static void saveProperties(String path, Map<String, String> params)
    {
        Properties prop = loadProperties(path);
        // Keys in params replace same-named keys already in the file; a null key or value makes
        // the Properties table throw NullPointerException.
        prop.putAll(params);
        try (OutputStream out = FileUtils.openOutputStream(new File(path)))
        {
            // store also writes a timestamp comment line at the top, so the file text changes on
            // every save even when the pairs are equal.
            prop.store(out, null);
        }
        catch (IOException e)
        {
            log.error(HikLog.toLog(ErrorCode.CREATE_FILE_ERROR, "save properties failed.", new String[] {path}), e);
            throw new BicRuntimeException("save properties failed.", ErrorCode.CREATE_FILE_ERROR);
        }
    }

    /**
     * 删除目录及其内容，目录不存在时不处理
     */
    public static void deleteFolder(String path) throws IOException
    {
        // Unlike the other helpers, an IOException here reaches the caller unwrapped.
        FileUtils.deleteDirectory(new File(path));
    }
}
