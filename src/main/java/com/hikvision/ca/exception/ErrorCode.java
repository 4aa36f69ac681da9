/*
 * String error codes carried by BicRuntimeException and written to the log through HikLog. Most
 * share the 0x00237 prefix with a growing suffix. AUTHENTICATION_FAILURE uses a different prefix.
 * The values double as control signals as well as messages. BicService retries the BIC lookup only
 * when the code equals CONNECT_ERROR, so changing that value changes the retry behaviour.
 */
package com.hikvision.ca.exception;

public class ErrorCode
{
    public static final String PARAM_ERROR = "0x00237000";// 参数错误
    
    public static final String FILE_ERROR = "0x00237001";// 文件不存在
    
    public static final String COMPONENTID_NOT_NULL = "0x00237002";// 组件id不为空
    
    public static final String SERVICE_TYPE_NOT_NULL = "0x00237003";// 服务类型不能为空
    
    public static final String IP_ILLEGAL = "0x00237004";// ip不合法
    
    public static final String CERT_TYPE_ERROR = "0x00237005";// 证书导出格式不合法
    
    public static final String CA_SERVICE_FAIL = "0x00237006";// 获取CA服务失败
    
    /**
     * Uses the 0x00215 prefix, unlike the other codes here.
     */
    public static final String AUTHENTICATION_FAILURE = "0x00215002";//与bic通信，认证失败
 
    /**
     * BicCaService uses this for any failure that is not already a BicRuntimeException.
     */
    public static final String CA_ERROR = "0x00237007";// ca caSerivce接口调用异常
    
    public static final String PATH_ERROR = "0x00237008";// path非法
    
    public static final String CREATE_FILE_ERROR = "0x00237009"; // 创建文件失败
    
    /**
     * The suffixes are lower-case hex, so 0x00237009 is followed by 0x0023700a.
     */
    public static final String COPY_FILE_ERROR = "0x0023700a"; // 复制文件失败
    
    public static final String SERVICE_NODE_CODE_NULL = "0x0023700b";// 组件服务节点Code不为空
    
    public static final String CMD_ERROR = "0x0023700c";// 执行命令行失败
    
    /**
     * The only code for which BicService.checkConnectTime waits and retries.
     */
    public static final String CONNECT_ERROR = "0x0023700d";// 与bic通信失败
    
    public static final String BIC_ADDRESS_ERROR = "0x00237010";//bic地址错误
    
    public static final String RSA_ENCRYPT_FAIL = "0x00237011";//rsa加密异常
    
    public static final String RSA_DENCRYPT_FAIL = "0x00237012";//rsa解密异常
    
    public static final String GET_USERDEFINED_FAIL = "0x00237013";//获取用户自定义证书异常
    
    public static final String JSON_PARSE_FAIL = "0x00237014";//json解析失败

}
