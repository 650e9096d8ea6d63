/*
 * Exercises the Simple trust manager built from a store of chosen certificates. It covers chains
 * that should and should not validate, null and empty arguments, and how the factory treats
 * parameters and use before init. Certificates come from Certs using three fixed key pairs, so a
 * certificate signed by the wrong key can still carry the right issuer name. Failed validations
 * are expected as CertValidationException and argument errors as IllegalArgumentException.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.util.CertValidationException;

/* The "Simple" trust manager from a trust store, and the checks of PkixChainValidator. */
class TrustManagerTest {

    private final KeyPair rootKeys = Certs.ROOT_KEYS;
    private final KeyPair caKeys = Certs.CA_KEYS;
    private final KeyPair leafKeys = Certs.LEAF_KEYS;

    /**
     * Makes a leaf for the shared leaf key that names issuer but is signed by issuerKeys, which
     * need not belong to that issuer.
     */
    private X509Certificate leaf(String issuer, KeyPair issuerKeys) throws Exception {
        return Certs.cert("CN=leaf", leafKeys.getPublic(), issuer, issuerKeys.getPrivate(), "SHA256withRSA",
                false, false, 30);
    }

    /**
     * Each call builds a new store and trust manager, so tests never share trust anchors.
     */
    private X509ExtendedTrustManager trusting(X509Certificate... trusted) throws Exception {
        return Certs.trustManager("Simple", Certs.store(trusted));
    }

    @Test
    void trustsChainsThatLeadToTheStore() throws Exception {
        X509Certificate root = Certs.root(rootKeys, "CN=root");
        X509Certificate leaf = leaf("CN=root", rootKeys);
        X509ExtendedTrustManager tm = trusting(root);

        tm.checkServerTrusted(new X509Certificate[] {leaf, root}, "RSA");
        // The root may be left out of the chain, because the store supplies it.
        tm.checkServerTrusted(new X509Certificate[] {leaf}, "RSA");
        // Client checks follow the same rules as server checks.
        tm.checkClientTrusted(new X509Certificate[] {leaf, root}, "RSA");
        tm.checkClientTrusted(new X509Certificate[] {leaf}, "RSA");
        // the path ends at the trusted certificate, whatever follows it
        X509Certificate expiredOther = Certs.cert("CN=old", caKeys.getPublic(), "CN=old", caKeys.getPrivate(),
                "SHA256withRSA", true, true, -1);
        tm.checkServerTrusted(new X509Certificate[] {leaf, root, expiredOther}, "RSA");
        // getAcceptedIssuers returns the store's certificates, here the single root.
        assertArrayEquals(new X509Certificate[] {root}, tm.getAcceptedIssuers());
    }

    @Test
    void refusesChainsThatFailValidation() throws Exception {
        X509Certificate root = Certs.root(rootKeys, "CN=root");
        X509ExtendedTrustManager tm = trusting(root);
        // This key pair's certificate is never put in the store.
        KeyPair otherKeys = caKeys;

        // leads to no certificate of the store
        X509Certificate stranger = leaf("CN=other", otherKeys);
        assertThrows(CertValidationException.class,
                () -> tm.checkServerTrusted(new X509Certificate[] {stranger}, "RSA"));
        // names the trusted root as issuer, signed by another key
        X509Certificate forged = leaf("CN=root", otherKeys);
        assertThrows(CertValidationException.class,
                () -> tm.checkServerTrusted(new X509Certificate[] {forged, root}, "RSA"));
        // a key the JDK's certpath constraints refuse
        X509Certificate weak = Certs.cert("CN=weak", Certs.rsa(512).getPublic(), "CN=root", rootKeys.getPrivate(),
                "SHA256withRSA", false, false, 30);
        // The 512-bit key is refused even though the trusted root signed it correctly.
        assertThrows(CertValidationException.class,
                () -> tm.checkServerTrusted(new X509Certificate[] {weak, root}, "RSA"));

        // Even when this certificate is itself the only trust anchor, built with -1 in the place
        // where the others get 30 or 90, the chain through it is refused.
        X509Certificate expiredRoot = Certs.cert("CN=old", rootKeys.getPublic(), "CN=old", rootKeys.getPrivate(),
                "SHA256withRSA", true, true, -1);
        X509Certificate leafOfExpired = leaf("CN=old", rootKeys);
        assertThrows(CertValidationException.class, () -> trusting(expiredRoot)
                .checkServerTrusted(new X509Certificate[] {leafOfExpired, expiredRoot}, "RSA"));
    }

    @Test
    void intermediatesMustBeCertificateAuthorities() throws Exception {
        X509Certificate root = Certs.root(rootKeys, "CN=root");
        X509ExtendedTrustManager tm = trusting(root);
        // Both mixed settings of the two flags are refused for the middle certificate; only with
        // both set, below, does the chain pass.
        for (boolean ca : new boolean[] {true, false}) {
            X509Certificate intermediate = Certs.cert("CN=ca", caKeys.getPublic(), "CN=root", rootKeys.getPrivate(),
                    "SHA256withRSA", ca, !ca, 90);
            X509Certificate[] chain = {leaf("CN=ca", caKeys), intermediate, root};
            assertThrows(CertValidationException.class, () -> tm.checkServerTrusted(chain, "RSA"));
        }
        X509Certificate intermediate = Certs.cert("CN=ca", caKeys.getPublic(), "CN=root", rootKeys.getPrivate(),
                "SHA256withRSA", true, true, 90);
        tm.checkServerTrusted(new X509Certificate[] {leaf("CN=ca", caKeys), intermediate, root}, "RSA");
    }

    @Test
    void refusesMissingArguments() throws Exception {
        X509Certificate root = Certs.root(rootKeys, "CN=root");
        X509ExtendedTrustManager tm = trusting(root);
        X509Certificate[] chain = {root};
        // Null or empty chains and null or empty auth types are argument errors, not validation
        // failures.
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(null, "RSA"));
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(new X509Certificate[0], "RSA"));
        assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(chain, null));
        assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(chain, ""));
    }

    @Test
    void factoryRefusesOtherParametersAndUseBeforeInit() throws Exception {
        PKIXBuilderParameters params = new PKIXBuilderParameters(Certs.store(Certs.root(rootKeys, "CN=root")), null);
        // The factory is taken straight from a new SecurityProvider, not looked up among the
        // installed providers.
        TrustManagerFactory simple = TrustManagerFactory.getInstance("Simple", new SecurityProvider());
        // Asking for trust managers before init is an IllegalStateException.
        assertThrows(IllegalStateException.class, simple::getTrustManagers);
        // Simple refuses CertPathTrustManagerParameters even when they wrap PKIXBuilderParameters.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> simple.init(new CertPathTrustManagerParameters(params)));
        TrustManagerFactory pkix = TrustManagerFactory.getInstance("PKIX", new SecurityProvider());
        // PKIX refuses CertPathTrustManagerParameters holding a plain PKIXParameters built from
        // the same anchors.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> pkix.init(new CertPathTrustManagerParameters(new PKIXParameters(params.getTrustAnchors()))));
    }
}
