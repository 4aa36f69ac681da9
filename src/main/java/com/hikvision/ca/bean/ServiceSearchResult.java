/*
 * Holds a service lookup answer as two lists, service addresses and service configs; both are null
 * until set and are stored by reference, not copied.
 */
package com.hikvision.ca.bean;

import java.util.List;

/**
 * bic服务查询结果：服务地址和服务配置
 */
public class ServiceSearchResult
{
    private List<Address> address;
    private List<Config> configs;

    public List<Address> getAddress()
    {
        return address;
    }
    public void setAddress(List<Address> address)
    {
        this.address = address;
    }
    public List<Config> getConfigs()
    {
        return configs;
    }
    public void setConfigs(List<Config> configs)
    {
        this.configs = configs;
    }
}
