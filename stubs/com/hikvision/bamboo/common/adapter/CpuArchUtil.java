/*
 * Stand-in for the CPU architecture adapter that the library is built against, which no registry
 * serves. It reports the JVM's os.arch, with x86_64 named amd64 as Linux JVMs name it.
 */
package com.hikvision.bamboo.common.adapter;

public class CpuArchUtil {

    public String getCpuArch() {
        String arch = System.getProperty("os.arch");
        return "x86_64".equalsIgnoreCase(arch) ? CpuArch.AMD64.type() : arch;
    }
}
