/*
 * Runs whole certificate requests through BicCaService.getCertificate against a BicCaStandInServer
 * that answers as both CA and BIC service, then checks the produced files with the JDK's X.509 and
 * keystore classes. Each request is built by request, which writes the given config text.
 * Signatures are verified against the CA certificate the server keeps at ca/ca.crt.
 * BicBasicConstant holds the found CA and BIC addresses in static fields, so reset clears them
 * before each test and again wherever a test needs a second discovery.
 */
package com.hikvision.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hikvision.ca.bean.CertInfo;
import com.hikvision.ca.bean.CertServerDto;
import com.hikvision.ca.common.BicBasicConstant;
import com.hikvision.ca.exception.BicRuntimeException;
import com.hikvision.ca.service.BicService;
import com.hikvision.ca.util.CertEncryptUtilTest;
import com.hikvision.ca.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BicCaStandInServer;

class CertificateJobsTest {

    @TempDir
    Path dir;

    /**
     * Null when a test starts no server, which stop checks for.
     */
    private BicCaStandInServer standIn;

    @BeforeEach
    void reset() {
        // Empty addresses make the next getCertificate find the CA again instead of reusing one
        // left by an earlier test.
        BicBasicConstant.caAddress = "";
        BicBasicConstant.bicAddress = "";
        BicBasicConstant.connectTime = 300000;
    }

    @AfterEach
    void stop() {
        if (standIn != null) {
            standIn.stop();
        }
    }

    private String startStandIn(String protocol) throws Exception {
        // Port 0 lets the system choose a free port, which port() reports; the server keeps its CA
        // files under the ca directory.
        standIn = new BicCaStandInServer(0, dir.resolve("ca").toFile(), protocol);
        return String.valueOf(standIn.port());
    }

    private CertServerDto request(String config, String ip, String certType) throws Exception {
        // The config file sits in app/conf, and each call within one test rewrites the same file.
        Path path = Files.createDirectories(dir.resolve("app/conf")).resolve("config.properties");
        Files.write(path, config.getBytes(StandardCharsets.UTF_8));
        CertServerDto dto = new CertServerDto();
        dto.setPath(path.toString());
        dto.setComponentId("comp");
        dto.setServiceNodeCode("node");
        dto.setServiceType("web");
        dto.setIp(ip);
        dto.setCertType(certType);
        // With this value, the failing-BIC test expects the call to last at least 3000 ms.
        dto.setConnectTime(3);
        return dto;
    }

    private String caConfig() throws Exception {
        // Names the CA directly through the @bic.centerCas keys, so no BIC lookup is needed.
        return "@opsmgr.notify.ip=127.0.0.1\n@bic.centerCas.protocol=http\n@bic.centerCas.ip=127.0.0.1\n"
                + "@bic.centerCas.port=" + startStandIn("http") + "\n";
    }

