/*
 * Carries a certificate failure as a CertificateException, with an optional reason value and the
 * certificate that failed. The reason constants are built once in the static block by passing
 * stored text through decode. Constructors differ in two ways: whether the detail message comes
 * from the caller or from the reason, and whether a cause is attached through initCause.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

@SuppressWarnings("nls")
public class CertValidationException extends CertificateException {

    /**
     * Reason values passed to the constructors and returned by getReason; each is an interned
     * String produced by decode.
     */
    public static final Object NO_PATH_FOUND;

    public static final Object UNSPECIFIED_FAILURE;
    public static final Object INVALID_CERTIFICATE;
    public static final Object CERTIFICATE_EXPIRED;
    public static final Object CERTIFICATE_NOT_YET_VALID;
    public static final Object BAD_SIGNATURE;
    public static final Object ISSUER_MISMATCH;
    public static final Object PATH_VALIDATION_FAILED;
    public static final Object UNTRUSTED_CERTIFICATE;

    /**
     * Fixed so serialized instances stay compatible with this class's serialization form.
     */
    private static final long serialVersionUID = -2752173582448460967L;

    /**
     * Null when a message-only constructor was used.
     */
    private Object reason;
    /**
     * The certificate that failed the check, or null when none was given.
     */
    private X509Certificate certificate;

    static {
        NO_PATH_FOUND = decode("");
        UNSPECIFIED_FAILURE = decode("");
        INVALID_CERTIFICATE = decode("");
        CERTIFICATE_EXPIRED = decode("");
        CERTIFICATE_NOT_YET_VALID = decode("");
        BAD_SIGNATURE = decode("");
        ISSUER_MISMATCH = decode("");
        PATH_VALIDATION_FAILED = decode("");
        UNTRUSTED_CERTIFICATE = decode("");
    }

    public CertValidationException(String message) {
        super(message);
    }

    public CertValidationException(String message, Throwable cause) {
        super(message);
        this.initCause(cause);
    }

    /**
     * Delegates with no certificate, so getCertificate returns null.
     */
    public CertValidationException(Object reason) {
        this(reason, null);
    }

    public CertValidationException(Object reason, X509Certificate cert) {
        // The reason doubles as the detail message, so it must be a String, as every constant here
        // is, or the cast throws ClassCastException.
        super((String) reason);
        this.reason = reason;
        this.certificate = cert;
    }

    public CertValidationException(Object reason, X509Certificate cert, Throwable e) {
        this(reason, cert);
        this.initCause(e);
    }

    /**
     * Keeps a caller-built message separate from the reason, so the message can add detail such as
     * a subject name while getReason still yields one of the constants.
     */
    public CertValidationException(String message, Object reason, X509Certificate cert) {
        super(message);
        this.reason = reason;
        this.certificate = cert;
    }

    public CertValidationException(String message, Object reason, X509Certificate cert, Throwable e) {
        this(message, reason, cert);
        this.initCause(e);
    }

    public Object getReason() {
        return this.reason;
    }

    public X509Certificate getCertificate() {
        return this.certificate;
    }

    /**
     * XORs character i with a mask chosen by i % 5 (positions 0 to 4 use 52, 78, 115, 120, 1), so
     * applying it twice restores the input. For example, position 7 uses 115 because 7 % 5 is 2.
     * Interning makes equal results share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 115;
                    break;
                case 3:
                    mask = 120;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
