/*
 * Issues or reuses a server TLS certificate for one component and service type, keeping keys,
 * certificates, JKS files and a certificate.properties file under a data/ssl_certificate folder
 * found from the config file path. getCertificate validates the request, fills the static path
 * fields that every helper reads, unpacks the OpenSSL scripts from the jar and resolves the CA
 * address. It then tries a user-defined certificate from BicService. If there is none, it
 * generates or reuses a private key, sends a CSR to get the signed certificate and, for jks,
 * builds a keystore. Private keys are stored encrypted with EncryptUtil, and the plaintext copy in
 * tempServer is removed in a finally block, so getPublicKey and the helpers only work after
 * getCertificate has set the static paths.
 */
package com.hikvision.ca.service;

import com.hikvision.bamboo.common.adapter.CpuArch;
import com.hikvision.bamboo.common.adapter.CpuArchUtil;
import com.hikvision.ca.bean.CaServerDto;
import com.hikvision.ca.bean.CertInfo;
import com.hikvision.ca.bean.CertServerDto;
import com.hikvision.ca.bean.UserDefinedCertDto;
import com.hikvision.ca.bean.UserDefinedReq;
import com.hikvision.ca.common.BicBasicConstant;
import com.hikvision.ca.exception.BicRuntimeException;
import com.hikvision.ca.util.CertEncryptUtil;
import com.hikvision.ca.util.CmdHelper;
import com.hikvision.ca.util.CopyUtil;
import com.hikvision.ca.util.EncryptUtil;
import com.hikvision.ca.util.FileUtil;
import com.hikvision.ca.util.JarFileUtil;
import com.hikvision.ca.util.RandomTextUtil;
import com.hikvision.ca.util.VerifyUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import log.HikLog;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits caAddress, bicAddress, connectTime and sleepTime from BicBasicConstant; they are used
 * unqualified from static methods, so they act as static state shared by every call.
 */
public class CertificateService extends BicBasicConstant {

    private static final Logger log = LoggerFactory.getLogger(CertificateService.class);

    /**
     * Read once at class load; lowercased and tested with startsWith("win") to choose .bat scripts
     * over .sh scripts.
     */
    static String envOS = System.getProperty("os.name");
    /**
     * These static paths are overwritten on each getCertificate call and read by every helper, so
     * they hold values for the most recent request only.
     */
    static String dataOpenSSLWinPath = null;
    static String dataOpenSSLLinuxPath = null;

    static String keyPath = null;
    static String tempKey = null;
    static String sslCertificatePath = null;
    static File certConfig = null;
    static String crtFilePath = null;

