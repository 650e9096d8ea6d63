/*
 * Stand-in for a key held on a PKCS#11 token (a device), from the Java runtime
 * this code was first written for. No token is rebuilt here: a key on one
 * would release it in rm().
 */
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key {

    private static final long serialVersionUID = 1L;

    // releases the key on its token
    public abstract void rm();
}
