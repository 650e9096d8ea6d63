/*
 * Defines the contract every validator keeps and picks the concrete validator for a type string.
 * The two factories map "Simple" and "PKIX" to their subclasses, fed either a collection of
 * trusted certificates or PKIX builder parameters. The type and variant are fixed at construction.
 * validationDate is package-visible state that a caller sets before calling validate.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/*
 * Validates certificate chains against trusted certificates. The type picks
 * the validator: "Simple" (PkixChainValidator) or "PKIX" (TrustAnchorChainBuilder).
 */
public abstract class ChainBuilder {

    public static final String TYPE_SIMPLE = "Simple";
    public static final String TYPE_PKIX = "PKIX";

    /**
     * A zero-length array for toArray calls; one instance can be shared because an empty array has
     * nothing to change.
     */
    static final X509Certificate[] certArrayTemplate = new X509Certificate[0];

    final String type;

    /**
     * Passed through to the subclasses as given; this class never reads it.
     */
    final String variant;

    // the date to validate at; null: now
    Date validationDate;

    ChainBuilder(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    /*
     * Validates the chain and returns it as it leads to a trusted certificate,
     * that certificate last. parameter: the TLS authentication type, or a Timestamp.
     */
    public abstract X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> additionalCerts,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException;

    public static ChainBuilder forTrustedCertificates(String type, String variant,
            Collection<X509Certificate> trustedCerts) {
        // The comparison is case-sensitive, so "simple" or any unknown string throws
        // IllegalArgumentException.
        if (TYPE_SIMPLE.equals(type)) {
            return new PkixChainValidator(variant, trustedCerts);
        }
        if (TYPE_PKIX.equals(type)) {
            return new TrustAnchorChainBuilder(variant, trustedCerts);
        }
        throw new IllegalArgumentException("Unknown validator type: " + type);
    }

    public static ChainBuilder forBuilderParameters(String type, String variant, PKIXBuilderParameters params) {
        // A Simple validator cannot use builder parameters, so only the anchors' certificates are
        // kept. Anchors given as a name and key have no certificate and are dropped, and every
        // other setting, such as the date or cert stores, is not passed on.
        if (TYPE_SIMPLE.equals(type)) {
            List<X509Certificate> trustedCerts = new ArrayList<>();
            for (TrustAnchor anchor : params.getTrustAnchors()) {
                if (anchor.getTrustedCert() != null) {
                    trustedCerts.add(anchor.getTrustedCert());
                }
            }
            return new PkixChainValidator(variant, trustedCerts);
        }
        if (TYPE_PKIX.equals(type)) {
            // A PKIX builder takes the whole parameter set.
            return new TrustAnchorChainBuilder(variant, params);
        }
        throw new IllegalArgumentException("Unknown validator type: " + type);
    }
}
