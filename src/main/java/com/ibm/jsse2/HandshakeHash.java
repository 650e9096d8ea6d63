/*
 * Wraps a MessageDigest supplied by the caller, which accumulates every handshake byte passed to
 * update. The caller keeps the digest and calls digest() on it to read the result.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;

/*
 * Hash of the handshake messages: the record layer feeds it the handshake bytes.
 */
final class HandshakeHash {

    private final MessageDigest digest;

    HandshakeHash(MessageDigest digest) {
        this.digest = digest;
    }

    void update(byte[] b, int offset, int length) {
        digest.update(b, offset, length);
    }
}
