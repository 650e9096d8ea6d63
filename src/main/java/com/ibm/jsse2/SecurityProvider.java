/*
 * Registers one TrustManagerFactory service per validator type. When
 * TrustManagerFactory.getInstance asks for one of these algorithms, the JCA calls the service's
 * newInstance, which hands the service's own algorithm name to the factory as its type.
 */
package com.ibm.jsse2;

import java.security.Provider;

import com.ibm.jsse2.util.ChainBuilder;

/*
 * The provider of this library: a TrustManagerFactory for each validator
 * type, "Simple" and "PKIX".
 */
public final class SecurityProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public SecurityProvider() {
        super("Security", "1.0", "X.509 trust managers (Simple and PKIX chain validation)");
        // The type constants double as the service algorithm names, so getInstance("Simple",
        // provider) yields a factory of type Simple.
        for (String type : new String[] {ChainBuilder.TYPE_SIMPLE, ChainBuilder.TYPE_PKIX}) {
            putService(new Service(this, "TrustManagerFactory", type,
                    CertPathTrustManagerFactory.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    // Ignores the parameter and builds a new factory on every call.
                    return new CertPathTrustManagerFactory(getAlgorithm());
                }
            });
        }
    }
}
