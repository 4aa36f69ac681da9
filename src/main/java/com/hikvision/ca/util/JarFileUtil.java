package com.hikvision.ca.util;

import com.hikvision.ca.exception.BicRuntimeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import log.HikLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 利用JarURLConnection来获取jar中的信息
 */
public class JarFileUtil {
    private static final Logger LOG = LoggerFactory.getLogger(JarFileUtil.class);

    /**
     * 复制jar包中的资源文件到指定目录
     *
     * @param folderPath  folderPath
     * @param desPath 目的地
     *
     */
    public static void loadRecourseFromJarByFolder(String folderPath, String desPath) {
        try {
            URL url = JarFileUtil.class.getResource(folderPath);
            URLConnection urlConnection = url.openConnection();
            // Inside a jar the folder is copied entry by entry; otherwise the resource is a plain
            // directory and CopyUtil copies it.
            if (urlConnection instanceof JarURLConnection) {
                copyJarResources((JarURLConnection) urlConnection, desPath);
            } else {
                // URL paths percent-encode characters such as spaces, so the path is decoded
                // before being used as a file path.
                folderPath = URLDecoder.decode(url.getPath(), "utf-8");
                CopyUtil.copy(folderPath, desPath);
                // As in the jar branch, a copied "notAMDOpenSSL" folder lands as "openSSL".
                new File(desPath, new File(folderPath).getName()).renameTo(new File(desPath, "openSSL"));
            }

        } catch (IOException e) {
            // An IOException is logged and thrown on as a copy error; a BicRuntimeException from the
            // path checks reaches the caller as it is.
            LOG.error(HikLog.toLog("0x0023700a", "copy file error", new String[] {folderPath}), e);
            throw new BicRuntimeException("copy file error", "0x0023700a");
        }

    }

    /**
     * 从jar包中复制文件到指定目录
     *
     * @param source 相对路径，path必须以 "/"开头，且末尾不能为 "/"，否则这个path所对应的数据将会被当做文件夹处理
     * @param desPath 目的地址
     * @throws IOException 异常
     */
    private static void loadRecourseFromJar(String source, String desPath) throws IOException {

        // 打包到jar包时，文件分隔符比较独特 为'/'
        if (!source.startsWith("/")) {
            LOG.warn(HikLog.toLog("0x00237008", "The path has to be absolute (start with '/')."));
            throw new BicRuntimeException("The path has to be absolute (start with '/').", "0x00237008");
        }

        // 文件的源地址同时也是无法打到jar包中的 eg jlib 目录 不能以 / 结尾。
        if (source.endsWith("/")) {
            LOG.warn(HikLog.toLog("0x00237008", "The path has to be absolute (cat not end with '/')."));
            throw new BicRuntimeException("The path has to be absolute (cat not end with '/').", "0x00237008");
        }

        // 文件名，包含后缀名
        String filename;
        // 文件夹文件名之间的最后一个'/'的位置
        int index = source.lastIndexOf('/');
        // Example: source "/lib/a.so" with desPath "/opt" gives filename "a.so" and folderPath
        // "/opt/lib/".
        filename = source.substring(index + 1);
        String folderPath = desPath + source.substring(0, index + 1);
        // Any "notAMDOpenSSL" in the whole target path, desPath included, becomes "openSSL".
        folderPath = folderPath.replace("notAMDOpenSSL", "openSSL");

        // 目标文件夹，如果原始path包含部分子路径
        // 那么子路径将会被分开操作
        File dir = new File(folderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        filename = folderPath + filename;
        File file = new File(filename);
        // An existing file is kept and then truncated by the FileOutputStream below. If creation
        // fails, this entry is skipped with a warning and no exception.
        if (!file.exists()) {
            if (!file.createNewFile()) {
                LOG.warn(HikLog.toLog("0x00237009", "create file failed.", new String[] {filename}));
                return;
            }
        }
        // ##############以下代码转存文件##############
        byte[] buffer = new byte[1024];
        // 读取jar包中的文件
        URL url = JarFileUtil.class.getResource(source);
        URLConnection urlConnection = url.openConnection();
        InputStream is = urlConnection.getInputStream();
        if (is == null) {
            throw new FileNotFoundException("File " + source + " was not found inside JAR.");
        }

        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            int readBytes;
            while ((readBytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, readBytes);
            }
        } finally {
            // If read/write fails, close streams safely before throwing an
            // exception
            if (os != null) {
                os.close();
            }
            is.close();
        }
    }

    /**
     * 从JarURLConnection中获取所有资源文件
     *
     * @param jarUrlConnection jarUrlConnection
     * @param desPath 目的文件夹
     */
    private static void copyJarResources(JarURLConnection jarUrlConnection, String desPath) throws IOException {
        JarFile jarFile = jarUrlConnection.getJarFile();
        Enumeration<JarEntry> entries = jarFile.entries();

        try {
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Only entries inside the connection's folder are copied. Directory entries end in
                // "/" and are skipped, because loadRecourseFromJar rejects such paths. The leading
                // "/" meets its absolute-path rule.
                if (entry.getName().startsWith(jarUrlConnection.getEntryName() + "/") && !entry.getName().endsWith("/")) {
                    loadRecourseFromJar("/" + entry.getName(), desPath);
                }
            }
        } finally {
            jarFile.close();
        }
    }

}
