/*
 * Encrypts text with the RSA public key taken from an X.509 certificate file and decrypts it with
 * an RSA private key read from a PEM file. The public encrypt method loads the key, encodes the
 * text as UTF-8, encrypts it block by block and returns Base64 text. The public decrypt method
 * reverses this: it loads the private key, Base64-decodes the input, decrypts each block and
 * rebuilds a UTF-8 string. Keys are read from disk again on every call. Checked failures are
 * logged and rethrown as BicRuntimeException, with one error code for the public-key and
 * encryption side and another for the private-key and decryption side.
 */
package com.hikvision.ca.util;

import com.hikvision.ca.exception.BicRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import log.HikLog;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertEncryptUtil {
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**默认编码字符集*/
    private static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_ENCODING);

    /**RSA密钥加密实现*/
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /**秘钥长度Size*/
    private static final int KEY_SIZE = 2048;

    /**最大加密块*/
    private static final int MAX_ENCRYPT_BLOCK = KEY_SIZE/8 -11;

    /**最大解密块*/
    private static final int MAX_DECRYPT_BLOCK = KEY_SIZE/8;


    private static final Logger  logger = LoggerFactory.getLogger(CertEncryptUtil.class);

    /**
     * [加密]
     * @param plainText
     * @return
     */
    public static String encrypt (String publicKeyPath, String plainText) {
        // 先读取公钥
        PublicKey key = getPublicKey(publicKeyPath);
        // 再进行加密
        byte[] encodeBytes = encrypt(key, plainText.getBytes(DEFAULT_CHARSET));
        // Base64 turns the binary ciphertext into text; that ciphertext is the RSA output blocks
        // joined together, 256 bytes each for a 2048-bit key.
        return Base64.encodeBase64String(encodeBytes);
    }

    /**
     * [解密]
     * @param encodedText
     * @return
     */
    public static String decrypt (String privateKeyPath, String encodedText) {
        // The private key is loaded before the Base64 input is decoded, so a missing or unreadable
        // key file is reported first even when the ciphertext is also bad.
        PrivateKey key = getPrivateKey(privateKeyPath);
        //先base64转
        byte[] bytes = new Base64().decode(encodedText);
        return decrypt(key, bytes);
    }

    /**
     * [获取公钥]
     * @param filePath
     * @return
     */
    private static PublicKey getPublicKey(String filePath) {
        PublicKey publicKey;
        File file = new File(filePath);
        FileInputStream in = null;
        try{
            // The file is parsed as an X.509 certificate rather than as a bare key, and only the
            // certificate's public key is kept.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            in = new FileInputStream(file);
            Certificate crt = cf.generateCertificate(in);
            publicKey = crt.getPublicKey();
        } catch (CertificateException e) {
            logger.error(HikLog.toLog("0x00237011","read public key fail,the reason is :"+e.getMessage()),e);
            throw new BicRuntimeException("read public key fail","0x00237011");
        } catch (FileNotFoundException e) {
            // A missing file is caught separately only to give a clearer message; both cases carry
            // the same error code.
            logger.error(HikLog.toLog("0x00237011","read public key fail,the reason is the file not exist"),e);
            throw new BicRuntimeException("read public key fail,the reason is the file not exist","0x00237011");
        }finally {
            // Closing in finally releases the file on success and failure alike; a close failure
            // is only logged, so it neither hides an earlier exception nor discards a key that was
            // already loaded.
            try{
                if (in!=null){
                    in.close();
                }
            }catch (IOException e){
                logger.warn(HikLog.toLog("close pemReader IO error"));
            }
        }
        return publicKey;
    }

    /**
     * [获取私钥]
     * @param filePath
     * @return
     */
    private static PrivateKey getPrivateKey(String filePath) {
        File file = new File(filePath);
        PrivateKey privKey = null;
        PemReader pemReader = null;
        InputStreamReader isr = null;
        try{
            // The PEM text is read as UTF-8. readPemObject returns null when the file holds no PEM
            // block, and that case is turned into an IOException so it is logged and wrapped like
            // other read failures.
            isr = new InputStreamReader(new FileInputStream(file),"UTF-8");
            pemReader = new PemReader(isr);
            PemObject pemObject = pemReader.readPemObject();
            if (pemObject == null) {
                throw new IOException("the file holds no PEM block");
            }
            byte[] pemContent = pemObject.getContent();
            // The order of these checks matters: an RSA PRIVATE KEY (PKCS#1) header also ends with
            // PRIVATE KEY, so it has to be tested first. Its content is an ASN.1 RSAPrivateKey,
            // and only the modulus and private exponent are taken from it to build the key.
            if (pemObject.getType().endsWith("RSA PRIVATE KEY")) {
                RSAPrivateKey asn1PrivKey = RSAPrivateKey.getInstance(pemContent);
                RSAPrivateKeySpec rsaPrivKeySpec = new RSAPrivateKeySpec(asn1PrivKey.getModulus(), asn1PrivKey.getPrivateExponent());
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                privKey = keyFactory.generatePrivate(rsaPrivKeySpec);
            } else if(pemObject.getType().endsWith("PRIVATE KEY")) {
                // A header ending only in PRIVATE KEY is parsed as PKCS#8, and the key inside must
                // be RSA for the RSA KeyFactory to accept it.
                PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(pemContent);
                KeyFactory kf=KeyFactory.getInstance("RSA");
                privKey= kf.generatePrivate(privKeySpec);
            }
        } catch (FileNotFoundException e) {
            logger.error(HikLog.toLog("0x00237012","read private key fail,the reason is the file not exist"),e);
            throw new BicRuntimeException("read private key fail,the reason is the file not exist","0x00237012");
        }catch (IOException e){
            logger.error(HikLog.toLog("0x00237012","read private key fail,the reason is :"+e.getMessage()),e);
            throw new BicRuntimeException("read private key fail","0x00237012");
        }catch (NoSuchAlgorithmException e){
            logger.error(HikLog.toLog("0x00237012","read private key fail,the reason is :"+e.getMessage()),e);
            throw new BicRuntimeException("read private key fail,NoSuchAlgorithmException","0x00237012");
        }catch (InvalidKeySpecException e){
            logger.error(HikLog.toLog("0x00237012","read private key fail,the reason is :"+e.getMessage()),e);
            throw new BicRuntimeException("read private key fail","0x00237012");
        }finally {
            try{
                if (isr!=null){
                    isr.close();
                }
                if (pemReader!=null){
                    pemReader.close();
                }
            }catch (IOException e){
                logger.warn(HikLog.toLog("close pemReader IO error"));
            }
        }
        // privKey is still null when the PEM type ends in neither RSA PRIVATE KEY nor PRIVATE KEY,
        // and that null is returned.
        return privKey;
    }

    /**
     * [算法加密过程]
     * @param key 公钥秘钥
     * @param plainBytes 明文
     * @return
     */
    private static byte[] encrypt(PublicKey key, byte[] plainBytes) {
        ByteArrayOutputStream out=null;
        try {
            // A new Cipher is created on each call, so concurrent callers share no cipher state.
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            int inputLen = plainBytes.length;
            // Input that fits in one block is encrypted with a single doFinal. The limit is 245
            // bytes because a 2048-bit modulus gives 256-byte blocks and PKCS#1 v1.5 padding needs
            // at least 11 of them.
            if (inputLen <= MAX_ENCRYPT_BLOCK){
                return cipher.doFinal(plainBytes);
            }
            out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段加密
            while (inputLen - offSet > 0) {
                // Longer input is cut into 245-byte pieces, and each piece is encrypted as its own
                // RSA block and appended to out. For example, 500 bytes become pieces of 245, 245
                // and 10 bytes, giving three 256-byte blocks and 768 bytes of ciphertext. doFinal
                // resets the cipher after each call, so the same instance serves every piece.
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(plainBytes, offSet, MAX_ENCRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(plainBytes, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                // The offset is recomputed from the piece count, and the loop ends once it reaches
                // inputLen.
                offSet = i * MAX_ENCRYPT_BLOCK;
            }
            return out.toByteArray();
        } catch (NoSuchAlgorithmException e) {
            logger.error(HikLog.toLog("0x00237011","rencrypt fail,the reason is : no such decryption algorithm,"+e.getMessage()),e);
            throw new BicRuntimeException("rencrypt fail,the reason is : no such decryption algorithm","0x00237011");
        } catch (NoSuchPaddingException e) {
            logger.error(HikLog.toLog("0x00237011","rencrypt fail,the reason is :"+e.getMessage()),e);
            throw new BicRuntimeException("rencrypt fail","0x00237011");
        } catch (InvalidKeyException e) {
            logger.error(HikLog.toLog("0x00237011","rencrypt fail,the reason is : decrypting the private key is illegal, please check,"+ e.getMessage()),e);
            throw new BicRuntimeException("rencrypt fail,the reason is : decrypting the private key is illegal","0x00237011");
        } catch (IllegalBlockSizeException e) {
            logger.error(HikLog.toLog("0x00237011","rencrypt fail,the reason is : Illegal ciphertext length, please check,"+ e.getMessage()),e);
            throw new BicRuntimeException("rencrypt fail,the reason is : Illegal ciphertext length","0x00237011");
        } catch (BadPaddingException e) {
            logger.error(HikLog.toLog("0x00237011","rencrypt fail,the reason is : ciphertext data is corrupt, please check,"+ e.getMessage()),e);
            throw new BicRuntimeException("rencrypt fail,the reason is : ciphertext data is corrupt","0x00237011");
        } finally{
            try{
                if (out!=null){
                    out.close();
                }
            }catch (Exception e){
                logger.warn(HikLog.toLog("close IO error"));
            }
        }
    }

    /**
     * [算法解密过程]
     * @param key 密钥秘钥
     * @param encodedText 密文
     * @return
     */
    private static String decrypt(PrivateKey key, byte[] encodedText) {
        ByteArrayOutputStream out = null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            int inputLen = encodedText.length;
            // Each piece has to be a complete RSA block. Output from encrypt is always a whole
            // number of 256-byte blocks, so input of up to 256 bytes is decrypted with one call.
            if (inputLen <= MAX_DECRYPT_BLOCK){
                return new String(cipher.doFinal(encodedText), DEFAULT_CHARSET);
            }
            out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段解密
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                    // Example: 768 bytes are decrypted as pieces at offsets 0, 256 and 512. The
                    // plaintext pieces are joined before the UTF-8 decoding, so a multi-byte
                    // character that was split across two blocks is still rebuilt correctly.
                    cache = cipher.doFinal(encodedText, offSet, MAX_DECRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(encodedText, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_DECRYPT_BLOCK;
            }
            return new String(out.toByteArray(), DEFAULT_CHARSET);
        } catch (NoSuchAlgorithmException e) {
            // Decryption failures carry the same error code as private-key loading; only the
            // message text tells the causes apart.
            logger.error(HikLog.toLog("0x00237012","rencrypt fail,the reason is : no such decryption algorithm,"+e.getMessage()),e);
            throw new BicRuntimeException("rencrypt fail,the reason is : no such decryption algorithm","0x00237012");
        } catch (NoSuchPaddingException e) {
            logger.error(HikLog.toLog("0x00237012","rencrypt fail,the reason is :"+e.getMessage()),e);
            throw new BicRuntimeException("rencrypt fail","0x00237012");
        } catch (InvalidKeyException e) {
            logger.error(HikLog.toLog("0x00237012","rencrypt fail,the reason is : decrypting the private key is illegal, please check,"+ e.getMessage()),e);
            throw new BicRuntimeException("rencrypt fail,the reason is : decrypting the private key is illegal","0x00237012");
        } catch (IllegalBlockSizeException e) {
            logger.error(HikLog.toLog("0x00237012","rencrypt fail,the reason is : Illegal ciphertext length, please check,"+ e.getMessage()),e);
            throw new BicRuntimeException("rencrypt fail,the reason is : Illegal ciphertext length","0x00237012");
        } catch (BadPaddingException e) {
            logger.error(HikLog.toLog("0x00237012","rencrypt fail,the reason is : ciphertext data is corrupt, please check,"+ e.getMessage()),e);
            throw new BicRuntimeException("rencrypt fail,the reason is : ciphertext data is corrupt","0x00237012");
        } finally{
            try{
                if (out!=null){
                    out.close();
                }
            }catch (Exception e){
                logger.warn(HikLog.toLog("close IO error"));
            }
        }
    }

}
