/*
 * Names the component, service node code and service type of a user-defined certificate request;
 * the three strings are stored exactly as given, with no trimming or validation, so null and blank
 * values pass straight through.
 */
package com.hikvision.ca.bean;

/**
 * 获取用户自定义证书的请求参数
 */
public class UserDefinedReq
{
    private String componentId;
    private String serviceNodeCode;
    private String serviceType;

    public String getComponentId()
    {
        return componentId;
    }
    public void setComponentId(String componentId)
    {
        this.componentId = componentId;
    }
    public String getServiceNodeCode()
    {
        return serviceNodeCode;
    }
    public void setServiceNodeCode(String serviceNodeCode)
    {
        this.serviceNodeCode = serviceNodeCode;
    }
    public String getServiceType()
    {
        return serviceType;
    }
    public void setServiceType(String serviceType)
    {
        this.serviceType = serviceType;
    }
}