    /**
     * 获取服务证书
     */
    public static CertInfo getCertificate(CertServerDto serverCert) throws Exception {
        CertInfo certInfo = new CertInfo();
        //检查参数
        checkServerCert(serverCert);
        // Goes up two levels from the config file, then down into data: for example
        // /opt/app/conf/config.properties gives /opt/app/data/ssl_certificate.
        sslCertificatePath = new File(serverCert.getPath()).getParentFile().getParent()
                + File.separator + "data" + File.separator + "ssl_certificate";
        // Handed to CmdHelper through its static field before any script is run.
        CmdHelper.path = sslCertificatePath;
        dataOpenSSLWinPath = sslCertificatePath + File.separator + "openSSL"
                + File.separator + "windows" + File.separator + "bin";
        dataOpenSSLLinuxPath = sslCertificatePath + File.separator + "openSSL"
                + File.separator + "linux" + File.separator + "bin";
        // Files are named componentId_serviceType_server.*, for example comp_web_server.key;
        // tempKey is the same name inside tempServer and holds the decrypted key.
        keyPath = sslCertificatePath + File.separator + serverCert.getComponentId() + "_"
                + serverCert.getServiceType() + "_server.key";
        tempKey = sslCertificatePath + File.separator + "tempServer" + File.separator + serverCert.getComponentId() + "_"
                + serverCert.getServiceType() + "_server.key";
        // Keeps, per component and service type, the last IP used for a CSR and the encrypted JKS
        // password.
        certConfig = new File(sslCertificatePath + File.separator + "certificate.properties");
        crtFilePath = sslCertificatePath + File.separator + serverCert.getComponentId() + "_"
                + serverCert.getServiceType() + "_server.crt";
        String jksPath = sslCertificatePath + File.separator
                + serverCert.getComponentId() + "_" + serverCert.getServiceType() + "_server.jks";

        // 从jar包中取出openSSL包，放在ssl_certificate/openSSL 路径下
        copyOpenSSL(sslCertificatePath);
        // 获取ca地址
        if (StringUtils.isBlank(caAddress)) {
            // Runs only while the inherited caAddress is blank, so after the first successful
            // lookup later calls reuse the cached address.
            Properties configProp = FileUtil.loadProperties(serverCert.getPath());
            // The presence of the @opsmgr.notify.ip key decides where the CA address comes from,
            // although the address itself is built from the centerCas keys.
            boolean caInConfig = FileUtil.propertiesKeyIsExist(configProp, "@opsmgr.notify.ip");
            if (caInConfig) {
                log.info(HikLog.toLog("get ca address from config.properties"));
                //读取配置文件中ca的信息
                String protocol = configProp.getProperty("@bic.centerCas.protocol");
                String ip = configProp.getProperty("@bic.centerCas.ip");
                String port = configProp.getProperty("@bic.centerCas.port");
                caAddress = protocol + "://" + ip + ":" + port + "/center_ca";
            } else {
                // 通过bic获取ca地址
                log.info(HikLog.toLog("get ca address from bic"));
                // Seconds are converted to milliseconds (30 becomes 30000);
                // retryConnectionGetAddress uses this as its deadline.
                connectTime = serverCert.getConnectTime() * 1000;
                // Sets the inherited bicAddress before BicService is asked for the CA service;
                // throws BicRuntimeException if no address is found in time.
                bicAddress = CertificateService.getAddress(serverCert.getPath());
                caAddress = BicService.getCaService("@bic", "ca");
            }
        }
        // The try makes sure the plaintext key at tempKey is deleted whether the user-defined
        // path, the default path or the JKS build returns or throws.
        try {
            //获取自定义证书
            certInfo = userDefinedCertInfo(serverCert);
            // A non-null result means BicService returned a certificate and certType was pem or
            // jks; null falls through to the component's own key and CSR.
            if (certInfo != null) {
                log.info(HikLog.toLog("get userDefined cert success"));
                return certInfo;
            }
            //获取默认证书流程
            log.info(HikLog.toLog("get userDefined cert failed.start get comCertificate"));
            //获取server.key
            certInfo = getPrivateKey(serverCert);
            //获取服务证书
            boolean certChange = getPublicKey(certInfo, serverCert);
            // True when the CA returned content that differs from the saved .crt; for jks this
            // forces createJKS to rebuild the keystore.
            certInfo.setCertChange(certChange);
            //jks
            if ("jks".equals(serverCert.getCertType())) {
                //组件证书jks格式根据是否更新，判断是新建还是覆盖jks
                createJKS(certChange, certInfo, serverCert, serverCert.getComponentId(), jksPath);
            }
            log.info(HikLog.toLog("get certificate success."));
        } finally {
            //最后把临时私钥删除
            File tempFile = new File(tempKey);
            // tempKey holds the decrypted private key, so it must not outlive this call.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
        return certInfo;
    }

    /**
     * Returns null instead of throwing when BicService raises BicRuntimeException or returns
     * nothing, which tells getCertificate to fall back; any other exception propagates.
     */
    private static CertInfo userDefinedCertInfo(CertServerDto serverCert) throws Exception {
        log.info(HikLog.toLog("get userDefinedCertInfo"));
        CertInfo certInfo = new CertInfo();
        UserDefinedReq userDefined = new UserDefinedReq();
        userDefined.setComponentId(serverCert.getComponentId());
        userDefined.setServiceNodeCode(serverCert.getServiceNodeCode());
        userDefined.setServiceType(serverCert.getServiceType());
        UserDefinedCertDto certDto = null;

        try {
            certDto = BicService.getUserDefinedCert(userDefined);
        } catch (BicRuntimeException e) {
            log.info(HikLog.toLog(HikLog.message("cannot get userDefined crt,need to get component defined crt.", new String[]{
                    "userDefined failed"})), e.getMessage());
            return null;
        }
        if (certDto == null) {
            log.warn(HikLog.toLog(HikLog.message("cannot get userDefined crt,need to get component defined crt.", new String[]{
                    "userDefined failed"})));
            return null;
        }
        /** 1.拿到私钥
         * 若server.key存在而临时私钥不存在，解密server.key并存到临时路径*/
        if (new File(keyPath).exists() && !new File(tempKey).exists()) {
            String keyContext = FileUtil.getFileContent(keyPath);
            String tempKeyContext = EncryptUtil.decrypt(keyContext);
            FileUtil.writeFile(tempKey, tempKeyContext);
        }

        /** 2.公钥处理，公钥改变返回true*/
        String crtFilePath = sslCertificatePath + File.separator + "userIssue_" + serverCert.getComponentId() + "_" +
                serverCert.getServiceType() + "_server.crt";
        // Defaults to true when no userIssue_ certificate was saved before, so the first call
        // always reports a change and forces a JKS build.
        boolean isChanged = true;
        if (new File(crtFilePath).exists()) {
            isChanged = !certDto.getCrt().equals(FileUtil.getFileContent(crtFilePath));
        }
        certInfo.setCertChange(isChanged);
        // The delivered certificate is always written, whether or not it changed.
        FileUtil.writeFile(crtFilePath, certDto.getCrt());
        /** 3.私钥处理*/
        //凭证解密私钥（包含加密的私钥）
        String keyFilePath = sslCertificatePath + File.separator + "userIssue_" + serverCert.getComponentId() + "_" +
                serverCert.getServiceType() + "_server.key";
        //使用 tempKey 解密下发的私钥
        String privateKey = CertEncryptUtil.decrypt(tempKey, certDto.getKey());

        // The unwrapped key is saved re-encrypted under the userIssue_ name; only the returned
        // CertInfo and the short-lived temp file hold it in plaintext.
        String userDefinedKeyContext = EncryptUtil.encrypt(privateKey);
        FileUtil.writeFile(keyFilePath, userDefinedKeyContext);

        /** 4.返回对应的类型的证书*/
        if ("pem".equals(serverCert.getCertType())) {
            certInfo.setKeyInfo(privateKey);
            certInfo.setCertPath(crtFilePath);
            return certInfo;
        } else if ("jks".equals(serverCert.getCertType())) {
            // The plaintext key is written into tempServer under the userIssue_ base name so the
            // JKS scripts can find it, and it is deleted right after createJKS.
            String tempKeyFilePath = sslCertificatePath + File.separator + "tempServer" + File.separator + "userIssue_" +
                    serverCert.getComponentId() + "_" + serverCert.getServiceType() + "_server.key";
            FileUtil.writeFile(tempKeyFilePath, privateKey);
            String userDefinedJksPath = sslCertificatePath + File.separator
                    + "userIssue_" + serverCert.getComponentId() + "_" + serverCert.getServiceType() + "_server.jks";
            // Passing userIssue_componentId makes the scripts work on the userIssue_ files. The
            // password property key is still built from the plain componentId, so this keystore
            // and the default one share one stored password.
            createJKS(isChanged, certInfo, serverCert, "userIssue_" + serverCert.getComponentId(), userDefinedJksPath);
            if (new File(tempKeyFilePath).exists()) {
                new File(tempKeyFilePath).delete();
            }
            return certInfo;
        }
        // Any other certType gives null and the default path is tried, although checkServerCert
        // has already filtered certType through VerifyUtil.
        return null;
    }

    private static void createJKS(boolean certChange, CertInfo certInfo, CertServerDto serverCert,
                                  String definedComponentId, String jksPath) {
        // The keystore is rebuilt when the certificate changed or no JKS file exists; otherwise it
        // is reused with its stored password.
        if (certChange || !new File(jksPath).exists()) {
            log.debug(HikLog.toLog(HikLog.message("certificate is jks,and need rebuild.", new String[0])));
            String pwdKey = serverCert.getComponentId() + "." + serverCert.getServiceType() + ".jks.password";
            Properties prop = FileUtil.loadProperties(certConfig.getAbsolutePath());
            String pwdValue = EncryptUtil.decrypt(prop.getProperty(pwdKey));
            // When no stored password decrypts to a non-blank value, a 12-character random
            // password is made, encrypted and saved, so later calls reuse it.
            if (StringUtils.isNotBlank(pwdValue)) {
                certInfo.setKeyInfo(pwdValue);
            } else {
                // 生成密码
                certInfo.setKeyInfo(RandomTextUtil.getRandomText(12));
                String passwordEnc = EncryptUtil.encrypt(certInfo.getKeyInfo());
                Map<String, String> mapParam = new HashMap<>();
                mapParam.put(pwdKey, passwordEnc);
                FileUtil.saveProperties(certConfig.getAbsolutePath(), mapParam);
            }
            File jksFile = new File(jksPath);
            // Any old keystore is removed before the scripts run, so they always write a fresh
            // file.
            if (jksFile.exists()) {
                jksFile.delete();
            }
            // 生成JKS
            //脚本需要 java_home 中的bin地址来运行 keytool
            String javaHome = System.getProperty("java.home") + File.separator + "bin";
            // The two scripts run in this order: the p12 script first, then the JKS script, which
            // also gets java.home/bin so it can call keytool.
            String[] paramsJKSp12 = {sslCertificatePath, definedComponentId + "_" + serverCert.getServiceType(),
                    certInfo.getKeyInfo()};
            String[] paramsJKS = {sslCertificatePath, definedComponentId + "_" + serverCert.getServiceType(),
                    certInfo.getKeyInfo(), javaHome};
            if (envOS.toLowerCase().startsWith("win")) {
                CmdHelper.runCmd(dataOpenSSLWinPath, "createJKSp12.bat", paramsJKSp12);
                CmdHelper.runCmd(dataOpenSSLWinPath, "createJKS.bat", paramsJKS);
            } else {
                CmdHelper.runShell(dataOpenSSLLinuxPath, "createJKSp12.sh", paramsJKSp12);
                CmdHelper.runShell(dataOpenSSLLinuxPath, "createJKS.sh", paramsJKS);
            }
            certInfo.setCertPath(jksPath);
        } else {
            log.debug(HikLog.toLog(HikLog.message("certificate is jks,do not need rebuild.", new String[0])));
            // Reuse branch: no scripts run; the password comes from certificate.properties and the
            // existing JKS path is returned.
            String pwdKey = serverCert.getComponentId() + "." + serverCert.getServiceType() + ".jks.password";
            Properties prop = FileUtil.loadProperties(certConfig.getAbsolutePath());
            certInfo.setKeyInfo(EncryptUtil.decrypt(prop.getProperty(pwdKey)));
            certInfo.setCertPath(jksPath);
        }
    }

    /**
     * 获取私钥
     */
    private static CertInfo getPrivateKey(CertServerDto serverCert) throws Exception {
        // Reuses server.key when it exists and is non-blank by decrypting it. Otherwise a script
        // creates a new key, which is read back from tempKey and saved encrypted to keyPath.
        CertInfo certInfo = new CertInfo();
        File keyFile = new File(keyPath);
        if (keyFile.exists()) {
            log.debug(HikLog.toLog(HikLog.message("get server.key  content", new String[]{"serverkeyPath"}
            )), keyPath);
            String keyContext = FileUtil.getFileContent(keyPath);
            if (StringUtils.isNotBlank(keyContext)) {
                String tempKeyContext = EncryptUtil.decrypt(keyContext);
                // Both branches leave the plaintext key at tempKey, and getCertificate's finally
                // block removes it.
                FileUtil.writeFile(tempKey, tempKeyContext);
                certInfo.setKeyInfo(tempKeyContext);
                return certInfo;
            } else {
                log.debug(HikLog.toLog(HikLog.message("server.key  exist,but content empty", new String[]{"serverkeyPath"}
                )), keyPath);
            }
        }

        log.info(HikLog.toLog(HikLog.message("create server.key", new String[]{"serverkeyPath"}
        )), keyPath);
        // The script gets the certificate folder and the base name componentId_serviceType; the
        // code reads tempKey right after, so the new key is expected there.
        String[] paramsKey = {sslCertificatePath, serverCert.getComponentId() + "_" + serverCert.getServiceType()};
        if (envOS.toLowerCase().startsWith("win")) {
            CmdHelper.runCmd(dataOpenSSLWinPath, "createSSLKey.bat", paramsKey);
        } else {
            CmdHelper.runShell(dataOpenSSLLinuxPath, "createSSLKey.sh", paramsKey);
        }
        String tempKeyContext = FileUtil.getFileContent(tempKey);
        // Saving the encrypted form to keyPath makes the next call take the reuse branch instead
        // of generating a new key.
        String encKeyContext = EncryptUtil.encrypt(tempKeyContext);
        FileUtil.writeFile(keyPath, encKeyContext);
        certInfo.setKeyInfo(tempKeyContext);
        return certInfo;
    }

    /**
     * 获取服务证书
     * 若有修改更新证书
     */
    public static boolean getPublicKey(CertInfo certInfo, CertServerDto serverCert) throws Exception {
        // Needs sslCertificatePath, certConfig and the script folders already set by
        // getCertificate. A new CSR is made only on first use or when the IP changed; otherwise
        // the existing .csr file is sent again.
        if (checkRefreshKey(sslCertificatePath, serverCert)) {
            log.debug(HikLog.toLog("create new csr to get publicKey"));
            //存在生成新的csr 上报证书
            String[] params = {sslCertificatePath, serverCert.getComponentId() + "_" +
                    serverCert.getServiceType(), serverCert.getIp()};
            if (envOS.toLowerCase().startsWith("win")) {
                CmdHelper.runCmd(dataOpenSSLWinPath, "createSSLService.bat", params);
            } else {
                CmdHelper.runShell(dataOpenSSLLinuxPath, "createSSLService.sh", params);
            }
            //ip写入 配置文件
            String key = serverCert.getComponentId() + "." + serverCert.getServiceType() + ".ip";
            Map<String, String> mapParam = new HashMap<>();
            mapParam.put(key, serverCert.getIp());
            FileUtil.saveProperties(certConfig.getAbsolutePath(), mapParam);
        }
        //读取csr文件
        String csr = FileUtil.getFileContent(sslCertificatePath + File.separator + serverCert.getComponentId()
                + "_" + serverCert.getServiceType() + "_server.csr");
        // The request copied from serverCert is sent with the CSR text; the returned string is the
        // certificate content.
        CaServerDto caServerDto = CopyUtil.copy(serverCert);
        caServerDto.setCsr(csr);
        //获取服务证书公钥的内容
        String publicKeyContent = BicService.getCertificate(caServerDto);
        //服务证书路径
        String crtFilePath = sslCertificatePath + File.separator + serverCert.getComponentId() + "_" +
                serverCert.getServiceType() + "_server.crt";
        //不存在创建
        File crtFile = new File(crtFilePath);
        // An empty file is created first so the comparison below always has content to read; on
        // the first call any non-empty answer counts as a change and is written.
        if (!crtFile.exists()) {
            crtFile.createNewFile();
        }
        //赋值路径
        certInfo.setCertPath(crtFilePath);
        //供判断是否变更(一致返回false)
        boolean certChange = !publicKeyContent.equals(FileUtil.getFileContent(crtFilePath));
        //内容不一致写入
        if (certChange) {
            log.debug(HikLog.toLog(HikLog.message("crt changed,rewrite crt", new String[0])));
            FileUtil.writeFile(crtFilePath, publicKeyContent);
        }
        return certChange;
    }

    /**
     * 删除旧的openSSL目录，从jar包中解压openSSL包，放在ssl_certificate/openSSL 路径下，并创建临时目录
     */
    private static boolean copyOpenSSL(String desSSLCertPath) {
        // Marks the Linux bin folder whose presence decides whether the scripts are extracted
        // again.
        File file = new File(desSSLCertPath + File.separator + "openSSL" + File.separator +
                "linux" + File.separator + "bin");
        try {
            // The whole openSSL folder is deleted on each call, so extraction normally runs every
            // time; a failed delete is only logged.
            FileUtil.deleteFolder(desSSLCertPath + File.separator + "openSSL");
        } catch (Exception e) {
            log.info(HikLog.toLog(HikLog.message("delete openssl dir failed.", new String[0])));
        }
        if (!file.exists() || !file.isDirectory()) {
            // 复制openSSL内容
            log.info(HikLog.toLog(HikLog.message("copy openSSL util from jar.", new String[]{"desPath"})), desSSLCertPath);
            CpuArchUtil cpuArch = new CpuArchUtil();
            String pathString = "";
            //Linux 下根据cpu架构选择对应的openSSL包
            Properties props = System.getProperties();
            String osName = props.getProperty("os.name");
            // Only a case-sensitive match of Linux in os.name selects by CPU: AMD64 takes
            // /openSSL, any other architecture takes /notAMDOpenSSL; other systems always take
            // /openSSL.
            if (osName.indexOf("Linux") != -1) {
                log.info(HikLog.toLog(HikLog.message("this os cpuArch.", new String[]{"cpuArch"})), cpuArch.getCpuArch());
                log.info(HikLog.toLog(HikLog.message("this amd64 cpuArch.", new String[]{"cpuArch"})), CpuArch.AMD64.type());
                if (StringUtils.equalsIgnoreCase(CpuArch.AMD64.type(), cpuArch.getCpuArch().toString())) {
                    pathString = "/openSSL";
                } else {
                    pathString = "/notAMDOpenSSL";
                }
            } else {
                pathString = "/openSSL";
            }
            JarFileUtil.loadRecourseFromJarByFolder(pathString, desSSLCertPath);
        }
        //创建临时文件夹路径
        File tempSSLFile = new File(desSSLCertPath + File.separator + "tempServer");
        // tempServer must exist before tempKey or the userIssue_ temp key is written into it.
        if (!tempSSLFile.exists()) {
            log.debug(HikLog.toLog(HikLog.message("create tempServer directory.", new String[]{"tempPath"})), tempSSLFile.getAbsoluteFile());
            tempSSLFile.mkdirs();
        }
        return true;
    }

    /**
     * 判断是否重新生成key
     */
    private static boolean checkRefreshKey(String SSLCertPath, CertServerDto serverCert) throws Exception {
        //获取certificate.properties路径
        File certConfig = new File(SSLCertPath + File.separator + "certificate.properties");
        // This local certConfig shadows the static field. A missing properties file is created
        // empty and reported as needing a new CSR, and getPublicKey then saves the IP into it.
        if (!certConfig.exists()) {
            //不存在，重新生成证书
            log.debug(HikLog.toLog(HikLog.message("first create certificate.properties,regenerate the certificate", new String[]{"configPath"})), certConfig.getAbsolutePath());
            certConfig.createNewFile();
            return true;
        } else {
            //存在，判断IP是否发生变化 变化重新生成key
            Properties prop = FileUtil.loadProperties(certConfig.getAbsolutePath());
            String key = serverCert.getComponentId() + "." + serverCert.getServiceType() + ".ip";
            String oldIp = prop.getProperty(key);
            // A missing entry (oldIp null) also counts as changed, so a new component or service
            // type in an existing file gets a fresh CSR.
            if (!serverCert.getIp().equals(oldIp)) {
                //IP变化 重新生成证书
                log.debug(HikLog.toLog(HikLog.message("IP changed,regenerate the certificate", new String[]{"ip"})), certConfig.getAbsolutePath());
                return true;
            }
            return false;
        }
    }

    /**
     * 获取BIC地址
     *
     * @return bic的地址
     */
    private static String getAddress(String configPath) {
        // The start time fixes the retry deadline: retries stop once connectTime milliseconds have
        // passed since this moment.
        long firstTime = System.currentTimeMillis();
        String address = null;

        try {
            address = retryConnectionGetAddress(configPath, firstTime);
        } catch (InterruptedException e) {
            // An interrupt during the wait leaves address null, which leads to the exception
            // below.
            log.error(HikLog.toLog("0x00237010", HikLog.message("bic address were empty", new String[0])), e);
        }
        if (address == null) {
            log.error(HikLog.toLog("0x00237010", HikLog.message("bic address were empty", new String[0])));
            throw new BicRuntimeException("can not get bic address", "0x00237010");
        }

        return address;
    }

    /**
     * Reloads the config file on each attempt, so values written while waiting are picked up.
     */
    private static String retryConnectionGetAddress(String configPath, long firstTime) throws InterruptedException {
        Properties configProp = FileUtil.loadProperties(configPath);
        String bicIp = configProp.getProperty("@bic.serviceDirectory.ip");
        String bicPort = configProp.getProperty("@bic.serviceDirectory.port");
        String bicProtocol = configProp.getProperty("@bic.serviceDirectory.protocol");
        String bicContext = configProp.getProperty("@bic.serviceDirectory.context");
        String bicIps = configProp.getProperty("machine.ip");
        String bicAddress = null;

        if (StringUtils.isNotBlank(bicIp) && StringUtils.isNotBlank(bicPort)
                && StringUtils.isNotBlank(bicProtocol) && StringUtils.isNotBlank(bicContext)) {
            bicAddress = bicProtocol + "://" + bicIp + ":" + bicPort + bicContext;
            log.debug(HikLog.toLog(HikLog.message("get bic address", new String[]{"address"})), bicAddress);
            return bicAddress;
        } else if (StringUtils.isNotBlank(bicIps)) {
            bicPort = configProp.getProperty("opsmgr.proxy.port");
            bicPort = StringUtils.isBlank(bicPort) ? "8001" : bicPort;
            bicIp = bicIps.split(",")[0].trim();
            bicAddress = "http" + "://" + bicIp + ":" + bicPort + "/bic";
            log.debug(HikLog.toLog(HikLog.message("get bic address", new String[]{"address"})), bicAddress);
            return bicAddress;
        }

        long currentTime = System.currentTimeMillis();
        // bicAddress is null whenever this line is reached. The method sleeps sleepTime and calls
        // itself again until the deadline passes; for example a 30000 ms deadline with a 1000 ms
        // sleep allows about 31 attempts.
        if (bicAddress == null && (currentTime - firstTime) <= connectTime) {
            //还没有配置完成
            log.info(HikLog.toLog(HikLog.message("cannot read config.properties content value," +
                    "please wait...", new String[]{"waitTime"})), (currentTime - firstTime) / 1000L);
            Thread.sleep(sleepTime);
            return retryConnectionGetAddress(configPath, firstTime);
        } else {
            return bicAddress;
        }
    }

    /**
     * 参数校验
     */
    private static boolean checkServerCert(CertServerDto serverCert) {
        // The checks run in this order and each failure throws BicRuntimeException with its own
        // code; the path must name an existing file because later steps load it and derive folders
        // from it.
        if (serverCert == null) {
            log.warn(HikLog.toLog("0x00237000", "CertServerDto cannot be null."));
            throw new BicRuntimeException("CertServerDto cannot be null", "0x00237000");
        }
        log.debug(HikLog.toLog(HikLog.message("check param serverCert.", new String[]{"param"})), serverCert.toString());
        if (StringUtils.isBlank(serverCert.getPath()) || !(new File(serverCert.getPath())).exists()) {
            log.warn(HikLog.toLog("0x00237001", "CertServerDto.path cannot be null or file not exist."));
            throw new BicRuntimeException("config.properties path cannot be null  or file not exist.", "0x00237001");
        }
        if (StringUtils.isBlank(serverCert.getComponentId())) {
            log.warn(HikLog.toLog("0x00237002", "CertServerDto.componentId cannot be null."));
            throw new BicRuntimeException("CertServerDto.componentId cannot be null.", "0x00237002");
        }
        if (StringUtils.isBlank(serverCert.getServiceNodeCode())) {
            log.warn(HikLog.toLog("0x0023700b", "CertServerDto.serviceNodeCode cannot be null."));
            throw new BicRuntimeException("serviceNodeCode cannot be null", "0x0023700b");
        }
        if (StringUtils.isBlank(serverCert.getServiceType())) {
            log.warn(HikLog.toLog("0x00237003", "CertServerDto.serviceType cannot be null."));
            throw new BicRuntimeException("serviceType cannot be null", "0x00237003");
        }
        log.info(HikLog.toLog("certServerDto IP is:" + serverCert.getIp()));
        // Parsed as blank || (!IPv4 && !IPv6), so an IP passes when it is non-blank and valid as
        // either IPv4 or IPv6.
        if (StringUtils.isBlank(serverCert.getIp())
                || (!VerifyUtil.checkIp(serverCert.getIp()))
                && !VerifyUtil.checkIpV6(serverCert.getIp())) {
            log.warn(HikLog.toLog("0x00237004", "CertServerDto.ip cannot be null or ip illegal."
                    + serverCert.getIp()));
            throw new BicRuntimeException("ip illegal.", "0x00237004");
        }
        // VerifyUtil decides which types are legal; the rest of this class only acts on pem and
        // jks.
        if (!VerifyUtil.checkCertType(serverCert.getCertType())) {
            log.warn(HikLog.toLog("0x00237005", "ServerCertBean.certType cannot be " +
                    "null or certType illegal."));
            throw new BicRuntimeException("certType error", "0x00237005");
        }
        return true;
    }


}
