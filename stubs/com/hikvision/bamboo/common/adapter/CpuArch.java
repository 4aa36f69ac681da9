/*
 * Stand-in for the CPU architecture adapter that the library is built against, which no registry
 * serves. Only the constant that CertificateService reads.
 */
package com.hikvision.bamboo.common.adapter;

public enum CpuArch {
    AMD64("amd64");

    private final String type;

    CpuArch(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }
}
