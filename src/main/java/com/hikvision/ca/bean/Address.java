/*
 * Holds one service address from a service lookup answer as three strings (protocol, IP and port),
 * each null until set; ServiceSearchResult collects these in its address list.
 */
package com.hikvision.ca.bean;

/**
 * bic服务查询返回的服务地址
 */
public class Address
{
    private String netprotocol;
    private String ip;
    private String port;

    public String getNetprotocol()
    {
        return netprotocol;
    }
    public void setNetprotocol(String netprotocol)
    {
        this.netprotocol = netprotocol;
    }
    public String getIp()
    {
        return ip;
    }
    public void setIp(String ip)
    {
        this.ip = ip;
    }
    public String getPort()
    {
        return port;
    }
    public void setPort(String port)
    {
        this.port = port;
    }
}
