/*
 * Stand-in for the token crypt library that the library is built against, which no registry
 * serves.
 */
package com.hikvision.hik.crypt;

public class CryptErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptErrorException(String message) {
        super(message);
    }
}
