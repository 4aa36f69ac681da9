/*
 * Unchecked exception pairing a message with a string code that is fixed at construction; the
 * tests identify failures by comparing getCode, not the message text.
 */
package com.hikvision.ca.exception;

/**
 * 组件证书获取异常，code取自ErrorCode或CA/BIC返回的code
 */
public class BicRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -4716203554939862351L;

    private final String code;

    public BicRuntimeException(String message, String code)
    {
        super(message);
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }
}
