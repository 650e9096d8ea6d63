/*
 * Test fixtures: RSA and EC key pairs, certificates built and signed with Bouncy Castle, PKCS12
 * stores of trusted entries, trust managers taken from SecurityProvider, and AlgorithmConstraints
 * that refuse one name. The three RSA key pairs are made once, when the class loads, and are
 * shared by every test, so each test builds its chain from them with fresh certificates. Serial
 * numbers come from one static counter that increases with each certificate.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/* Keys, certificates and trust managers made at test time. */
public final class Certs {

    /**
     * Milliseconds in a day. As a long, it makes daysLeft * DAY a long product.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    private static long serial = 1;

    public static final KeyPair ROOT_KEYS = rsa(2048);
    public static final KeyPair CA_KEYS = rsa(2048);
    public static final KeyPair LEAF_KEYS = rsa(2048);

    /**
     * Checked exceptions become IllegalStateException because this method runs inside the static
     * field initializers.
     */
    public static KeyPair rsa(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static KeyPair ec(String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    /* A certificate valid until daysLeft from now (negative: expired); ca adds basicConstraints CA. */
    public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer,
            String sigAlg, boolean ca, boolean keyCertSign, int daysLeft) throws Exception {
        long now = System.currentTimeMillis();
        // Valid from 30 days ago until daysLeft days from now. daysLeft 30 gives a 60-day window;
        // -1 gives one that ended a day ago.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(serial++), new Date(now - 30 * DAY), new Date(now + daysLeft * DAY),
                new X500Name(subject), key);
        if (ca) {
            // A critical basicConstraints extension with cA true and no path length limit.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        // keyUsage is always present and critical. A signing CA gets keyCertSign plus
        // digitalSignature; otherwise the certificate gets digitalSignature plus keyEncipherment.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyCertSign
                ? KeyUsage.keyCertSign | KeyUsage.digitalSignature
                : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        // sigAlg must be a name JcaContentSignerBuilder knows, and it must fit the signer's key
        // type.
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder(sigAlg).build(signer)));
    }

    public static X509Certificate root(KeyPair keys, String name) throws Exception {
        // Self-signed: subject and issuer are the same name, and the key signs its own certificate
        // as a CA with keyCertSign, valid for one year.
        return cert(name, keys.getPublic(), name, keys.getPrivate(), "SHA256withRSA", true, true, 365);
    }

    public static KeyStore store(X509Certificate... trusted) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and null password makes an empty store.
        store.load(null, null);
        for (int i = 0; i < trusted.length; i++) {
            // Aliases trusted0, trusted1 and so on, in argument order, all as trusted-certificate
            // entries.
            store.setCertificateEntry("trusted" + i, trusted[i]);
        }
        return store;
    }

    /* The trust manager of the given type, as the provider gives it. */
    public static X509ExtendedTrustManager trustManager(String type, KeyStore store) throws Exception {
        // Uses a new provider instance each time, passed directly, so no global registration is
        // needed.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(type, new SecurityProvider());
        factory.init(store);
        // Only the first manager is returned, and the cast requires it to be an
        // X509ExtendedTrustManager.
        return (X509ExtendedTrustManager) factory.getTrustManagers()[0];
    }

    /* Constraints that refuse one algorithm. */
    public static AlgorithmConstraints refusing(String refused) {
        return new AlgorithmConstraints() {
            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
                // A case-insensitive match on the name alone: refusing("SHA1withRSA") also rejects
                // "SHA1WITHRSA". Primitives and parameters are ignored.
                return !refused.equalsIgnoreCase(algorithm);
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                // Every key passes; only algorithm names are ever refused.
                return true;
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                    AlgorithmParameters parameters) {
                // The key is ignored, so this form also decides by name only.
                return permits(primitives, algorithm, parameters);
            }
        };
    }
}
