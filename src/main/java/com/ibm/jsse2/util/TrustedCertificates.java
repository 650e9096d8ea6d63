/*
 * Collects a key store's trust entries into a set. Only trusted-certificate entries count, so
 * private-key entries and their chains are skipped and non-X.509 certificates are dropped. The
 * same certificate stored under two aliases appears once, and an empty store gives an empty set.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/*
 * The trusted certificates of a key store.
 */
public final class TrustedCertificates {

    private TrustedCertificates() {
    }

    // the X.509 certificates of the store's trusted-certificate entries
    public static Set<X509Certificate> fromKeyStore(KeyStore keyStore) throws KeyStoreException {
        Set<X509Certificate> certs = new HashSet<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isCertificateEntry(alias)) {
                Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    certs.add((X509Certificate) cert);
                }
            }
        }
        return certs;
    }
}
