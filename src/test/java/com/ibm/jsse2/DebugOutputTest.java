/*
 * Turns on all debug output, captures System.out, and checks two things the trust manager prints.
 * The first is each loaded trusted certificate's subject on a line of its own; the second is the
 * full text of the certificate that a validated chain ends at.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.Test;

/* Debug output with javax.net.debug=all (this class runs in a JVM of its own). */
class DebugOutputTest {

    static {
        // Set in a static block so the property is already in place when the test first creates a
        // trust manager.
        System.setProperty("javax.net.debug", "all");
    }

    @Test
    void printsTrustedCertificatesAndTheCertificateEachChainEndsAt() throws Exception {
        X509Certificate root = Certs.root(Certs.ROOT_KEYS, "CN=root");
        X509Certificate leaf = Certs.cert("CN=leaf", Certs.LEAF_KEYS.getPublic(), "CN=root",
                Certs.ROOT_KEYS.getPrivate(), "SHA256withRSA", false, false, 30);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            X509ExtendedTrustManager tm = Certs.trustManager("Simple", Certs.store(root));
            // The whole line must equal "CN=root", not merely contain it.
            assertTrue(printed.toString("UTF-8").lines().anyMatch("CN=root"::equals), "the loaded certificate");
            // Clears the load-time output so the next assertion sees only what validation prints.
            printed.reset();
            tm.checkServerTrusted(new X509Certificate[] {leaf, root}, "RSA");
        } finally {
            // Restores the real stream even when a check throws.
            System.setOut(stdout);
        }
        // Made after the restore; the buffer keeps its bytes after System.out is switched back.
        assertTrue(printed.toString("UTF-8").contains(root.toString()), "the certificate the chain ends at");
    }
}
