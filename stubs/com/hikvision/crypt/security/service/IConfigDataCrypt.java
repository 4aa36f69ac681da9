/*
 * Stand-in for the stored-value crypt library that the library is built against, which no
 * registry serves.
 */
package com.hikvision.crypt.security.service;

public interface IConfigDataCrypt {

    String encrypt(String text);

    String decrypt(String text);
}
