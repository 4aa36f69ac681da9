/*
 * Sends JSON and plain requests over HTTP (POST, PUT, DELETE, GET, and GET as a raw stream) and
 * returns the response body decoded as UTF-8 text, adding trace_id/span_id headers and a "Token"
 * header built by Authentication. A static block builds one pooled client for every http URL and
 * calls Cloader.loaderInitlize once at class load. Each https URL instead gets a fresh client per
 * call, which is closed in the finally block. Every request method opens a trace only when the
 * thread has none, reports send and receive events to TraceRecordGenerator, and ends the trace
 * only if it opened it. doPostEx also derives its token from the request body and verifies the
 * response's Token header against the returned body.
 */
package com.hikvision.ca.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hikvision.ca.bean.ResultData;
import com.hikvision.ca.exception.BicRuntimeException;
import com.hikvision.ca.util.json.JsonUtils;
import com.hikvision.hik.crypt.Authentication;
import com.hikvision.hik.crypt.Cloader;
import com.hikvision.hik.crypt.CryptErrorException;
import com.hikvision.swdf.core.TraceContext;
import com.hikvision.swdf.core.TraceLocalUtil;
import com.hikvision.swdf.impl.TraceRecordGenerator;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import log.HikLog;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientSSLUtils {
    private static final Logger logger = LoggerFactory.getLogger(HttpClientSSLUtils.class);

    /**
     * Serves every non-https request; built once in the static block and never closed by the
     * request methods, which only release their connection back to its pool.
     */
    private static HttpClient client = null;

    /**
     * Error code given to the log helper and to clientReceiveFailed whenever a request method
     * catches an exception.
     */
    private static final String innerError = "0x00117024";

    static {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // The total and per-route limits are both 8000, so requests to a single host may hold
        // every connection in the pool.
        cm.setMaxTotal(8000);
        cm.setDefaultMaxPerRoute(8000);
        client = HttpClients.custom().setConnectionManager(cm).build();

		// Runs once when the class loads; any exception is logged and swallowed, so the class
		// still loads and the token methods below are called whether or not this step succeeded.
		try {
			Cloader.loaderInitlize("<password>", "<salt>", 50000, 16, "PBKDF2WithHmacSHA256");
			logger.info(HikLog.toLog("Authentication Initlize finished!!!"));
		} catch (Exception e) {
			logger.error(HikLog.toLog("0x00215002",HikLog.message("Authentication Initlize failure!!!")),e);
		}
    }

    /**
     * RequestConfig reads this in milliseconds, so 80000 is 80 s; doPost, doPostEx, doGet, doPut
     * and doDelete pass it as both the connect and the socket timeout.
     */
    protected static final Integer DEFAULT_CONNECTION_TIME_OUT = 80000;

    protected static final Integer DEFAULT_SOCKET_TIME_OUT = 80000;

    /**
     * Charset used to decode every response body that is read into a String.
     */
    protected static final String DEFAULT_CHAR_SET = "UTF-8";

    /**
     * Uses the plain token from getToken over HTTP/1.0 and rethrows failures unchanged, whereas
     * the Ex variant below signs the body, checks the response token and wraps every failure in
     * BicRuntimeException.
     */
    public static String doPostDefaultSecurity(String url, String jsonText) throws Exception {
        return doPost(url, jsonText, null);
    }

    public static String doPostDefaultSecurityEx(String url, String jsonText) throws Exception {
        return doPostEx(url, jsonText, null);
    }

    public static String doPostDefaultSecurity(String url, String jsonText, Map<String, String> header)
            throws Exception {
        return doPost(url, jsonText, header);
    }

    /**
     * doGet throws on any non-200 status, so a returned String means status 200, and null means
     * the response had no entity.
     */
    public static String doGetDefaultSecurity(String url) throws Exception {
        return doGet(url, null);
    }

    public static String doGetDefaultSecurity(String url, Map<String, String> header) throws Exception {
        return doGet(url, header);
    }

    /**
     * PUT and DELETE take no caller headers; only the trace headers and Token are sent.
     */
    public static String doPutDefaultSecurity(String url, String jsonText) throws Exception {
        return doPut(url, jsonText);
    }

    public static String doDeleteDefaultSecurity(String url) throws Exception {
        return doDelete(url);
    }

    /**
     * Alias for getToken, used by every request method except doPostEx.
     */
    public static String generateToken(){
        return getToken();
    }

	/**
	 * 获取token
	 */
	public static String getToken() {
		byte[] identity;
		try {
			// identifyApply receives null, so this token depends on no request data; on
			// CryptErrorException an empty string is returned, and callers still send it because
			// they only test for null.
			identity = Authentication.identifyApply(null);
		} catch (CryptErrorException e) {
			return "";
		}
		return Base64Utils.encodeBase64String(identity,false);
	}

    public static String getTokenEx(String data) {
        byte[] identity;
        try {
            // Unlike getToken, the request data is passed into identifyApplyEx, so the token is
            // computed from the body that doPostEx sends.
            identity = Authentication.identifyApplyEx(data);
        } catch (CryptErrorException e) {
            return "";
        }
        return Base64Utils.encodeBase64String(identity,false);
    }

    public static String checkTokenEx(String token, String data) {
        String result;
        try {
            // The token is Base64-decoded before checking, and a malformed string makes the
            // decoder throw IllegalArgumentException, which is not caught here. The returned
            // string is the check result, and doPostEx accepts only "0" as a pass.
            result = Authentication.identifyCheckEx(Base64.getDecoder().decode(token), data, 300);

        } catch (CryptErrorException e) {
            logger.warn(HikLog.toLog("0x00215002","check token error"));
            // Check failures are logged as a warning and turned into an unchecked
            // BicRuntimeException with code 0x00215002.
            throw new BicRuntimeException("check token error","0x00215002");
        }
        return result;
    }

    public static String addCheckTokenEx(String token, String jsonStr) {
	    // Fallback check used by doPostEx. The response text is reparsed, and the first field
	    // named "data" anywhere in the tree (Jackson's findValue searches nested nodes too) is
	    // wrapped in a new ResultData built with "0". The token is then checked against that
	    // reserialized JSON rather than the raw body. If no "data" field exists, findValue yields
	    // null and the wrapper's data is null.
	    JsonNode node = JsonUtils.json2Node(jsonStr);
	    ResultData result = new ResultData("0");
	    result.setData(node.findValue("data"));
        ObjectMapper objectMapper = new ObjectMapper();

        String content;
        try {
            // A serialization failure and a crypto check failure both end in the same
            // BicRuntimeException, so callers cannot tell them apart.
            content = objectMapper.writeValueAsString(result);
            return Authentication.identifyCheckEx(Base64.getDecoder().decode(token),content, 300);
        } catch (CryptErrorException e) {
            logger.warn(HikLog.toLog("0x00215002","check token error"));
            throw new BicRuntimeException("check token error","0x00215002");
        } catch (JsonProcessingException e) {
            logger.warn(HikLog.toLog("0x00215002","check token error"));
            throw new BicRuntimeException("check token error","0x00215002");
        }
    }

	/**
	 * Manual entry point: it posts a sample certificate-request JSON through
	 * doPostDefaultSecurityEx and prints the verified body, exercising body signing and response
	 * token checking end to end.
	 */
	public static void main(String[] args) throws Exception {

	    String jsonText = "{\"altName\":[],\"componentId\":\"uis\",\"csr\":\"-----BEGIN CERTIFICATE REQUEST-----\r\nMIICuTCCAaECAQAwdDELMAkGA1UEBhMCQ04xETAPBgNVBAgMCFpoZUppYW5nMREw\r\nDwYDVQQHDAhIYW5nWmhvdTEaMBgGA1UECgwRcmFiYml0bXFfcmFiYml0bXExCzAJ\r\nBgNVBAsMAkdYMRYwFAYDVQQDDA0xMC4xOS4xMjUuMTYxMIIBIjANBgkqhkiG9w0B\r\nAQEFAAOCAQ8AMIIBCgKCAQEAoiHcZm+yQlsVbEeDXq2znjirvHqvjRFL9yEYf8Le\r\n7g19quEfjs4cmLQb6K99hTaZUJQQcDP8BO1LXuef9mSYwPsH2xY5bNHLFw3TOGV0\r\ntkvpF5QJaKOqqF6qdUSM9rCjp/Ou53X5tPKewMQxYsW6U5/6SvladO+rgKKoIsNb\r\nvpHAK0o0tkOlNd31AmbqhJC7T2wOzJXyeisC9zzVsgh8NkgGOP1qg3uP0Wp/K55v\r\n6lu8q4lKfExjnDeZTri1iH6//IcaQNrDV3moUQkcobjDfuvg35UZr6A9L/mudeiN\r\nbmrKyEIQD4Zdnl1etZmsUse5SY/o/xpDESETwDg63HfanwIDAQABoAAwDQYJKoZI\r\nhvcNAQELBQADggEBAB4PhEaPsuwOpxj9Nq0K+x4kD8Jd639N9ogNmpr9kltk9bDA\r\n8w2AgNlnCPOMcedXUNJBkinHZrvnnCw3AjNoiRxeoJ7J0dhNde6IWChAPypkGS2w\r\nDJDmog9xSpPA7RNCUS+hdqCeFLuoTzwc4xHcYbzWDeyeiJeiOmOWQcgTYR/l/gsi\r\noS7sLjhSnwsNxJ79nlAyg9dGUYm2deuK2SIPTTs5kiJg04adn7zNmhTq/nIzY+Lx\r\nb2ybIAlE9sMJI15GQZivt9LaRcZYI6Er/FKRO0SBjf2A3u62nbtvBpoPWzLvK63q\r\nRGq9ojHtVR2COi236dQCRex6uvOvdEihCZAUSh8=\r\n-----END CERTIFICATE REQUEST-----\",\"expireTime\":824,\"ip\":\"10.40.239.184\",\"serviceNodeCode\":\"ac2d201b-1c3b-4a51-99c7-dbf8e57b66c4\",\"serviceType\":\"uis\"}";
        // The CA's certificate URL is the first argument; the written address is the default.
        String url = args.length > 0 ? args[0] : "http://10.40.239.184:8001/center_ca/caService/v1/certificate";
        System.out.println(HttpClientSSLUtils.doPostDefaultSecurityEx(url, jsonText));
	}

    /**
     * Sends jsonText as an application/json body over HTTP/1.0 and returns the body for any
     * status; a non-200 status is only reported to the trace. Exceptions are logged, reported and
     * rethrown as they are.
     */
    private static String doPost(String url, String jsonText, Map<String, String> header) throws Exception {

        HttpClient client = null;
        HttpPost post = new HttpPost(url);

        boolean firstStart = false;
        // Only the call that starts a trace ends it in finally, so a request made inside an
        // existing trace leaves that trace open for its caller.
        if(TraceLocalUtil.getTraceContext() == null){
            TraceRecordGenerator.traceStart();
            firstStart = true;
        }

        try {

            // A null or empty jsonText sends the POST with no entity at all.
            if (jsonText != null && !jsonText.isEmpty()) {
                StringEntity entity = new StringEntity(jsonText, ContentType.APPLICATION_JSON);
                post.setEntity(entity);
            }

            // 提取rpcName
            String rpcName = "";
            if(url.indexOf("?") > -1){
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1,url.indexOf("?"));
            }else {
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1);
            }
            TraceRecordGenerator.clientSend(rpcName);

            RequestConfig.Builder customReqConf = RequestConfig.custom();
            customReqConf.setConnectTimeout(DEFAULT_CONNECTION_TIME_OUT);
            customReqConf.setSocketTimeout(DEFAULT_CONNECTION_TIME_OUT);

            post.setConfig(customReqConf.build());
            post.setProtocolVersion(HttpVersion.HTTP_1_0);

            HttpResponse res = null;

            // Headers go on in a fixed order: trace headers first, then caller headers, then
            // Token. Because setHeader replaces by name, a caller header named trace_id overrides
            // the trace value, while a caller header named Token is always overwritten.
            TraceContext tcIn = TraceLocalUtil.getTraceContext();
            if(tcIn != null){
                post.setHeader("trace_id",tcIn.getTraceId());
                post.setHeader("span_id",tcIn.getSpanId());
            }

            if ((header != null) && (header.size() > 0)) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    post.setHeader(entry.getKey(), entry.getValue());
                }
            }

            // A new token is made for every request. The null test skips the header only if the
            // encoder returns null; a failed identifyApply still sends an empty Token.
            String token = generateToken();
            if (token != null)
                post.setHeader("Token", token);

            // An https URL gets a per-call client that the finally block closes; every other URL
            // goes through the shared pooled client.
            if (url.startsWith("https")) {
                client = createSSLInsecureClient();
                res = client.execute(post);
            } else {
                client = HttpClientSSLUtils.client;
                res = client.execute(post);
            }

            if (res != null && res.getEntity() != null) {


                // The entity is read fully before the status is examined, so the body text is
                // available for clientReceiveFailed on a non-200 reply.
                String result = IOUtils.toString(res.getEntity().getContent(), DEFAULT_CHAR_SET);

                if(res != null) {
                    int code = res.getStatusLine().getStatusCode();
                    if (code == 200) {
                        TraceRecordGenerator.clientReceiveSucceed();
                    } else {
                        TraceRecordGenerator.clientReceiveFailed(result, String.valueOf(code));
                    }
                }

		return result;
                    }

            // A response without an entity returns null and records no receive event on the trace.
            return null;
                } catch (Exception e) {
                    logger.error(HikLog.toLogWithTrace(innerError, "doPost error"),e);
                    TraceRecordGenerator.clientReceiveFailed(e.getMessage(),innerError);
                    throw e;

		} finally {
            // releaseConnection hands the connection back to the pool even when an exception was
            // thrown before the body was read.
            if (post != null) post.releaseConnection();

			// Only the per-call https client is closed; closing the static client would shut the
			// shared pool for every later http request.
			if (url.startsWith("https") && client != null) {
				if (client instanceof CloseableHttpClient) {
					((CloseableHttpClient) client).close();
        }
		}

            if(firstStart)
                TraceRecordGenerator.traceEnd();
	}
    }

    /**
     * Follows doPost but uses HTTP/1.1, computes the token from the body, and requires a valid
     * Token header on the response. Every exception, including the token rejections thrown inside
     * the try, is caught at the end and replaced by BicRuntimeException "connect bic error." with
     * code 0x0023700d, so callers never see the token-specific exception.
     */
    private static String doPostEx(String url, String jsonText, Map<String, String> header) throws Exception {

        HttpClient client = null;
        HttpPost post = new HttpPost(url);

        boolean firstStart = false;
        if(TraceLocalUtil.getTraceContext() == null){
            TraceRecordGenerator.traceStart();
            firstStart = true;
        }

        try {

            if (jsonText != null && !jsonText.isEmpty()) {
                StringEntity entity = new StringEntity(jsonText, ContentType.APPLICATION_JSON);
                post.setEntity(entity);
            }

            // 提取rpcName
            String rpcName = "";
            if(url.indexOf("?") > -1){
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1,url.indexOf("?"));
            }else {
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1);
            }
            TraceRecordGenerator.clientSend(rpcName);

            RequestConfig.Builder customReqConf = RequestConfig.custom();
            customReqConf.setConnectTimeout(DEFAULT_CONNECTION_TIME_OUT);
            customReqConf.setSocketTimeout(DEFAULT_CONNECTION_TIME_OUT);

            post.setConfig(customReqConf.build());
            post.setProtocolVersion(HttpVersion.HTTP_1_1);

            HttpResponse res = null;

            TraceContext tcIn = TraceLocalUtil.getTraceContext();
            if(tcIn != null){
                post.setHeader("trace_id",tcIn.getTraceId());
                post.setHeader("span_id",tcIn.getSpanId());
            }

            if ((header != null) && (header.size() > 0)) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    post.setHeader(entry.getKey(), entry.getValue());
                }
            }

            String token = getTokenEx(jsonText);
            if (token != null)
                post.setHeader("Token", token);

            if (url.startsWith("https")) {
                client = createSSLInsecureClient();
                res = client.execute(post);
            } else {
                client = HttpClientSSLUtils.client;
                res = client.execute(post);
            }

            if (res != null && res.getEntity() != null) {

                // Each header named exactly "Token" (case-sensitive equals) is checked against the
                // decoded body. Every one must pass, directly or through addCheckTokenEx, and at
                // least one must be present.
                String result = IOUtils.toString(res.getEntity().getContent(), DEFAULT_CHAR_SET);
                boolean tokenChecked = false;
                for(Header resHeader : res.getAllHeaders()) {
                    if ("Token".equals(resHeader.getName())) {
                        tokenChecked = true;
                        String resultToken = checkTokenEx(resHeader.getValue(), result);
                        // A direct result other than "0" gets a second try through
                        // addCheckTokenEx, and the request is rejected only if that also fails.
                        // For a URL ending ".../center_ca/caService/v1/certificate", the log shows
                        // "/caService/v1/certificate"; when "/caService" is absent or at index 0,
                        // the whole URL is logged.
                        if (!"0".equals(resultToken)) {
                            if ("0".equals(addCheckTokenEx(resHeader.getValue(), result)))
                                continue;
			    int index = url.indexOf("/caService");
                            String logUrl = (index > 0) ? url.substring(index) : url;
			    logger.warn(HikLog.toLog("0x00215002",HikLog.message("expireTime & data token authentication failure","url")),logUrl);
                            throw new BicRuntimeException("expireTime & data token authentication failure","0x00215002");
                        }
                    }
                }
                // A response carrying no Token header is rejected even when its status is 200.
                if (!tokenChecked) {
                    throw new BicRuntimeException("expireTime & data token authentication failure","0x00215002");
                }

                if(res != null) {
                    // The status is reported only after the token check has passed, and a verified
                    // body is returned even for a non-200 status.
                    int code = res.getStatusLine().getStatusCode();
                    if (code == 200) {
                        TraceRecordGenerator.clientReceiveSucceed();
                    } else {
                        TraceRecordGenerator.clientReceiveFailed(result, String.valueOf(code));
                    }
                }

                return result;
            }

            return null;
        } catch (Exception e) {
            logger.error(HikLog.toLogWithTrace(innerError, "doPost error"),e);
            TraceRecordGenerator.clientReceiveFailed(e.getMessage(),innerError);

            // The original exception is logged with its stack trace above; callers receive only
            // this generic BicRuntimeException.
            throw new BicRuntimeException("connect bic error.","0x0023700d");

        } finally {
            if (post != null) post.releaseConnection();

            if (url.startsWith("https") && client != null) {
                if (client instanceof CloseableHttpClient) {
                    ((CloseableHttpClient) client).close();
                }
            }

            if(firstStart)
                TraceRecordGenerator.traceEnd();
        }
    }

    /**
     * Sends no body and sets no protocol version. The status check sits inside the try, so a
     * non-200 reply is thrown, caught below and rethrown as a new BicRuntimeException. In that
     * case clientReceiveFailed runs twice: first with the body and status, then with the exception
     * message and innerError.
     */
    private static String doGet(String url, Map<String, String> header) throws Exception {

        HttpClient client = null;
        HttpGet get = new HttpGet(url);

        boolean firstStart = false;
        if(TraceLocalUtil.getTraceContext() == null){
            TraceRecordGenerator.traceStart();
            firstStart = true;
        }

        try {

            // 提取rpcName
            String rpcName = "";
            if(url.indexOf("?") > -1){
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1,url.indexOf("?"));
            }else {
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1);
            }
            TraceRecordGenerator.clientSend(rpcName);


            RequestConfig.Builder customReqConf = RequestConfig.custom();
            customReqConf.setConnectTimeout(DEFAULT_CONNECTION_TIME_OUT);
            customReqConf.setSocketTimeout(DEFAULT_CONNECTION_TIME_OUT);
            get.setConfig(customReqConf.build());

            HttpResponse res = null;

            TraceContext tcIn = TraceLocalUtil.getTraceContext();
            if(tcIn != null){
                get.setHeader("trace_id",tcIn.getTraceId());
                get.setHeader("span_id",tcIn.getSpanId());
            }

            if ((header != null) && (header.size() > 0)) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    get.setHeader(entry.getKey(), entry.getValue());
                }
            }

            String token = generateToken();
            if (token != null)
                get.setHeader("Token", token);

            if (url.startsWith("https")) {
                client = createSSLInsecureClient();
                res = client.execute(get);
            } else {
                client = HttpClientSSLUtils.client;
                res = client.execute(get);
            }

            if (res != null && res.getEntity() != null) {
                String result = IOUtils.toString(res.getEntity().getContent(), DEFAULT_CHAR_SET);
                if(res != null){
                    int code = res.getStatusLine().getStatusCode();
                    if(code == 200){
                        TraceRecordGenerator.clientReceiveSucceed();
                    }else{
                        TraceRecordGenerator.clientReceiveFailed(result,String.valueOf(code));
					throw new BicRuntimeException("connect bic error.","0x0023700d");
                    }
                }

		return result;
            }

            return null;

        } catch (Exception e) {
            logger.warn(HikLog.toLogWithTrace(innerError, "doGet error"),e);
            TraceRecordGenerator.clientReceiveFailed(e.getMessage(),innerError);

            throw new BicRuntimeException("connect bic error.","0x0023700d");

        } finally {
            if (get != null) get.releaseConnection();

            if (url.startsWith("https") && client != null) {
                if (client instanceof CloseableHttpClient) {
                    ((CloseableHttpClient) client).close();
                }
            }

            if(firstStart)
                TraceRecordGenerator.traceEnd();
        }
    }

    /**
     * 自定义http get请求
     */
    public static InputStream doGetStream(HttpGet httpGetStream, String url, Map<String, String> header) throws Exception {
        // The caller builds the HttpGet and owns the returned stream, so it must close it. For
        // http, closing it ends the pooled connection's use; for https, it also closes the
        // per-call client. The url argument is used only for the trace name and the https test.
        HttpClient client = null;

        boolean firstStart = false;
        if(TraceLocalUtil.getTraceContext() == null){
            TraceRecordGenerator.traceStart();
            firstStart = true;
        }

        try {
            // 提取rpcName
            String rpcName = "";
            if(url.indexOf("?") > -1){
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1,url.indexOf("?"));
            }else {
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1);
            }
            TraceRecordGenerator.clientSend(rpcName);

            RequestConfig.Builder customReqConf = RequestConfig.custom();
            // 50000 ms (50 s), shorter than the 80000 ms used by the String-returning methods.
            customReqConf.setConnectTimeout(50000);
            customReqConf.setSocketTimeout(50000);
            httpGetStream.setConfig(customReqConf.build());

            HttpResponse res = null;

            TraceContext tcIn = TraceLocalUtil.getTraceContext();
            if(tcIn != null){
                httpGetStream.setHeader("trace_id",tcIn.getTraceId());
                httpGetStream.setHeader("span_id",tcIn.getSpanId());
            }

            if ((header != null) && (header.size() > 0)) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    httpGetStream.setHeader(entry.getKey(), entry.getValue());
                }
            }

            String token = generateToken();
            if (token != null)
                httpGetStream.setHeader("Token", token);

            if (url.startsWith("https")) {
                client = createSSLInsecureClient();
                res = client.execute(httpGetStream);
            } else {
                client = HttpClientSSLUtils.client;
                res = client.execute(httpGetStream);
            }

            // Unlike the String methods, this method never calls releaseConnection, because
            // releasing would cut off the stream before the caller reads it. A non-200 response is
            // reported as failed but its stream is still returned.
            if (res != null && res.getEntity() != null) {

                if(res != null){
                    int code = res.getStatusLine().getStatusCode();
                    if(code == 200){
                        TraceRecordGenerator.clientReceiveSucceed();
                    }else{
                        TraceRecordGenerator.clientReceiveFailed("",String.valueOf(code));
                    }
                }

                if (url.startsWith("https")) {
                    // the https client is closed with the stream, once the caller has read it
                    final CloseableHttpClient sslClient = (CloseableHttpClient) client;
                    // The overridden close closes the entity stream first and then, in finally,
                    // the client, so the client is closed even if closing the stream throws.
                    InputStream content = new FilterInputStream(res.getEntity().getContent()) {
                        @Override
                        public void close() throws IOException {
                            try {
                                super.close();
                            } finally {
                                sslClient.close();
                            }
                        }
                    };
                    // Clearing the local reference stops the finally block below from closing the
                    // https client while the returned stream still depends on it.
                    client = null;
                    return content;
                }
                // For http the raw entity stream is returned, and the shared client stays open.
                return res.getEntity().getContent();
            }

        } catch (Exception e) {
            logger.error(HikLog.toLogWithTrace(innerError, "doGet error"),e);
            TraceRecordGenerator.clientReceiveFailed(e.getMessage(),innerError);

            // The original exception is rethrown, and the finally block still closes any https
            // client created before the failure.
            throw e;
        } finally {
            if (url.startsWith("https") && client != null) {
                if (client instanceof CloseableHttpClient) {
                    ((CloseableHttpClient) client).close();
                }
            }

            if(firstStart)
                TraceRecordGenerator.traceEnd();
        }
        // Reached only when the response carries no entity.
        return null;
    }

    /**
     * A null url returns null before any trace starts. Otherwise the JSON body is sent with only
     * the trace and Token headers, and the body is returned for any status.
     */
    private static String doPut(String url, String jsonText) throws Exception {

        if(url == null)
            return null;
        HttpClient client = null;
        HttpPut put = new HttpPut(url);

        boolean firstStart = false;
        if(TraceLocalUtil.getTraceContext() == null){
            TraceRecordGenerator.traceStart();
            firstStart = true;
        }

        try {
            if (jsonText != null && !jsonText.isEmpty()) {
                StringEntity entity = new StringEntity(jsonText, ContentType.APPLICATION_JSON);
                put.setEntity(entity);
            }

            // 提取rpcName
            String rpcName = "";
            if(url.indexOf("?") > -1){
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1,url.indexOf("?"));
            }else {
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1);
            }
            TraceRecordGenerator.clientSend(rpcName);

            RequestConfig.Builder customReqConf = RequestConfig.custom();
            customReqConf.setConnectTimeout(DEFAULT_CONNECTION_TIME_OUT);
            customReqConf.setSocketTimeout(DEFAULT_CONNECTION_TIME_OUT);

            put.setConfig(customReqConf.build());

            HttpResponse res = null;

            TraceContext tcIn = TraceLocalUtil.getTraceContext();
            if(tcIn != null){
                put.setHeader("trace_id",tcIn.getTraceId());
                put.setHeader("span_id",tcIn.getSpanId());
            }

            String token = generateToken();
            if (token != null)
                put.setHeader("Token", token);

            if (url.startsWith("https")) {
                client = createSSLInsecureClient();
                res = client.execute(put);
            } else {
                client = HttpClientSSLUtils.client;
                res = client.execute(put);
            }

            // The URL and body are logged at debug only after execute returns, so a call that
            // throws logs neither here, only the error below.
            if (url != null){
                logger.debug(HikLog.toLog(HikLog.message("requst url","url")),url);
            }

            if (jsonText != null){
                logger.debug(HikLog.toLog(HikLog.message("requst body","jsontext")),jsonText);
            }

            if (res != null && res.getEntity() != null) {
                String result = IOUtils.toString(res.getEntity().getContent(), DEFAULT_CHAR_SET);
            if(res != null){
                logger.debug(HikLog.toLog(HikLog.message("response","result")),result);
                int code = res.getStatusLine().getStatusCode();
                if(code == 200){
                    TraceRecordGenerator.clientReceiveSucceed();
                }else{
                    TraceRecordGenerator.clientReceiveFailed(result,String.valueOf(code));
                }
            }

                return result;
            }
            return null;
        } catch (Exception e) {
        logger.error(HikLog.toLogWithTrace(innerError, "doPut error"),e);
            TraceRecordGenerator.clientReceiveFailed(e.getMessage(),innerError);
            throw e;
        } finally {
            if (put != null) put.releaseConnection();

            if (url.startsWith("https") && client != null) {
                if (client instanceof CloseableHttpClient) {
                    ((CloseableHttpClient) client).close();
                }
            }

            if(firstStart)
                TraceRecordGenerator.traceEnd();
        }
    }

    /**
     * Follows the same flow as doPut without a body or a null-url guard, and logs the response
     * text at debug before returning it for any status.
     */
    private static String doDelete(String url) throws Exception {

        HttpClient client = null;
        HttpDelete delete = new HttpDelete(url);

        boolean firstStart = false;
        if(TraceLocalUtil.getTraceContext() == null){
            TraceRecordGenerator.traceStart();
            firstStart = true;
        }

        try {

            // 提取rpcName
            String rpcName = "";
            if(url.indexOf("?") > -1){
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1,url.indexOf("?"));
            }else {
                rpcName = url.substring(url.indexOf("/",url.indexOf("://")+3)+1);
            }
            TraceRecordGenerator.clientSend(rpcName);

            RequestConfig.Builder customReqConf = RequestConfig.custom();
            customReqConf.setConnectTimeout(DEFAULT_CONNECTION_TIME_OUT);
            customReqConf.setSocketTimeout(DEFAULT_CONNECTION_TIME_OUT);

            delete.setConfig(customReqConf.build());

            HttpResponse res = null;

            TraceContext tcIn = TraceLocalUtil.getTraceContext();
            if(tcIn != null){
                delete.setHeader("trace_id",tcIn.getTraceId());
                delete.setHeader("span_id",tcIn.getSpanId());
            }

            String token = generateToken();
            if (token != null)
                delete.setHeader("Token", token);

            if (url.startsWith("https")) {
                client = createSSLInsecureClient();
                res = client.execute(delete);
            } else {
                client = HttpClientSSLUtils.client;
                res = client.execute(delete);
            }

            if (res != null && res.getEntity() != null) {
                String result = IOUtils.toString(res.getEntity().getContent(), DEFAULT_CHAR_SET);
                if(res != null){
                    logger.debug(HikLog.toLog(HikLog.message("response","result")),result);
                    int code = res.getStatusLine().getStatusCode();
                    if(code == 200){
                        TraceRecordGenerator.clientReceiveSucceed();
                    }else{
                        TraceRecordGenerator.clientReceiveFailed(result,String.valueOf(code));
                    }
                }
                return result;
            }
            return null;
        } catch (Exception e) {
            logger.error(HikLog.toLogWithTrace(innerError, "doDelete error"),e);
            TraceRecordGenerator.clientReceiveFailed(e.getMessage(),innerError);
            throw e;
        } finally {
            if (delete != null) delete.releaseConnection();

            if (url.startsWith("https") && client != null) {
                if (client instanceof CloseableHttpClient) {
                    ((CloseableHttpClient) client).close();
                }
            }

            if(firstStart)
                TraceRecordGenerator.traceEnd();
        }
    }

    /**
     * Returns a new client with its own default connection manager, separate from the shared pool,
     * and each request method closes it after its single request. Errors from SSLContextBuilder
     * reach the caller as GeneralSecurityException, because the catch only rethrows.
     */
    private static CloseableHttpClient createSSLInsecureClient() throws GeneralSecurityException {
        try {

            // 信任所有证书并跳过主机名校验
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {

                @Override
                public boolean isTrusted(
                        X509Certificate[] chain,
                        String authType) throws CertificateException {
                    return true;
                }

            }).build();

            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                    sslContext, new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }

            });

            return HttpClients.custom().setSSLSocketFactory(sslsf).build();

        } catch (GeneralSecurityException e) {
            throw e;
        }
    }
}
