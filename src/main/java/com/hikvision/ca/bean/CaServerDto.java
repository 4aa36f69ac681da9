/*
 * Request body for the CA certificate call: the shared CertServer fields plus a CSR, with JSON
 * field order fixed by the annotation.
 */
package com.hikvision.ca.bean;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({"altName","componentId", "csr","expireTime","ip","serviceNodeCode","serviceType" })
public class CaServerDto extends CertServer
{
    private String csr;
    
    public String getCsr()
    {
        return csr;
    }

    public void setCsr(String csr)
    {
        this.csr = csr;
    }

    @Override
    public String toString()
    {
        // altName and ip are serialized but left out of this text.
        return "CaServerDto [csr=" + csr + ",componentId=" + this.getComponentId() + ", serviceType=" + this.getServiceType() + ", serviceNodeCode=" + this.getServiceNodeCode() + ", expireTime="
                + this.getExpireTime() + "]";
    }
}
