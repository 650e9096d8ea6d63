/*
 * Drives one Simple trust manager through the system properties that select the SP 800-131 and
 * Suite B modes. Because the same trust manager gives different answers as the properties change,
 * the mode is read at check time and not fixed when the trust manager is built. A leaf with a
 * 1024-bit RSA key passes only in transition mode, and when both properties are set the SP 800-131
 * one wins. The properties are global to the JVM, so clearModes removes them after each test to
 * keep the other tests unaffected.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/* The trust manager under the SP 800-131 and Suite B modes. */
class PolicyTest {

    @AfterEach
    void clearModes() {
        System.clearProperty("com.ibm.jsse2.sp800-131");
        System.clearProperty("com.ibm.jsse2.suiteB");
    }

    @Test
    void trustManagerKeepsTheConfiguredPolicy() throws Exception {
        X509Certificate root = Certs.root(Certs.ROOT_KEYS, "CN=root");
        X509Certificate strong = Certs.cert("CN=strong", Certs.LEAF_KEYS.getPublic(), "CN=root",
                Certs.ROOT_KEYS.getPrivate(), "SHA256withRSA", false, false, 30);
        X509Certificate weak = Certs.cert("CN=weak", Certs.rsa(1024).getPublic(), "CN=root",
                Certs.ROOT_KEYS.getPrivate(), "SHA256withRSA", false, false, 30);
        X509ExtendedTrustManager tm = Certs.trustManager("Simple", Certs.store(root));

        System.setProperty("com.ibm.jsse2.sp800-131", "strict");
        tm.checkServerTrusted(new X509Certificate[] {strong, root}, "RSA");
        // Under strict mode the weak leaf's 1024-bit key fails, while the strong leaf passed just
        // above.
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] {weak, root}, "RSA"));
        // SP 800-131 comes before Suite B
        System.setProperty("com.ibm.jsse2.suiteB", "128");
        System.setProperty("com.ibm.jsse2.sp800-131", "transition");
        // Suite B 128 on its own refuses an RSA chain, as shown below, yet this check passes
        // because transition mode takes precedence.
        tm.checkServerTrusted(new X509Certificate[] {weak, root}, "RSA");

        System.clearProperty("com.ibm.jsse2.sp800-131");
        // With only Suite B 128 left, even the strong RSA chain is refused.
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] {strong}, "RSA"));
        KeyPair ecRoot = Certs.ec("secp384r1");
        X509Certificate root384 = Certs.cert("CN=ec", ecRoot.getPublic(), "CN=ec", ecRoot.getPrivate(),
                "SHA384withECDSA", true, true, 365);
        X509Certificate leaf256 = Certs.cert("CN=leaf", Certs.ec("secp256r1").getPublic(), "CN=ec",
                ecRoot.getPrivate(), "SHA384withECDSA", false, false, 30);
        X509ExtendedTrustManager ecTm = Certs.trustManager("Simple", Certs.store(root384));
        // A P-256 leaf under a P-384 root, signed with SHA384withECDSA, satisfies Suite B 128.
        ecTm.checkServerTrusted(new X509Certificate[] {leaf256}, "EC");
        System.setProperty("com.ibm.jsse2.suiteB", "192");
        // Raising the mode to 192 refuses the same chain, because 192 also needs the leaf key to
        // be P-384.
        assertThrows(CertificateException.class, () -> ecTm.checkServerTrusted(new X509Certificate[] {leaf256}, "EC"));
    }
}
