/*
 * Serializable result of a certificate request: where the certificate was written, the key data,
 * and whether the certificate changed.
 */
package com.hikvision.ca.bean;

import java.io.Serializable;

public class CertInfo implements Serializable {

    private static final long serialVersionUID = 9197959418073908264L;
    private String certPath;
    private String keyInfo;
    /**
     * A Boolean wrapper, so it stays null until a setter runs.
     */
    private Boolean certChange;//证书是否变更

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public String getKeyInfo() {
        return keyInfo;
    }


    public void setKeyInfo(String keyInfo) {
        this.keyInfo = keyInfo;
    }


    @Override
    public String toString() {
        // certChange is left out of this text.
        return "CertInfo [certPath=" + certPath + ", keyInfo=" + keyInfo + "]";
    }

    public Boolean getCertChange() {
        return certChange;
    }

    public void setCertChange(Boolean certChange) {
        this.certChange = certChange;
    }


}
