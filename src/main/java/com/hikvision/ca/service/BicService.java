package com.hikvision.ca.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.hikvision.ca.bean.Address;
import com.hikvision.ca.bean.CaServerDto;
import com.hikvision.ca.bean.Config;
import com.hikvision.ca.bean.ServiceSearchResult;
import com.hikvision.ca.bean.UserDefinedCertDto;
import com.hikvision.ca.bean.UserDefinedReq;
import com.hikvision.ca.common.BicBasicConstant;
import com.hikvision.ca.exception.BicRuntimeException;
import com.hikvision.ca.exception.ErrorCode;
import com.hikvision.ca.util.HttpClientSSLUtils;
import com.hikvision.ca.util.json.JsonUtils;

import log.HikLog;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bic服务接口
 * Class Name: BicService.java 
 */
public class BicService extends BicBasicConstant
{

    private static final Logger log = LoggerFactory.getLogger(BicService.class);
    
    /**
     *调用bic服务查询接口 
     * @param componentId
     * @param serviceType
     * @return 
     */
    private static ServiceSearchResult getServiceProxyDto(String componentId,String serviceType) throws Exception{
        //1 拼接url地址
        String url = bicAddress + serviceUrl + componentId + "/" + serviceType;   
        //2 调用bic服务查询接口
        String result = HttpClientSSLUtils.doGetDefaultSecurity(url);
        // A missing code field gives null, which is treated as a failure just like any value other
        // than "0".
        String code = JsonUtils.getRestData(result,String.class,CODE);
       //3 根据状态码处理反馈信息
        if (code == null || !"0".equals(code))
        {
            String msg = JsonUtils.getRestData(result, String.class, MSG);

            log.warn(HikLog.toLog(code,msg));

            // The server's own code becomes the exception code, so a reply carrying CONNECT_ERROR
            // would also be retried by checkConnectTime.
            throw new BicRuntimeException(msg, code);
        }
        
        // The two placeholders are filled with componentId and serviceType.
        log.info(HikLog.toLog(
                HikLog.message("get service address success.",
                        new String[] { "comId", "serviceType" })), componentId, serviceType);
      
        // 获取服务ip和端口信息
        
        return JsonUtils.getRestData(result, ServiceSearchResult.class, DATA);
        

    }
    
