/*
 * Pairs a certificate text with an encrypted private-key text; both are unchecked strings that
 * stay null until set.
 */
package com.hikvision.ca.bean;

/**
 * 用户自定义证书：crt为证书内容，key为用组件证书公钥加密的私钥
 */
public class UserDefinedCertDto
{
    private String crt;
    private String key;

    public String getCrt()
    {
        return crt;
    }
    public void setCrt(String crt)
    {
        this.crt = crt;
    }
    public String getKey()
    {
        return key;
    }
    public void setKey(String key)
    {
        this.key = key;
    }
}
