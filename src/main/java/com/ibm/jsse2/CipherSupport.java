/*
 * Gives the record layer its Cipher and SecureRandom objects from the installed JCE providers, in
 * provider preference order, with no caching: every call creates a new object.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/*
 * Ciphers and randomness for the record layer, from the installed JCE providers.
 */
final class CipherSupport {

    private CipherSupport() {
    }

    static Cipher getCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }
}
