/*
 * Stand-in for the X.509 certificate implementation of the Java runtime this
 * code was first written for. Certificates here come from the JDK's own
 * certificate factory, so none is of this class; isSelfIssued does its work.
 */
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {

    public abstract Object getExtension(ObjectIdentifier id);

    public static boolean isSelfIssued(X509Certificate cert) {
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }
}