    /**
     * 验证bic的连接时间
     * @param componentId
     * @param serviceType
     * @param firstTime
     * @return
     * @throws Exception 
     */
    private static ServiceSearchResult checkConnectTime(String componentId,
            String serviceType, long firstTime) throws Exception
    {
        // Stays null only if the lookup succeeds but its data field maps to null.
        ServiceSearchResult searchDto = null;
        try
        {
            // Only BicRuntimeException is caught below; any other exception from the lookup
            // propagates at once without retrying.
            searchDto = getServiceProxyDto(componentId, serviceType);
        }
        catch (BicRuntimeException e)
        {
            
            // Elapsed time is measured from firstTime, which every recursive call passes on
            // unchanged, so the window covers all attempts together. With connectTime 300000, a
            // failure at 299000 ms elapsed retries and one at 301000 ms rethrows.
            long currentTime = System.currentTimeMillis();
            //不是连不上bic服务或连接时间大于预定时间时，不进行重连
            if (!ErrorCode.CONNECT_ERROR.equals(e.getCode())
                    || (currentTime - firstTime) > connectTime)
            {
                // Codes other than CONNECT_ERROR, such as a server error code, fail immediately.
                throw e;
            }
            //暂停两秒
            log.info(HikLog.toLog(HikLog.message("cannot connect bic get CA address,please wait...",
                    new String[] { "waitTime" })),((currentTime - firstTime)/1000));
            // Sleeps sleepTime (2000 ms) before the next attempt.
            Thread.sleep(sleepTime);
            // Each retry is a nested call, so the stack grows by one frame per attempt until
            // success or a rethrow.
            searchDto = checkConnectTime(componentId, serviceType, firstTime);
        }
        
        return searchDto;
        
    }
    
    
    /**
     * 获取ca服务调用接口
     * @param componentId
     * @param serviceType
     * @return
     * @throws Exception
     */
    public static String getCaService(String componentId, String serviceType) throws Exception
    {
        // Stays null unless the search result contains at least one address.
        String addressStr = null;
        // Taken once so all retries share one connectTime budget.
        long firstTime = System.currentTimeMillis();//获取第一次连接的时间
        //1 判断是否要进行重连
        ServiceSearchResult searchDto = checkConnectTime(componentId,serviceType,firstTime);

        // 获取服务ip和端口信息
        if (searchDto != null && searchDto.getAddress().size() > 0)
        {
            // Only the first address is used; any others are ignored.
            Address address = searchDto.getAddress().get(0);
            addressStr = address.getNetprotocol() + "://" + address.getIp() + ":" + address.getPort();
        }
        
        // 获取服务版本信息
        if (addressStr != null && searchDto.getConfigs().size() > 0)
        {
            
            // Reached only when an address was built, which also means searchDto is non-null.
            for (Config config : searchDto.getConfigs())
            {
                // The comparison is case-insensitive, so "Context" and "@CONTEXT" both match.
                if("context".equals(config.getKey().toLowerCase()) 
                        || "@context".equals(config.getKey().toLowerCase()))
                {
                    addressStr += config.getValue();
                }
            }
            
        }
        
        // Reached when the lookup returned no data or no addresses.
        if (addressStr == null)
        {
           log.warn(HikLog.toLog("cannot found CA service"));
            
            // Reported as CA_SERVICE_FAIL, separate from the lookup's own error codes.
            throw new BicRuntimeException("cannot found CA service", ErrorCode.CA_SERVICE_FAIL);
        }

        log.info(HikLog.toLog(HikLog.message("get ca address success", new String[] {})));

        // The result is only returned; this method does not assign caAddress.
        return addressStr;

    }
    
    
    /**
     * ca证书信息
     * @param certBean
     * @return
     * @throws Exception
     */
    public static String getCertificate(CaServerDto certBean)
            throws Exception
    {
        
        // Posts the CaServerDto as JSON to caAddress plus the certificate path and returns only
        // the publicKey field of the response data.
        log.info(HikLog.toLog(HikLog.message("get publicKey from ca server", new String[] {})));
        //1 拼接url
        String url = caAddress + caCertificateUrl;
        //2 将请求的参数转换成json字符串
        String jsontext = JsonUtils.object2Json(certBean);
        // If conversion yields null, an empty body is sent instead of null.
        jsontext = (jsontext==null?"":jsontext);
       // 获得证书
        String result = HttpClientSSLUtils.doPostDefaultSecurityEx(url, jsontext);
        
        // Same envelope check as the BIC lookup: a missing code or any value other than "0" throws
        // with the server's msg and code.
        String code = JsonUtils.getRestData(result,String.class,CODE);

        if (code == null || !"0".equals(code))
        {
            String msg = JsonUtils.getRestData(result, String.class, MSG);

            log.warn(HikLog.toLog(code,msg));

            throw new BicRuntimeException(msg, code);
        }
        // Read as a tree, so only publicKey is taken and other data fields are ignored.
        JsonNode data = JsonUtils.getRestData(result, JsonNode.class, DATA);

        // Jackson's path returns a missing node for an absent field, and asText on it gives "", so
        // a missing key ends in the blank check below.
        String publicKeyStr = data.path(publicKey).asText();
       
        // isBlank treats null, empty and whitespace-only as missing.
        if(StringUtils.isBlank(publicKeyStr))
        {
            log.warn(HikLog.toLog(
                    HikLog.message("/caService/v1/certificate response error.",
                            new String[] { "response" })), result);

            // A successful code with no usable key is still reported as CA_SERVICE_FAIL, and the
            // whole response is logged above.
            throw new BicRuntimeException("/caService/v1/certificate response error,publicKey empty.",
                    ErrorCode.CA_SERVICE_FAIL);
        }
        
        log.info(HikLog.toLog(HikLog.message("get publicKey from CA server success.",
                new String[] {})));
        
        return publicKeyStr;
    }
    
    
    /**
     * Posts the UserDefinedReq as JSON to caAddress plus the user-defined component path. It
     * applies the same code check as getCertificate and binds the whole data object to
     * UserDefinedCertDto. Null data raises GET_USERDEFINED_FAIL.
     */
    public static UserDefinedCertDto getUserDefinedCert(UserDefinedReq userDefinedReq)
            throws Exception
    {
        
        log.info(HikLog.toLog(HikLog.message("connect get userDefined certificate ",
                new String[] {})));
        //1 拼接url
        String url = caAddress + userDefinedCertificateUrl;
        //2 将userDefinedReq请求的参数转换成json字符串
        String jsontext = JsonUtils.object2Json(userDefinedReq);
        
        // A null conversion result is sent as an empty body.
        jsontext = (jsontext==null?"":jsontext);
        // 获得证书
        String result = HttpClientSSLUtils.doPostDefaultSecurityEx(url, jsontext);
        
        // A missing code or any value other than "0" throws with the server's msg and code.
        String code = JsonUtils.getRestData(result, String.class, CODE);

        if (code == null || !"0".equals(code))
        {
            String msg = JsonUtils.getRestData(result, String.class, MSG);

            log.warn(HikLog.toLog(code, msg));

            throw new BicRuntimeException(msg, code);
        }

        // Unlike getCertificate, the whole data object is mapped into the DTO.
        UserDefinedCertDto userDefinedCertDto = JsonUtils.getRestData(result,
                UserDefinedCertDto.class, DATA);
        
        // A successful code with absent or null data is reported as GET_USERDEFINED_FAIL, not with
        // the server's code.
        if (userDefinedCertDto == null)
        {
            log.warn(HikLog.toLog(
                    HikLog.message("get userDefined certificate response error.",
                            new String[] { "response" })), result);

            throw new BicRuntimeException("get userDefined certificate.",
                    ErrorCode.GET_USERDEFINED_FAIL);
        }
        
        
        log.info(HikLog.toLog(HikLog.message("get userDefined certificate from CA server success.",
                new String[] {})));
        
        return userDefinedCertDto;
        
        
    }
    
}
