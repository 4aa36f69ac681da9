/*
 * Shared constants and mutable static settings for the BIC and CA HTTP calls. The listed paths are
 * joined to the bicAddress and caAddress prefixes at each call. CODE, DATA and MSG name the
 * response envelope fields. Timing values govern the BIC reconnect loop.
 */
package com.hikvision.ca.common;

/**
 * Class Name: BicBasicConstant.java 常用常量
 */
public class BicBasicConstant
{
    /**
     * bic服务接口地址
     */
    public static final String serviceUrl = "/svrService/v2/service/";
    
    /**
     * ca文件获取证书和私钥
     */
    public static final String caCertificateUrl = "/caService/v1/certificate";
    
    public static final String userDefinedCertificateUrl = "/caService/v1/certificate/userDefined/component";
    /**
     * bic服务地址
     */
    public static String bicAddress = "";
    
    /**
     * Same as bicAddress, but prefixes the CA certificate endpoints.
     */
    public static String caAddress = "";
    
    /**
     * Success is signalled by the value "0" in this field.
     */
    public static final String CODE = "code";
    
    public static final String DATA = "data";
    
    public static final String MSG = "msg";
    
    public static final String publicKey = "publicKey";
    
    public static final String windows = "windows";
    
    public static final String linux = "linux";
    
    public static final String openSSL = "openSSL";
    
    public static final String bin = "bin";
    
    public static final String win = "win";
    
    public static final String JKS = "jks";
    
    public static final String PEM = "pem";
    
    /**
     * 60 * 1000 * 5 = 300000 ms. It is non-final, and BicService compares elapsed retry time
     * against it.
     */
    public static int connectTime = 60 * 1000 * 5;//等待毫秒数 300秒
    
    public static final String userDefined = "userIssue_";
    
    /**
     * Pause between BIC reconnect attempts; with the 300000 ms window this gives roughly 150
     * attempts.
     */
    public static final int sleepTime = 2000;//休眠时间 默认2000ms
    
}
