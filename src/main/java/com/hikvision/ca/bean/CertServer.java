/*
 * Serializable bean carrying the certificate-request parameters that two request types share:
 * alternative names, component ID, service type, service node code, validity and IP. Its accessors
 * are plain and do no checks, so null or blank values are stored exactly as given.
 */
package com.hikvision.ca.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 证书申请的公共参数，CertServerDto和CaServerDto共用
 */
public class CertServer implements Serializable
{
    /**
     * Fixed serial version; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 4253368123508946262L;
    private List<String> altName;
    private String componentId;
    private String serviceType;
    private String serviceNodeCode;
    /**
     * Validity in days; null leaves it to the CA.
     */
    private Integer expireTime;
    private String ip;

    public List<String> getAltName()
    {
        return altName;
    }
    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through this bean.
     */
    public void setAltName(List<String> altName)
    {
        this.altName = altName;
    }
    public String getComponentId()
    {
        return componentId;
    }
    public void setComponentId(String componentId)
    {
        this.componentId = componentId;
    }
    public String getServiceType()
    {
        return serviceType;
    }
    public void setServiceType(String serviceType)
    {
        this.serviceType = serviceType;
    }
    public String getServiceNodeCode()
    {
        return serviceNodeCode;
    }
    public void setServiceNodeCode(String serviceNodeCode)
    {
        this.serviceNodeCode = serviceNodeCode;
    }
    public Integer getExpireTime()
    {
        return expireTime;
    }
    public void setExpireTime(Integer expireTime)
    {
        this.expireTime = expireTime;
    }
    public String getIp()
    {
        return ip;
    }
    public void setIp(String ip)
    {
        this.ip = ip;
    }
}
