/*
 * Describes the bulk ciphers the record layer can be given, such as the one passed to
 * RecordCipher.create. Each shared constant pairs a display name with a JCE transformation and the
 * record-format facts the record layer reads: whether CBC padding and an explicit IV apply, and
 * how many IV bytes there are.
 */
package com.ibm.jsse2;

/*
 * The bulk ciphers of the cipher suites that the record layer handles.
 */
final class CipherSuites {

    /**
     * Immutable; toString gives only the name, which the tests use as an assertion message.
     */
    static final class CipherSuite {
        final String name;
        final String transformation; // JCE name
        final boolean blockMode;     // CBC: padding and explicit IV
        /**
         * 16 for AES_CBC, the AES block size, and 0 for the null and stream ciphers.
         */
        final int ivSize;
        final boolean allowed;

        CipherSuite(String name, String transformation, boolean blockMode, int ivSize, boolean allowed) {
            this.name = name;
            this.transformation = transformation;
            this.blockMode = blockMode;
            this.ivSize = ivSize;
            this.allowed = allowed;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final CipherSuite NULL_CIPHER = new CipherSuite("NULL", "NULL", false, 0, true);
    static final CipherSuite RC4 = new CipherSuite("RC4", "RC4", false, 0, true);
    /**
     * NoPadding because TLS adds its own CBC padding, so the JCE cipher must not add PKCS5 padding
     * as well.
     */
    static final CipherSuite AES_CBC = new CipherSuite("AES_CBC", "AES/CBC/NoPadding", true, 16, true);
    /**
     * Not a block-mode suite by this flag, though its ivSize is nonzero.
     */
    static final CipherSuite AES_GCM = new CipherSuite("AES_GCM", "AES/GCM/NoPadding", false, 4, true);

    private CipherSuites() {
    }
}
