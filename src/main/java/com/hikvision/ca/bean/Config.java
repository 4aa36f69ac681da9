/*
 * A key/value entry with an encrypt flag, read from the configs of a BIC service search result.
 */
package com.hikvision.ca.bean;

public class Config
{
    private String key;
    private String value;
    private Integer encrypt;
    
    public Config(){}
    
    public Config(String key, String value, Integer encrypt)
    {
        super();
        this.key = key;
        this.value = value;
        this.encrypt = encrypt;
    }
    
    public String getKey()
    {
        return key;
    }
    public String getValue()
    {
        return value;
    }
    public Integer getEncrypt()
    {
        return encrypt;
    }
    public void setKey(String key)
    {
        this.key = key;
    }
    public void setValue(String value)
    {
        this.value = value;
    }
    public void setEncrypt(Integer encrypt)
    {
        this.encrypt = encrypt;
    }
    
}
