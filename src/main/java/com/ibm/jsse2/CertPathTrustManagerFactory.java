/*
 * Adapts CertPathTrustManager to the TrustManagerFactory SPI, passing the validator type it was
 * built with to every manager it makes. A manager comes either from a key store or, for the PKIX
 * type only, from PKIXBuilderParameters wrapped in CertPathTrustManagerParameters. An init call
 * must come before engineGetTrustManagers, and each successful init replaces the previous manager.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

import com.ibm.jsse2.util.ChainBuilder;

/*
 * The TrustManagerFactory of a validator type: it gives a CertPathTrustManager.
 */
final class CertPathTrustManagerFactory extends TrustManagerFactorySpi {

    /**
     * Compared case-sensitively with ChainBuilder.TYPE_PKIX, so only the exact string "PKIX"
     * accepts parameters.
     */
    private final String type;

    /**
     * Null until an engineInit succeeds. A failing engineInit(spec) throws before assigning, so it
     * leaves any earlier manager in place.
     */
    private CertPathTrustManager trustManager;

    CertPathTrustManagerFactory(String type) {
        this.type = type;
    }

    @Override
    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        trustManager = new CertPathTrustManager(type, keyStore);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // A Simple factory, a null spec, or any other parameter class falls through to the
        // exception.
        if (ChainBuilder.TYPE_PKIX.equals(type) && spec instanceof CertPathTrustManagerParameters) {
            CertPathParameters params = ((CertPathTrustManagerParameters) spec).getParameters();
            if (params instanceof PKIXBuilderParameters) {
                trustManager = new CertPathTrustManager(ChainBuilder.TYPE_PKIX, (PKIXBuilderParameters) params);
                return;
            }
        }
        throw new InvalidAlgorithmParameterException("Parameters not supported by " + type + ": " + spec);
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        if (trustManager == null) {
            throw new IllegalStateException("TrustManagerFactory is not initialized");
        }
        // Each call returns a new one-element array that holds the same manager instance.
        return new TrustManager[] {trustManager};
    }
}
