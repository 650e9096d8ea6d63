/*
 * Checks ChainConstraints.isCompliant on one-certificate chains against each Policy, varying the
 * certificate's key and its signature algorithm. It then adds an extra AlgorithmConstraints that
 * must also pass. Every certificate is signed by one fixed key per algorithm family, so only the
 * subject key and the signature algorithm change between cases.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.Certs;
import com.ibm.jsse2.util.ChainConstraints.Policy;

/* The rules of the SP 800-131 and Suite B policies. */
class ChainConstraintsTest {

    private static final KeyPair SIGNER = Certs.ROOT_KEYS;
    /**
     * Built once at class load; ec() wraps the checked exception so that a static initializer can
     * call it.
     */
    private static final KeyPair EC_SIGNER = ec("secp384r1");

    private static KeyPair ec(String curve) {
        try {
            return Certs.ec(curve);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void assertCompliance(boolean expected, Policy policy, KeyPair keys, String sigAlg)
            throws Exception {
        // The signing key must match the algorithm family, and the name suffix picks it: ECDSA
        // uses the P-384 key, anything else uses the RSA root key.
        KeyPair signer = sigAlg.endsWith("ECDSA") ? EC_SIGNER : SIGNER;
        X509Certificate cert = Certs.cert("CN=c", keys.getPublic(), "CN=s", signer.getPrivate(), sigAlg,
                false, false, 30);
        // Passing null adds no constraints beyond the policy.
        assertEquals(expected, ChainConstraints.isCompliant(new X509Certificate[] {cert}, policy, null),
                policy + " " + keys.getPublic().getAlgorithm() + " " + sigAlg);
    }

    @Test
    void sp800131() throws Exception {
        KeyPair rsa1024 = Certs.rsa(1024);
        KeyPair p256 = ec("secp256r1");
        assertCompliance(true, Policy.SP800_131_STRICT, Certs.LEAF_KEYS, "SHA256withRSA");
        // SHA-224 with a P-256 key passes strict mode.
        assertCompliance(true, Policy.SP800_131_STRICT, p256, "SHA224withECDSA");
        assertCompliance(false, Policy.SP800_131_STRICT, rsa1024, "SHA256withRSA");
        assertCompliance(false, Policy.SP800_131_STRICT, Certs.LEAF_KEYS, "SHA1withRSA");
        // Transition mode accepts the 1024-bit RSA key and SHA-1 that strict refuses, but still
        // refuses a 512-bit key and MD5.
        assertCompliance(true, Policy.SP800_131_TRANS, rsa1024, "SHA1withRSA");
        assertCompliance(false, Policy.SP800_131_TRANS, Certs.rsa(512), "SHA256withRSA");
        assertCompliance(false, Policy.SP800_131_TRANS, Certs.LEAF_KEYS, "MD5withRSA");
    }

    @Test
    void suiteB() throws Exception {
        KeyPair p256 = ec("secp256r1");
        KeyPair p384 = ec("secp384r1");
        assertCompliance(true, Policy.SUITEB_128, p256, "SHA256withECDSA");
        assertCompliance(true, Policy.SUITEB_128, p384, "SHA384withECDSA");
        // Suite B 128 refuses SHA-512 even with a P-256 key, and refuses RSA outright.
        assertCompliance(false, Policy.SUITEB_128, p256, "SHA512withECDSA");
        assertCompliance(false, Policy.SUITEB_128, Certs.LEAF_KEYS, "SHA256withRSA");
        assertCompliance(true, Policy.SUITEB_192, p384, "SHA384withECDSA");
        // Suite B 192 needs both a P-384 key and SHA-384, while a P-521 key fails 128.
        assertCompliance(false, Policy.SUITEB_192, p256, "SHA384withECDSA");
        assertCompliance(false, Policy.SUITEB_192, p384, "SHA256withECDSA");
        assertCompliance(false, Policy.SUITEB_128, ec("secp521r1"), "SHA256withECDSA");
    }

    @Test
    void givenConstraintsMustPass() throws Exception {
        X509Certificate cert = Certs.cert("CN=c", Certs.LEAF_KEYS.getPublic(), "CN=s", SIGNER.getPrivate(),
                "SHA256withRSA", false, false, 30);
        X509Certificate[] chain = {cert};
        // A chain that meets the policy is refused once the given constraints refuse its signature
        // algorithm; refusing an algorithm it does not use leaves it compliant.
        assertEquals(false, ChainConstraints.isCompliant(chain, Policy.SP800_131_STRICT,
                Certs.refusing("SHA256withRSA")));
        assertEquals(true, ChainConstraints.isCompliant(chain, Policy.SP800_131_STRICT,
                Certs.refusing("SHA1withRSA")));
    }
}
