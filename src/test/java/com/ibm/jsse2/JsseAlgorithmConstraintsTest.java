/*
 * Checks that JsseAlgorithmConstraints permits a signature algorithm only when it is in the given
 * allow list, matched without regard to case, and only when any AlgorithmConstraints set on the
 * socket's or engine's SSLParameters also permit it. The parameter constraints are set on the
 * engine before the constraints object is built from that engine.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/* The allow list of the session's signature algorithms and the constraints of the SSLParameters. */
class JsseAlgorithmConstraintsTest {

    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);
    private static final String[] ALLOWED = {"SHA256withRSA", "SHA384withRSA"};

    @Test
    void allowListAndParameterConstraints() throws Exception {
        PublicKey key = Certs.LEAF_KEYS.getPublic();
        SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
        JsseAlgorithmConstraints constraints = new JsseAlgorithmConstraints(socket, ALLOWED, false);
        // A lower-case name still passes, so the allow list comparison ignores case.
        assertTrue(constraints.permits(SIGNATURE, "sha256withrsa", null));
        assertFalse(constraints.permits(SIGNATURE, "SHA1withRSA", null));
        // The overload that also takes a key is still refused when the algorithm name is off the
        // list.
        assertFalse(constraints.permits(SIGNATURE, "SHA1withRSA", key, null));
        // A check with only a key and no algorithm name is permitted for the leaf key.
        assertTrue(constraints.permits(SIGNATURE, key));
        // An empty allow list refuses even an algorithm that ALLOWED accepts.
        assertFalse(new JsseAlgorithmConstraints(socket, new String[0], false).permits(SIGNATURE, "SHA256withRSA", null));
        // An empty primitive set is rejected as an argument rather than answered with false.
        assertThrows(IllegalArgumentException.class,
                () -> constraints.permits(EnumSet.noneOf(CryptoPrimitive.class), "SHA256withRSA", null));

        SSLEngine engine = SSLContext.getDefault().createSSLEngine();
        SSLParameters params = engine.getSSLParameters();
        // setSSLParameters must run before the constructor below for the refusing constraints to
        // be seen.
        params.setAlgorithmConstraints(Certs.refusing("SHA384withRSA"));
        engine.setSSLParameters(params);
        JsseAlgorithmConstraints withParams = new JsseAlgorithmConstraints(engine, ALLOWED, false);
        assertTrue(withParams.permits(SIGNATURE, "SHA256withRSA", key, null));
        // SHA384withRSA is on the allow list, but the parameter constraints refuse it, so both
        // sources must agree.
        assertFalse(withParams.permits(SIGNATURE, "SHA384withRSA", null));
        // The constructor without an allow list still applies the parameter constraints.
        assertFalse(new JsseAlgorithmConstraints(engine, false).permits(SIGNATURE, "SHA384withRSA", key, null));
    }
}
