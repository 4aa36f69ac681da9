/*
 * Tests the HTTP helpers against a JDK HttpServer that reports what it received and signs its
 * reply with a Token header, plus one HTTPS stream against a BicCaStandInServer. Each helper must
 * send a token the server accepts, along with a trace_id header. A bad status, or a forged or
 * missing reply token, must give the connect-error code.
 */
package com.hikvision.ca.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hikvision.ca.exception.BicRuntimeException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.BicCaStandInServer;

class HttpClientSSLUtilsTest {

    /**
     * Started fresh before each test on a free port and stopped after it.
     */
    private HttpServer server;

    private String base;

    /**
     * Answers "<method> <token check> <trace header>"; the token of /ex is made over the body, of the
     * rest over nothing. /status500 answers 500, /forged a wrong Token, /notoken none.
     */
    @BeforeEach
    void start() throws Exception {
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String request = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            String token = exchange.getRequestHeaders().getFirst("Token");
            String path = exchange.getRequestURI().getPath();
            // Only /ex is checked over the request body, matching doPostDefaultSecurityEx; the
            // other helpers are checked against a token made over empty text.
            String signed = path.equals("/ex") ? request : "";
            // A result of "0" from checkTokenEx means the request token matched, as the expected
            // answers show.
            String body = exchange.getRequestMethod() + " " + HttpClientSSLUtils.checkTokenEx(token, signed)
                    + " " + (exchange.getRequestHeaders().getFirst("trace_id") != null);
            if (path.equals("/forged")) {
                // A body that looks like a success but is signed over the text "other", so its
                // token does not match what is sent.
                body = "{\"code\":\"0\",\"data\":{}}";
            }
            if (!path.equals("/notoken")) {
                // The reply token is computed over the exact body sent, which the client then
                // checks.
                exchange.getResponseHeaders().set("Token", HttpClientSSLUtils.getTokenEx(path.equals("/forged") ? "other" : body));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/status500") ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void eachMethodReachesTheServerWithACheckedToken() throws Exception {
        // Each answer must read the method, token result "0" and true for the trace_id header; the
        // extra X-Test header does not disturb the request.
        assertEquals("GET 0 true", HttpClientSSLUtils.doGetDefaultSecurity(base + "/get",
                Collections.singletonMap("X-Test", "1")));
        assertEquals("POST 0 true", HttpClientSSLUtils.doPostDefaultSecurity(base + "/post", "{\"a\":1}"));
        assertEquals("POST 0 true", HttpClientSSLUtils.doPostDefaultSecurityEx(base + "/ex", "{\"a\":1}"));
        assertEquals("PUT 0 true", HttpClientSSLUtils.doPutDefaultSecurity(base + "/put", "{\"a\":1}"));
        assertEquals("DELETE 0 true", HttpClientSSLUtils.doDeleteDefaultSecurity(base + "/delete"));
        // The stream stays readable after the call returns and is closed by the caller, here
        // through try-with-resources.
        try (InputStream in = HttpClientSSLUtils.doGetStream(new HttpGet(base + "/stream?x=1"), base + "/stream?x=1", null)) {
            assertEquals("GET 0 true", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    void streamOverHttpsReadsTheWholeAnswer(@TempDir File work) throws Exception {
        BicCaStandInServer standIn = new BicCaStandInServer(0, work, "https");
        String url = "https://127.0.0.1:" + standIn.port() + "/bic/svrService/v2/service/@bic/ca";
        try (InputStream in = HttpClientSSLUtils.doGetStream(new HttpGet(url), url, null)) {
            // The HTTPS request completes and the whole lookup answer is read, as far as its
            // netprotocol field.
            assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("\"netprotocol\":\"https\""));
        } finally {
            // Stopped in finally so that a failed read still frees the port.
            standIn.stop();
        }
    }

    @Test
    void failedStatusAndForgedOrMissingTokenGiveConnectError() {
        // A 500 status, a reply signed over other text and a reply without a Token all give
        // 0x0023700d.
        assertEquals("0x0023700d", assertThrows(BicRuntimeException.class,
                () -> HttpClientSSLUtils.doGetDefaultSecurity(base + "/status500")).getCode());
        assertEquals("0x0023700d", assertThrows(BicRuntimeException.class,
                () -> HttpClientSSLUtils.doPostDefaultSecurityEx(base + "/forged", "{}")).getCode());
        assertEquals("0x0023700d", assertThrows(BicRuntimeException.class,
                () -> HttpClientSSLUtils.doPostDefaultSecurityEx(base + "/notoken", "{}")).getCode());
    }

    @Test
    void answerTokenMadeOverTheRewrittenResultIsAccepted() {
        String token = HttpClientSSLUtils.getTokenEx("{\"code\":\"0\",\"data\":{\"publicKey\":\"k\"}}");
        // addCheckTokenEx accepts an answer with numeric code 0 and an extra msg field when the
        // token was made over the code/data form with code "0", so its check runs against that
        // rebuilt form rather than the raw text.
        assertEquals("0", HttpClientSSLUtils.addCheckTokenEx(token, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"publicKey\":\"k\"}}"));
        // checkTokenEx compares against the exact text, so the same token over a different text
        // gives "1".
        assertEquals("1", HttpClientSSLUtils.checkTokenEx(token, "{\"code\":\"0\"}"));
    }
}
