/*
 * Extends the base X.509 decomposition with the parts of cipher-suite names, so a constraint on
 * one part, such as RSA or SHA256, can match a whole suite. A name is parsed as a suite only when
 * onlyX509 is false and the name starts with one of the two prefixes; everything else goes to the
 * base class unchanged.
 */
package com.ibm.jsse2;

import java.util.HashSet;
import java.util.Set;

import com.ibm.security.util.AlgorithmDecomposer;

/*
 * Decomposes TLS cipher suite names (TLS_... or SSL_...) into their key
 * exchange, cipher and MAC names, besides the X.509 algorithm names that the
 * base class decomposes.
 */
final class SslAlgorithmDecomposer extends AlgorithmDecomposer {

    private final boolean onlyX509;

    SslAlgorithmDecomposer(boolean onlyX509) {
        this.onlyX509 = onlyX509;
    }

    SslAlgorithmDecomposer() {
        this(false);
    }

    @Override
    public Set<String> decompose(String algorithm) {
        // The prefix test is case-sensitive, so a name starting "tls_" goes to the base class.
        if (onlyX509 || !(algorithm.startsWith("TLS_") || algorithm.startsWith("SSL_"))) {
            return super.decompose(algorithm);
        }
        // For TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, the set becomes ECDHE_RSA, ECDHE, RSA,
        // AES_128_CBC, AES and SHA256.
        Set<String> names = new HashSet<>();
        // Both prefixes are four characters long, so one substring drops either.
        String suite = algorithm.substring(4);
        int with = suite.indexOf("_WITH_");
        // Requiring with > 0 means a name with no _WITH_, or one that starts with it, skips the
        // key-exchange step.
        if (with > 0) {
            // key exchange, such as ECDHE_RSA: the whole and each part
            String keyExchange = suite.substring(0, with);
            names.add(keyExchange);
            for (String part : keyExchange.split("_")) {
                names.add(part);
            }
            // Skips the six characters of _WITH_.
            suite = suite.substring(with + 6);
        }
        // cipher, such as AES_128_CBC, then the MAC (TLS 1.3 suites have no key exchange)
        int mac = suite.lastIndexOf('_');
        // TLS_AES_128_GCM_SHA256 gives AES_128_GCM, AES and SHA256. A remainder with no
        // underscore, such as NULL, is added whole.
        if (mac > 0) {
            String cipher = suite.substring(0, mac);
            names.add(cipher);
            names.add(cipher.split("_")[0]);
            names.add(suite.substring(mac + 1));
        } else {
            names.add(suite);
        }
        return names;
    }
}
