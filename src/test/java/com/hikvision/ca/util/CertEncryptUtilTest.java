/*
 * Checks CertEncryptUtil against keys made by the openssl command. Text encrypted with a
 * certificate's public key must decrypt with the private key in either PKCS#8 or PKCS#1 form, and
 * a missing key file must give the decrypt code and message.
 */
package com.hikvision.ca.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hikvision.ca.exception.BicRuntimeException;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CertEncryptUtilTest {

    @TempDir
    Path dir;

    /**
     * Public so that other tests can create certificates with it; it fails the test when openssl
     * exits nonzero, using the command line as the message.
     */
    public static void openssl(File dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "openssl.log")).start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }

    @Test
    void textLongerThanOneBlockComesBackWithEitherKeyForm() throws Exception {
        File folder = dir.toFile();
        openssl(folder, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "pkcs8.key",
                "-out", "cert.crt", "-days", "1", "-subj", "/CN=test");
        // -traditional rewrites the same key in PKCS#1 form.
        openssl(folder, "rsa", "-in", "pkcs8.key", "-traditional", "-out", "pkcs1.key");
        StringBuilder text = new StringBuilder();
        // This builds about 770 UTF-8 bytes (12 or 13 per round), well over the 256-byte block of
        // a 2048-bit key, so the text cannot fit one RSA block.
        for (int i = 0; i < 60; i++) {
            text.append("私钥-key-").append(i);
        }
        String plain = text.toString();

        String sealed = CertEncryptUtil.encrypt(dir.resolve("cert.crt").toString(), plain);

        assertEquals(plain, CertEncryptUtil.decrypt(dir.resolve("pkcs8.key").toString(), sealed));
        assertEquals(plain, CertEncryptUtil.decrypt(dir.resolve("pkcs1.key").toString(), sealed));
    }

    @Test
    void missingKeyFileGivesDecryptCode() {
        BicRuntimeException e = assertThrows(BicRuntimeException.class,
                () -> CertEncryptUtil.decrypt(dir.resolve("none.key").toString(), "AAAA"));
        assertEquals("0x00237012", e.getCode());
        assertEquals("read private key fail,the reason is the file not exist", e.getMessage());
    }
}
