/*
 * Checks that copying either script folder, "/notAMDOpenSSL" or "/openSSL", with
 * JarFileUtil.loadRecourseFromJarByFolder leaves an openSSL folder holding both the Linux and the
 * Windows scripts in the given target folder.
 */
package com.hikvision.ca.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarFileUtilTest {

    @TempDir
    Path dir;

    @Test
    void eitherScriptFolderLandsAsOpenSSL() {
        JarFileUtil.loadRecourseFromJarByFolder("/notAMDOpenSSL", dir.resolve("arm").toString());
        JarFileUtil.loadRecourseFromJarByFolder("/openSSL", dir.resolve("amd").toString());

        // Each target gets its own folder, so one copy can't pass on the other's files, and the
        // folder name is the failure message.
        for (String store : new String[] {"arm", "amd"}) {
            assertTrue(Files.isRegularFile(dir.resolve(store + "/openSSL/linux/bin/createSSLKey.sh")), store);
            assertTrue(Files.isRegularFile(dir.resolve(store + "/openSSL/windows/bin/createJKS.bat")), store);
        }
    }
}
