/*
 * Copies single files or whole directory trees on disk and converts a CertServerDto into a
 * CaServerDto. sourceToDes copies the bytes of one file. copy(String, String) walks a directory
 * recursively, calls sourceToDes for each file and recreates the source's own directory name under
 * the destination. File errors are logged and rethrown as BicRuntimeException with one error code.
 */
package com.hikvision.ca.util;

import com.hikvision.ca.bean.CaServerDto;
import com.hikvision.ca.bean.CertServerDto;
import com.hikvision.ca.exception.BicRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import log.HikLog;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * [文件拷贝]
 * 
 **/
public class CopyUtil {
    
    private static final Logger  logger = LoggerFactory.getLogger(CopyUtil.class);

    /**
     * [从源文件拷贝到目标文件]
     * @param sourcePath
     * @param desPath
     */
    public static void sourceToDes(String sourcePath, String desPath) {
        // A null or empty source is ignored silently.
        if (StringUtils.isEmpty(sourcePath)) {
            return;
        }
        FileInputStream inSource = null;
        FileOutputStream outDes = null;
        // The parent is the text before the last separator, for example /b/conf for /b/conf/x.xml,
        // and it is created when absent. With no separator the cut point is 0 and the parent is
        // empty.
        int point=(desPath.lastIndexOf(File.separator)<0?0:desPath.lastIndexOf(File.separator));
        String desFilePath = desPath.substring(0,point);
        File desFile = new File(desFilePath);
        if(!desFile.exists()){
            desFile.mkdirs();
        }
        try {
            inSource = new FileInputStream(new File(sourcePath));
            // FileOutputStream replaces the content of an existing destination file.
            outDes = new FileOutputStream(new File(desPath));
            byte[] buf = new byte[1024];
            int len = 0;
            while((len = inSource.read(buf)) != -1){
                outDes.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            logger.error(HikLog.toLog("0x00237001","copy file fail.file cannot be found."),e);
            throw new BicRuntimeException("copy file fail.file cannot be found.", "0x00237001");
        } catch (IOException e) {
            logger.error(HikLog.toLog("0x00237001","copy file fail.Get stream failed."),e);
            throw new BicRuntimeException("copy file fail.Get stream failed.", "0x00237001");
        } catch (Exception e){
            logger.error(HikLog.toLog("0x00237001","copy file fail."),e);
            throw new BicRuntimeException("copy file fail.", "0x00237001");
        } finally {
            // Close failures are only logged, so a copy whose final flush or close fails still
            // returns normally.
            try{
                if(inSource != null){
                    inSource.close();
                }
                if(outDes != null){
                    outDes.flush();
                    outDes.close();
                }
            } catch (Exception e) {
                logger.error(HikLog.toLog("0x00237001","copy file fail.Close stream failed."),e);
            }
        }
    }
    
    /**
     * [从源目录拷贝到目标目录]
     * @param src
     * @param des
     */
    public static void copy(String src, String des){
        File srcFile = new File(src);
        // A plain file is copied into des under its own name; listFiles then returns null for it,
        // which ends the method.
        if(srcFile.isFile()){
            sourceToDes(srcFile.getPath(), des + File.separator + srcFile.getName());
        }
        // A directory gets a folder of the same name under des, so copying /a/conf into /b
        // produces /b/conf.
        if(srcFile.isDirectory()){
            File desFile = new File(des + File.separator + srcFile.getName());
            if(!desFile.exists()){
                desFile.mkdirs();
            }
        }
        
        File[] fs = srcFile.listFiles();
        // null also covers a source that does not exist, and nothing is copied in that case.
        if(fs == null){
            return;
        }
        File desFile = new File(des);
        if(!desFile.exists()){
            desFile.mkdirs();
        }
        
        // Files go to des/srcName/fileName, and subdirectories recurse with des/srcName as their
        // destination. For example, /a/conf/sub is handled by copy("/a/conf/sub", "/b/conf") and
        // lands in /b/conf/sub.
        for(File f : fs){
            if(f.isFile()){
                sourceToDes(f.getPath(), des + File.separator + srcFile.getName() + File.separator + f.getName());
            }else if(f.isDirectory()){
                copy(f.getPath(), des + File.separator + srcFile.getName());
            }
        }
    }
    
    /**
     * [将获取的证书信息拷贝到CaServerDto]
     * 
     * @param certServerDto
     * @return
     */
    public static CaServerDto copy(CertServerDto certServerDto){
        // Only these six fields are carried over, and certServerDto must not be null.
        CaServerDto caServerDto = new CaServerDto();
        caServerDto.setAltName(certServerDto.getAltName());
        caServerDto.setComponentId(certServerDto.getComponentId());
        caServerDto.setServiceNodeCode(certServerDto.getServiceNodeCode());
        caServerDto.setServiceType(certServerDto.getServiceType());
        caServerDto.setExpireTime(certServerDto.getExpireTime());
        caServerDto.setIp(certServerDto.getIp());
        return caServerDto;        
    }
}
