/*
 * Serializable input for a certificate request. It holds the shared CertServer identity fields,
 * the path to a configuration file, the output format and the BIC connect window.
 */
package com.hikvision.ca.bean;

import com.hikvision.ca.common.BicBasicConstant;

import java.io.Serializable;

public class CertServerDto extends CertServer implements Serializable {

    private static final long serialVersionUID = -312601139132292351L;
    /**
     * In BicCaService.main this is the path to a config.properties file.
     */
    private String path;
    /**
     * Defaults to pem, so callers that never set a format get PEM output.
     */
    private String certType = BicBasicConstant.PEM;
    /**
     * Seconds, default 300. Before a BIC lookup CertificateService stores it, in ms, in the static
     * BicBasicConstant.connectTime, which bounds BicService's reconnect window.
     */
    private Integer connectTime = 300;

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public String getCertType() {
        return certType;
    }
    public void setCertType(String certType) {
        this.certType = certType;
    }
    public Integer getConnectTime() {
        return connectTime;
    }
    public void setConnectTime(Integer connectTime) {
        this.connectTime = connectTime;
    }
    /**
     * connectTime, ip and altName are left out of this text.
     */
    @Override
    public String toString()
    {
        return "CertServerDto [path=" + path + ", certType=" + certType + ",componentId=" + this.getComponentId() + ", serviceType=" + this.getServiceType() + ", serviceNodeCode=" + this.getServiceNodeCode() + ", expireTime="
                + this.getExpireTime() + "]";
    }
}
