/*
 * Fetches a certificate for a caller and also offers a command-line entry point. getCertificate
 * forwards the request to CertificateService. A BicRuntimeException from there is logged as a
 * warning and rethrown. Any other exception is logged with its stack trace and replaced by a
 * BicRuntimeException carrying CA_ERROR. main fills a CertServerDto from positional arguments,
 * calls getCertificate and prints the result.
 */
package com.hikvision.ca;

import com.hikvision.ca.bean.CertInfo;
import com.hikvision.ca.bean.CertServerDto;
import com.hikvision.ca.exception.BicRuntimeException;
import com.hikvision.ca.exception.ErrorCode;
import com.hikvision.ca.service.CertificateService;

import log.HikLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ca服务调用
 * Class Name: BicCaService.java 
 */
public class BicCaService {

   private static final Logger log = LoggerFactory.getLogger(BicCaService.class);
  
   public static CertInfo getCertificate(CertServerDto certServer) throws BicRuntimeException {
        try {
            return CertificateService.getCertificate(certServer);
        } catch (BicRuntimeException e) {
            log.warn(HikLog.toLog(e.getCode(),e.getMessage()));
            // Rethrown as is, so the caller sees the code the service chose rather than CA_ERROR.
            throw e;
        } catch (Exception e) {
            log.error(
                    HikLog.toLog(ErrorCode.CA_ERROR, "ca sdk error."), e);
            throw new BicRuntimeException("ca sdk error.", ErrorCode.CA_ERROR);
        }
       
   }
   
   /**
    * 示例：args为 config.properties路径 componentId serviceNodeCode serviceType ip [pem|jks]
    */
   public static void main(String[] args) throws Exception {
       // Fewer than five arguments prints the usage text and returns without contacting any
       // service.
       if (args.length < 5) {
           System.out.println("usage: BicCaService <config.properties> <componentId> <serviceNodeCode> <serviceType> <ip> [pem|jks]");
           return;
       }
       CertServerDto certServer = new CertServerDto();
       certServer.setPath(args[0]);
       certServer.setComponentId(args[1]);
       certServer.setServiceNodeCode(args[2]);
       certServer.setServiceType(args[3]);
       certServer.setIp(args[4]);
       // The format argument is optional; without it the DTO keeps its default of pem.
       if (args.length > 5) {
           certServer.setCertType(args[5]);
       }
       CertInfo certInfo = getCertificate(certServer);
       // certChange is not part of CertInfo.toString, so it is appended here.
       System.out.println(certInfo + " certChange=" + certInfo.getCertChange());
   }
}
