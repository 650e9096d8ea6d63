/*
 * Wraps HostnameChecker. getInstance picks the matching rules from the type byte, and match passes
 * the host and certificate on, throwing CertificateException when the certificate does not name
 * the host.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import sun.security.util.HostnameChecker;

/*
 * Checks that a certificate names the host it was presented for:
 * type 1 by the rules of TLS (HTTPS), type 2 by those of LDAP.
 */
public final class EndpointChecker {

    private final HostnameChecker checker;

    private EndpointChecker(HostnameChecker checker) {
        this.checker = checker;
    }

    public static EndpointChecker getInstance(byte type) {
        return new EndpointChecker(HostnameChecker.getInstance(type));
    }

    public void match(String host, X509Certificate cert) throws CertificateException {
        checker.match(host, cert);
    }
}