    private static X509Certificate certificate(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static BigInteger modulusOf(String pem) throws Exception {
        // Strips the PEM armor lines and all whitespace, leaving the Base64 body that must be a
        // PKCS#8 key for generatePrivate to accept it.
        String body = pem.replaceAll("-----[A-Z ]+-----|\\s", "");
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body));
        return ((RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec)).getModulus();
    }

    private static KeyStore openKeyStore(CertInfo info) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(info.getCertPath())) {
            // The returned key info serves as both the store password and the key password, and
            // loading fails if it is wrong.
            store.load(in, info.getKeyInfo().toCharArray());
        }
        // Takes the first alias, so the store is expected to hold one entry.
        String alias = store.aliases().nextElement();
        assertNotNull(store.getKey(alias, info.getKeyInfo().toCharArray()));
        return store;
    }

    private void verifyIssued(CertInfo info) throws Exception {
        X509Certificate crt = certificate(info.getCertPath());
        // The signature check proves the server's CA issued the certificate, and equal moduli
        // prove the returned PEM key belongs to it.
        crt.verify(certificate(dir.resolve("ca/ca.crt").toString()).getPublicKey());
        assertEquals(((RSAPublicKey) crt.getPublicKey()).getModulus(), modulusOf(info.getKeyInfo()));
    }

    @Test
    void pemFromCaInConfigIsSignedAndKeptUntilTheIpChanges() throws Exception {
        String config = caConfig();
        // The first request issues a certificate, so certChange is true and the file is named
        // after component and service type, as comp_web_server.crt.
        CertInfo first = BicCaService.getCertificate(request(config, "127.0.0.1", "pem"));
        assertTrue(first.getCertPath().endsWith("comp_web_server.crt"));
        assertTrue(first.getCertChange());
        verifyIssued(first);
        String firstCrt = FileUtil.getFileContent(first.getCertPath());

        // Same IP again: the kept certificate is reused, so certChange is false and the key is
        // unchanged.
        CertInfo again = BicCaService.getCertificate(request(config, "127.0.0.1", "pem"));
        assertFalse(again.getCertChange());
        assertEquals(first.getKeyInfo(), again.getKeyInfo());

        // A new IP forces a new certificate over the same key, and its subject alternative names
        // now include 127.0.0.2.
        CertInfo moved = BicCaService.getCertificate(request(config, "127.0.0.2", "pem"));
        assertTrue(moved.getCertChange());
        assertEquals(first.getKeyInfo(), moved.getKeyInfo());
        assertNotEquals(firstCrt, FileUtil.getFileContent(moved.getCertPath()));
        assertTrue(certificate(moved.getCertPath()).getSubjectAlternativeNames().toString().contains("127.0.0.2"));
    }

    @Test
    void jksOpensWithItsPasswordAndARebuildKeepsIt() throws Exception {
        String config = caConfig();
        CertInfo jks = BicCaService.getCertificate(request(config, "127.0.0.1", "jks"));
        assertTrue(jks.getCertPath().endsWith("comp_web_server.jks"));
        openKeyStore(jks);

        // The rebuild after an IP change keeps the password, so the new store opens with it.
        CertInfo rebuilt = BicCaService.getCertificate(request(config, "127.0.0.3", "jks"));
        assertTrue(rebuilt.getCertChange());
        assertEquals(jks.getKeyInfo(), rebuilt.getKeyInfo());
        openKeyStore(rebuilt);
    }

    @Test
    void userIssuedCertificateTakesPrecedence() throws Exception {
        String config = caConfig();
        BicCaService.getCertificate(request(config, "127.0.0.1", "pem"));
        // Puts an openssl-made certificate and key, named comp_web after component and service
        // type, into the server's userDefined folder.
        File userDefined = dir.resolve("ca/userDefined").toFile();
        userDefined.mkdirs();
        CertEncryptUtilTest.openssl(userDefined, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout",
                "comp_web.key", "-out", "comp_web.crt", "-days", "1", "-subj", "/CN=user");
        String userCrt = FileUtil.getFileContent(new File(userDefined, "comp_web.crt").getPath());
        String userKey = FileUtil.getFileContent(new File(userDefined, "comp_web.key").getPath());

        // Although a CA certificate already exists, this request returns the user files: the path
        // is prefixed userIssue_, and the certificate and key texts come back unchanged.
        CertInfo pem = BicCaService.getCertificate(request(config, "127.0.0.1", "pem"));
        assertTrue(pem.getCertPath().endsWith("userIssue_comp_web_server.crt"));
        assertEquals(userCrt, FileUtil.getFileContent(pem.getCertPath()));
        assertEquals(userKey, pem.getKeyInfo());

        CertInfo jks = BicCaService.getCertificate(request(config, "127.0.0.1", "jks"));
        assertTrue(jks.getCertPath().endsWith("userIssue_comp_web_server.jks"));
        KeyStore store = openKeyStore(jks);
        // The JKS variant wraps that same user certificate.
        assertEquals(certificate(pem.getCertPath()), store.getCertificate(store.aliases().nextElement()));
    }

    @Test
    void caFoundThroughBicOverHttpAndHttps() throws Exception {
        String port = startStandIn("http");
        // Here the BIC is found through machine.ip, which holds two comma-separated addresses, and
        // opsmgr.proxy.port; afterwards the CA address sits in BicBasicConstant.
        CertInfo http = BicCaService.getCertificate(request("machine.ip=127.0.0.1, 127.0.0.9\nopsmgr.proxy.port=" + port, "127.0.0.1", "pem"));
        verifyIssued(http);
        assertTrue(BicBasicConstant.caAddress.startsWith("http://127.0.0.1:" + port + "/center_ca"));
        // Stops the HTTP server and clears the addresses so the HTTPS case must discover again.
        stop();
        reset();

        port = startStandIn("https");
        // The @bic.serviceDirectory keys give the BIC directory's protocol, host, port and
        // context.
        String config = "@bic.serviceDirectory.protocol=https\n@bic.serviceDirectory.ip=127.0.0.1\n"
                + "@bic.serviceDirectory.port=" + port + "\n@bic.serviceDirectory.context=/bic\n";
        CertInfo https = BicCaService.getCertificate(request(config, "127.0.0.1", "pem"));
        verifyIssued(https);
        assertEquals("https://127.0.0.1:" + port + "/center_ca", BicBasicConstant.caAddress);
    }

    @Test
    void bicFailuresGiveTheirCodes() throws Exception {
        int closedPort;
        // Binding and closing a socket yields a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        long start = System.currentTimeMillis();
        BicRuntimeException down = assertThrows(BicRuntimeException.class, () -> BicCaService.getCertificate(
                request("machine.ip=127.0.0.1\nopsmgr.proxy.port=" + closedPort, "127.0.0.1", "pem")));
        assertEquals("0x0023700d", down.getCode());
        // The failure arrives only after at least three seconds, matching the connect time of 3
        // set by request.
        assertTrue(System.currentTimeMillis() - start >= 3000);

        reset();
        // An empty config names neither a BIC nor a CA and gives 0x00237010.
        BicRuntimeException none = assertThrows(BicRuntimeException.class,
                () -> BicCaService.getCertificate(request("", "127.0.0.1", "pem")));
        assertEquals("0x00237010", none.getCode());

        // Sets the BIC address directly, skipping discovery.
        BicBasicConstant.bicAddress = "http://127.0.0.1:" + startStandIn("http") + "/bic";
        start = System.currentTimeMillis();
        BicRuntimeException lacking = assertThrows(BicRuntimeException.class, () -> BicService.getCaService("@bic", "none"));
        // Code "1" comes from the server's answer for an unknown service, and its arrival within
        // two seconds shows there is no wait for the timeout.
        assertEquals("1", lacking.getCode());
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
