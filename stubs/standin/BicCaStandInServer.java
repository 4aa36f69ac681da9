/*
 * Stand-in for the service directory (BIC) and the certificate authority (CA) that the library
 * talks to, which can't be had here. One server on 127.0.0.1 that answers the directory's service
 * query for the CA and signs CSRs with a CA of its own, made with the openssl command in its work
 * folder. A user-issued certificate is one an operator puts in <work>/userDefined as
 * <componentId>_<serviceType>.crt and .key.
 *
 * Start: java standin.BicCaStandInServer <port> <work folder> [http|https]
 */
package standin;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hikvision.ca.util.CertEncryptUtil;
import com.hikvision.ca.util.FileUtil;
import com.hikvision.ca.util.HttpClientSSLUtils;
import com.hikvision.ca.util.VerifyUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

public class BicCaStandInServer {

    private static final String FAIL = "1";

    private static final int DEFAULT_DAYS = 365;

    /** Takes line breaks in JSON text as they are: the sample in HttpClientSSLUtils.main sends them. */
    private final ObjectMapper mapper = JsonMapper.builder().enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build();

    private final File work;

    private final String protocol;

    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: BicCaStandInServer <port> <work folder> [http|https]");
            return;
        }
        BicCaStandInServer standIn = new BicCaStandInServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? args[2] : "http");
        System.out.println("BIC and CA stand-in on " + standIn.protocol + "://127.0.0.1:" + standIn.port()
                + ", CA certificate " + new File(standIn.work, "ca.crt").getAbsolutePath());
    }

    public BicCaStandInServer(int port, File work, String protocol) throws Exception {
        this.work = work.getAbsoluteFile();
        this.protocol = protocol;
        new File(this.work, "issued").mkdirs();
        if (!new File(this.work, "ca.crt").exists() || !new File(this.work, "ca.key").exists()) {
            openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.crt",
                    "-days", "3650", "-subj", "/CN=Stand-in CA");
        }
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if ("https".equals(protocol)) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/bic/svrService/v2/service/", this::serviceQuery);
        server.createContext("/center_ca/caService/v1/certificate", this::certificate);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private SSLContext tlsContext() throws Exception {
        openssl("req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", "tls.key", "-out", "tls.csr",
                "-subj", "/CN=127.0.0.1");
        sign("tls.csr", "tls.crt", DEFAULT_DAYS, "IP:127.0.0.1");
        openssl("pkcs12", "-export", "-in", "tls.crt", "-inkey", "tls.key", "-out", "tls.p12", "-passout", "pass:stand-in");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(work, "tls.p12"))) {
            store.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** GET /bic/svrService/v2/service/{componentId}/{serviceType}: only the CA is registered. */
    private void serviceQuery(HttpExchange exchange) throws IOException {
        String[] ids = exchange.getRequestURI().getPath().substring("/bic/svrService/v2/service/".length()).split("/");
        ObjectNode answer = mapper.createObjectNode();
        if (ids.length == 2 && "@bic".equals(ids[0]) && "ca".equals(ids[1])) {
            answer.put("code", "0");
            ObjectNode data = answer.putObject("data");
            data.putArray("address").addObject().put("netprotocol", protocol).put("ip", "127.0.0.1")
                    .put("port", String.valueOf(port()));
            data.putArray("configs").addObject().put("key", "@context").put("value", "/center_ca");
        } else {
            answer.put("code", FAIL).put("msg", "service not found");
        }
        reply(exchange, answer);
    }

    /** POST of the CA: a certificate for a CSR, or the user-issued certificate of a component. */
    private void certificate(HttpExchange exchange) throws IOException {
        String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        ObjectNode answer = mapper.createObjectNode();
        try {
            String token = exchange.getRequestHeaders().getFirst("Token");
            if (token == null || !"0".equals(HttpClientSSLUtils.checkTokenEx(token, body))) {
                reply(exchange, answer.put("code", "0x00215002").put("msg", "token authentication failure"));
                return;
            }
            JsonNode request = mapper.readTree(body);
            String name = request.path("componentId").asText() + "_" + request.path("serviceType").asText();
            if (exchange.getRequestURI().getPath().endsWith("/userDefined/component")) {
                userDefined(name, answer);
            } else {
                issue(name, request, answer);
            }
        } catch (Exception e) {
            answer.removeAll();
            answer.put("code", FAIL).put("msg", String.valueOf(e.getMessage()));
        }
        reply(exchange, answer);
    }

    private void issue(String name, JsonNode request, ObjectNode answer) throws Exception {
        String csr = request.path("csr").asText();
        if (csr.trim().isEmpty()) {
            answer.put("code", FAIL).put("msg", "csr is empty");
            return;
        }
        File csrFile = new File(work, "issued/" + name + ".csr");
        File crtFile = new File(work, "issued/" + name + ".crt");
        if (!crtFile.exists() || !csr.equals(FileUtil.getFileContent(csrFile.getPath()))) {
            List<String> names = new ArrayList<>();
            names.add(request.path("ip").asText());
            request.path("altName").forEach(alt -> names.add(alt.asText()));
            StringBuilder san = new StringBuilder();
            for (String altName : names) {
                boolean ip = VerifyUtil.checkIp(altName) || VerifyUtil.checkIpV6(altName);
                san.append(san.length() == 0 ? "" : ",").append(ip ? "IP:" : "DNS:").append(altName);
            }
            FileUtil.writeFile(csrFile.getPath(), csr);
            int days = request.path("expireTime").asInt(DEFAULT_DAYS);
            sign("issued/" + name + ".csr", "issued/" + name + ".crt", days > 0 ? days : DEFAULT_DAYS, san.toString());
        }
        answer.put("code", "0").putObject("data").put("publicKey", FileUtil.getFileContent(crtFile.getPath()));
    }

    private void userDefined(String name, ObjectNode answer) throws IOException {
        File crt = new File(work, "userDefined/" + name + ".crt");
        File key = new File(work, "userDefined/" + name + ".key");
        File issued = new File(work, "issued/" + name + ".crt");
        if (!crt.exists() || !key.exists() || !issued.exists()) {
            answer.put("code", FAIL).put("msg", "no user-issued certificate");
            return;
        }
        String sealedKey = CertEncryptUtil.encrypt(issued.getPath(), FileUtil.getFileContent(key.getPath()));
        answer.put("code", "0").putObject("data").put("crt", FileUtil.getFileContent(crt.getPath()))
                .put("key", sealedKey);
    }

    private void sign(String csr, String crt, int days, String san) throws Exception {
        FileUtil.writeFile(new File(work, "san.ext").getPath(), "subjectAltName=" + san + "\n");
        openssl("x509", "-req", "-in", csr, "-CA", "ca.crt", "-CAkey", "ca.key", "-set_serial",
                String.valueOf(System.nanoTime()), "-days", String.valueOf(days), "-extfile", "san.ext", "-out", crt);
    }

    private void openssl(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("openssl");
        for (String arg : args) {
            command.add(arg);
        }
        File log = new File(work, "openssl.log");
        Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        if (process.waitFor() != 0) {
            throw new IOException("openssl " + args[0] + " failed, see " + log);
        }
    }

    private void reply(HttpExchange exchange, JsonNode answer) throws IOException {
        String body = mapper.writeValueAsString(answer);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> "
                + answer.path("code").asText());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (exchange.getRequestURI().getPath().startsWith("/center_ca")) {
            exchange.getResponseHeaders().set("Token", HttpClientSSLUtils.getTokenEx(body));
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
