/*
 * Exercises FileUtil on real files in a temporary directory: properties saved in two calls merge,
 * text is read back byte for byte, and a missing file gives an error code.
 */
package com.hikvision.ca.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hikvision.ca.exception.BicRuntimeException;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @TempDir
    Path dir;

    @Test
    void savedPropertiesMergeAndFilesReadBackExactly() {
        String props = dir.resolve("store/certificate.properties").toString();
        // The store directory does not exist yet; the first save creates it, and the second keeps
        // the first key.
        FileUtil.saveProperties(props, Collections.singletonMap("comp.web.ip", "127.0.0.1"));
        FileUtil.saveProperties(props, Collections.singletonMap("comp.web.jks.password", "secret"));
        Properties saved = FileUtil.loadProperties(props);
        assertEquals("127.0.0.1", saved.getProperty("comp.web.ip"));
        assertEquals("secret", saved.getProperty("comp.web.jks.password"));

        String crt = dir.resolve("a/b/server.crt").toString();
        // CRLF and Chinese text come back unchanged, so there is no line-ending conversion or
        // charset loss.
        FileUtil.writeFile(crt, "-----BEGIN-----\r\n证书\n");
        assertEquals("-----BEGIN-----\r\n证书\n", FileUtil.getFileContent(crt));
        assertEquals("0x00237001", assertThrows(BicRuntimeException.class,
                () -> FileUtil.getFileContent(dir.resolve("none.crt").toString())).getCode());
    }
}
