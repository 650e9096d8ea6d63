/*
 * Judges a chain against one named policy and, optionally, an AlgorithmConstraints. isCompliant
 * walks every certificate it is given, anchor included if the caller passes it, and fails on the
 * first one whose key size, curve or signature algorithm breaks the policy or the constraints. Key
 * size is the bit length of the RSA modulus, the DSA prime or the EC group order. A key is on a
 * curve when its EC parameters equal the named curve's in all four parts, so a key with explicit
 * but identical parameters also counts.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/*
 * The SP 800-131 (strict and transition) and Suite B (128 and 192) policies
 * for the keys and signatures of certificates.
 */
public final class ChainConstraints {

    public enum Policy {SP800_131_STRICT, SP800_131_TRANS, SUITEB_128, SUITEB_192}

    /**
     * The only primitive ever asked about: names and keys are checked for signature use.
     */
    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private ChainConstraints() {
    }

    /*
     * Whether every certificate keeps the policy and, where constraints are
     * given, its signature algorithm and key pass them.
     */
    public static boolean isCompliant(X509Certificate[] certs, Policy policy, AlgorithmConstraints constraints) {
        for (X509Certificate cert : certs) {
            PublicKey key = cert.getPublicKey();
            String sigAlg = cert.getSigAlgName();
            // The name is upper-cased for the policy test only; the constraints get it exactly as
            // the certificate gives it.
            if (!keeps(policy, key, sigAlg.toUpperCase(Locale.ROOT))) {
                return false;
            }
            // Both the algorithm name and the key must pass. Parameters are passed as null, so a
            // constraint that needs them sees none.
            if (constraints != null && !(constraints.permits(SIGNATURE, sigAlg, null)
                    && constraints.permits(SIGNATURE, key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean keeps(Policy policy, PublicKey key, String sigAlg) {
        switch (policy) {
            case SP800_131_STRICT:
                // Strict: at least 224-bit EC or 2048-bit RSA/DSA, with a SHA-2 or SHA-3
                // signature. A 2048-bit RSA key signed SHA256withRSA passes; SHA1withRSA fails.
                return keySize(key) >= (key instanceof ECKey ? 224 : 2048)
                        && (sigAlg.startsWith("SHA224") || sigAlg.startsWith("SHA256")
                            || sigAlg.startsWith("SHA384") || sigAlg.startsWith("SHA512")
                            || sigAlg.startsWith("SHA3-"));
            case SP800_131_TRANS:
                // Transition: the lower floors of 160-bit EC or 1024-bit RSA/DSA, and any
                // signature except MD2 or MD5, so SHA1withRSA passes here.
                return keySize(key) >= (key instanceof ECKey ? 160 : 1024)
                        && !sigAlg.startsWith("MD2") && !sigAlg.startsWith("MD5");
            case SUITEB_128:
                // Suite B 128 accepts P-256 or P-384 keys with ECDSA over SHA-256 or SHA-384, in
                // any pairing.
                return (isOnCurve(key, "secp256r1") || isOnCurve(key, "secp384r1"))
                        && (sigAlg.equals("SHA256WITHECDSA") || sigAlg.equals("SHA384WITHECDSA"));
            default:
                // Reached only by SUITEB_192: it accepts a P-384 key with SHA384withECDSA and
                // nothing else.
                return isOnCurve(key, "secp384r1") && sigAlg.equals("SHA384WITHECDSA");
        }
    }

    // bits of an RSA, DSA or EC key; 0 for another
    private static int keySize(PublicKey key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        }
        // A DSA key without parameters counts as 0 bits.
        if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
            return ((DSAKey) key).getParams().getP().bitLength();
        }
        if (key instanceof ECKey) {
            // For EC, the group order's bit length stands for the key size, for example 256 for a
            // P-256 key.
            return ((ECKey) key).getParams().getOrder().bitLength();
        }
        // Any other key type counts as 0 bits, so it fails both SP 800-131 floors.
        return 0;
    }

    private static boolean isOnCurve(PublicKey key, String curve) {
        if (!(key instanceof ECKey)) {
            return false;
        }
        try {
            // The named curve's parameters come from an installed EC provider. If the provider
            // does not know the name, the exception turns the answer into false.
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(curve));
            ECParameterSpec named = params.getParameterSpec(ECParameterSpec.class);
            ECParameterSpec actual = ((ECKey) key).getParams();
            return named.getCurve().equals(actual.getCurve()) && named.getOrder().equals(actual.getOrder())
                    && named.getGenerator().equals(actual.getGenerator())
                    && named.getCofactor() == actual.getCofactor();
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
