/*
 * Validates certificate chains presented by TLS clients or servers against a set of trust anchors,
 * held either as certificates loaded from a key store or inside PKIX builder parameters. Each
 * public check method funnels into one of two private checkTrusted methods. These pick a client or
 * server ChainBuilder, optionally verify the peer host name, derive algorithm constraints from the
 * socket's or engine's handshake session, validate the chain, and then apply the FIPS-mode chain
 * policy. The two verifiers are shared across threads through volatile fields and double-checked
 * locking, while trustedCerts and builderParams are fixed at construction.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.ChainBuilder;
import com.ibm.jsse2.util.ChainConstraints;
import com.ibm.jsse2.util.EndpointChecker;
import com.ibm.jsse2.util.TrustedCertificates;

/**
 * Implements both the extended and the plain trust manager interfaces, so callers without a socket
 * or engine reach the same checks with a null context, which skips endpoint and constraint setup.
 */
final class CertPathTrustManager extends X509ExtendedTrustManager implements X509TrustManager {

    /**
     * Forwarded to the ChainBuilder factory every time a verifier is created.
     */
    private final String providerName;

    /**
     * Anchors returned by getAcceptedIssuers and printed by logCertificates; taken from the key
     * store, or read back from the verifier when builder parameters are given.
     */
    private final Collection<X509Certificate> trustedCerts;

    /**
     * Decides which ChainBuilder factory createVerifier uses: null selects forTrustedCertificates,
     * non-null selects forBuilderParameters.
     */
    private final PKIXBuilderParameters builderParams;

    /**
     * Built on the first client-chain check under the instance lock; volatile so that a thread
     * seeing a non-null reference outside the lock sees a fully published verifier.
     */
    private volatile ChainBuilder clientVerifier;

    /**
     * Set eagerly by the builder-parameters constructor and lazily by getVerifier otherwise.
     */
    private volatile ChainBuilder serverVerifier;

    /**
     * May be null, so every diagnostic output is guarded by a null check plus Debug.isOn.
     */
    private static final Debug debug;

    /**
     * Message and option-name table indexed by fixed positions throughout the class; filled once
     * when the class is initialised.
     */
    private static final String[] strings;

    static {
        // Every entry passes through both decoding stages, and the table is stored in strings
        // before the debug lookup runs.
        String[] decoded = new String[23];
        decoded[0] = decodeString(decodeChars(""));
        decoded[1] = decodeString(decodeChars(""));
        decoded[2] = decodeString(decodeChars(""));
        decoded[3] = decodeString(decodeChars(""));
        decoded[4] = decodeString(decodeChars(""));
        decoded[5] = decodeString(decodeChars(""));
        decoded[6] = decodeString(decodeChars(""));
        decoded[7] = decodeString(decodeChars(""));
        decoded[8] = decodeString(decodeChars(""));
        decoded[9] = decodeString(decodeChars(""));
        decoded[10] = decodeString(decodeChars(""));
        decoded[11] = decodeString(decodeChars(""));
        decoded[12] = decodeString(decodeChars(""));
        decoded[13] = decodeString(decodeChars(""));
        decoded[14] = decodeString(decodeChars(""));
        decoded[15] = decodeString(decodeChars(""));
        decoded[16] = decodeString(decodeChars(""));
        decoded[17] = decodeString(decodeChars(""));
        decoded[18] = decodeString(decodeChars(""));
        decoded[19] = decodeString(decodeChars(""));
        decoded[20] = decodeString(decodeChars(""));
        decoded[21] = decodeString(decodeChars(""));
        decoded[22] = decodeString(decodeChars(""));
        strings = decoded;
        debug = Debug.getInstance(decodeString(decodeChars("")));
    }
    
    /**
     * Leaves both verifiers null; each is created on the first check for its side.
     */
    CertPathTrustManager(String providerName, KeyStore keyStore) throws KeyStoreException {
        this.providerName = providerName;
        this.builderParams = null;
        // A null key store yields an empty, immutable anchor set rather than an exception.
        if (keyStore == null) {
            this.trustedCerts = Collections.emptySet();
        } else {
            this.trustedCerts = TrustedCertificates.fromKeyStore(keyStore);
        }
        // Must run after trustedCerts is assigned, since it iterates that collection.
        logCertificates();
    }
    
    /**
     * The server verifier is built here because the anchor set can only be read from it; the
     * client verifier is still created lazily.
     */
    CertPathTrustManager(String providerName, PKIXBuilderParameters builderParams) {
        this.providerName = providerName;
        this.builderParams = builderParams;
        ChainBuilder verifier = createVerifier(strings[4]);
        this.trustedCerts = verifier.getTrustedCertificates();
        this.serverVerifier = verifier;
        logCertificates();
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Passing a null socket makes checkTrusted skip host name verification and validate with
        // null constraints.
        checkTrusted(chain, authType, (Socket)null, true);
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, (Socket)null, false);
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Copies into a new array sized to the set, so changes to the returned array do not alter
        // trustedCerts.
        X509Certificate[] acceptedIssuers = new X509Certificate[this.trustedCerts.size()];
        this.trustedCerts.toArray(acceptedIssuers);
        return acceptedIssuers;
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkTrusted(chain, authType, socket, true);
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkTrusted(chain, authType, socket, false);
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        checkTrusted(chain, authType, engine, true);
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        checkTrusted(chain, authType, engine, false);
    }
    
    /**
     * Rejects a null or empty chain or authType with IllegalArgumentException rather than
     * CertificateException, before any verifier is touched.
     */
    private ChainBuilder getVerifier(X509Certificate[] chain, String authType, boolean isClient) {
        if (chain == null || chain.length == 0)
            throw new IllegalArgumentException(strings[11]); 
        if (authType == null || authType.length() == 0)
            throw new IllegalArgumentException(strings[12]); 
        ChainBuilder chainBuilder = null;
        // Double-checked locking: the volatile field is read once, then re-read under the lock, so
        // concurrent first calls create at most one verifier per side. Example: the first client
        // check after the key-store constructor finds null twice and stores
        // createVerifier(strings[13]).
        if (isClient) {
            chainBuilder = this.clientVerifier;
            if (chainBuilder == null)
                synchronized (this) {
                    chainBuilder = this.clientVerifier;
                    if (chainBuilder == null)
                    chainBuilder = this.clientVerifier = createVerifier(strings[13]);
                } 
        } else {
            chainBuilder = this.serverVerifier;
            if (chainBuilder == null)
                synchronized (this) {
                    chainBuilder = this.serverVerifier;
                    if (chainBuilder == null)
                    chainBuilder = this.serverVerifier = createVerifier(strings[4]);
                } 
        } 
        return chainBuilder;
    }
    
    /**
     * Socket path: select the verifier, gather handshake context, validate, apply policy, then
     * optionally print the chain's last certificate.
     */
    private void checkTrusted(X509Certificate[] chain, String authType, Socket socket, boolean isClient) throws CertificateException {
        ChainBuilder chainBuilder = getVerifier(chain, authType, isClient);
        JsseAlgorithmConstraints constraints = null;
        // Only a connected SSLSocket contributes context; a plain or unconnected socket leaves
        // constraints null and no host name check is done.
        if (socket != null && socket.isConnected() && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket)socket;
            SSLSession session = sslSocket.getHandshakeSession();
            // Without a handshake session there is no peer host or protocol to work from, so the
            // check fails as a certificate error.
            if (session == null)
                throw new CertificateException(strings[15]); 
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            String identificationAlgorithm = sslParameters.getEndpointIdentificationAlgorithm();
            // Host name matching is done only when an identification algorithm is configured, and
            // always against the leaf certificate chain[0].
            if (identificationAlgorithm != null && identificationAlgorithm.length() != 0)
                verifyEndpoint(session.getPeerHost(), chain[0], identificationAlgorithm); 
            ProtocolVersion protocolVersion = ProtocolVersion.fromName(session.getProtocol());
            // At or above SIGNATURE_ALGORITHMS_MIN, and with an extended session, the constraints
            // also carry the locally supported signature algorithms; in every other case they are
            // built from the socket alone.
            if (protocolVersion.version >= ProtocolVersion.SIGNATURE_ALGORITHMS_MIN.version) {
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extendedSession = (ExtendedSSLSession)session;
                    String[] signatureAlgorithms = extendedSession.getLocalSupportedSignatureAlgorithms();
                    constraints = new JsseAlgorithmConstraints(sslSocket, signatureAlgorithms, false);
                } else {
                    constraints = new JsseAlgorithmConstraints(sslSocket, false);
                } 
            } else {
                constraints = new JsseAlgorithmConstraints(sslSocket, false);
            } 
        } 
        X509Certificate[] validatedChain = null;
        // Client chains are validated with a null authType, while server chains pass the caller's
        // authType through to ChainBuilder.validate.
        if (isClient) {
            validatedChain = buildChain(chainBuilder, chain, constraints, null);
        } else {
            validatedChain = buildChain(chainBuilder, chain, constraints, authType);
        } 
        // Runs only after validation returns; a CertificateException from buildChain means no
        // policy check happens.
        checkConstraints(validatedChain, constraints);
        if (debug != null && Debug.isOn(strings[6])) {
            System.out.println(strings[14]);
            System.out.println(validatedChain[validatedChain.length - 1]);
        } 
    }
    
    /**
     * Mirrors the socket path, but any non-null engine qualifies, since an engine has no connected
     * state to test.
     */
    private void checkTrusted(X509Certificate[] chain, String authType, SSLEngine engine, boolean isClient) throws CertificateException {
        ChainBuilder chainBuilder = getVerifier(chain, authType, isClient);
        JsseAlgorithmConstraints constraints = null;
        if (engine != null) {
            SSLSession session = engine.getHandshakeSession();
            if (session == null)
                throw new CertificateException(strings[15]); 
            SSLParameters sslParameters = engine.getSSLParameters();
            String identificationAlgorithm = sslParameters.getEndpointIdentificationAlgorithm();
            if (identificationAlgorithm != null && identificationAlgorithm.length() != 0)
                verifyEndpoint(session.getPeerHost(), chain[0], identificationAlgorithm); 
            ProtocolVersion protocolVersion = ProtocolVersion.fromName(session.getProtocol());
            if (protocolVersion.version >= ProtocolVersion.SIGNATURE_ALGORITHMS_MIN.version) {
                if (session instanceof ExtendedSSLSession) {
                    ExtendedSSLSession extendedSession = (ExtendedSSLSession)session;
                    String[] signatureAlgorithms = extendedSession.getLocalSupportedSignatureAlgorithms();
                    constraints = new JsseAlgorithmConstraints(engine, signatureAlgorithms, false);
                } else {
                    constraints = new JsseAlgorithmConstraints(engine, false);
                } 
            } else {
                constraints = new JsseAlgorithmConstraints(engine, false);
            } 
        } 
        X509Certificate[] validatedChain = null;
        if (isClient) {
            validatedChain = buildChain(chainBuilder, chain, constraints, null);
        } else {
            validatedChain = buildChain(chainBuilder, chain, constraints, authType);
        } 
        checkConstraints(validatedChain, constraints);
        if (debug != null && Debug.isOn(strings[6])) {
            System.out.println(strings[14]);
            System.out.println(validatedChain[validatedChain.length - 1]);
        } 
    }
    
    /**
     * For each anchor, prints subject, issuer, key algorithm with serial number, and validity
     * period, separated by blank lines.
     */
    private void logCertificates() {
        if (debug != null && Debug.isOn(strings[6]))
            for (X509Certificate certificate : this.trustedCerts) {
                System.out.println(strings[19]);
                System.out.println(strings[20] + certificate.getSubjectX500Principal());
                System.out.println(strings[16] + certificate.getIssuerX500Principal());
                PublicKey publicKey = certificate.getPublicKey();
                // The serial number is printed in base 16.
                System.out.println(strings[21] + publicKey.getAlgorithm() + strings[22] + certificate.getSerialNumber().toString(16));
                System.out.println(strings[18] + certificate.getNotBefore() + strings[17] + certificate.getNotAfter());
                System.out.println();
            }  
    }
    
    /**
     * The variant string is forwarded unchanged; which factory is used depends only on whether
     * builderParams was supplied.
     */
    private ChainBuilder createVerifier(String variant) {
        ChainBuilder chainBuilder = null;
        if (this.builderParams == null) {
            chainBuilder = ChainBuilder.forTrustedCertificates(this.providerName, variant, this.trustedCerts);
        } else {
            chainBuilder = ChainBuilder.forBuilderParameters(this.providerName, variant, this.builderParams);
        } 
        return chainBuilder;
    }
    
    private static X509Certificate[] buildChain(ChainBuilder chainBuilder, X509Certificate[] chain, AlgorithmConstraints constraints, String authType) throws CertificateException {
        // The second argument to validate is always null here, and the returned array is what
        // checkConstraints and the debug output use.
        return chainBuilder.validate(chain, null, constraints, authType);
    }
    
    /**
     * Package-visible static helper; returns silently for a null or empty algorithm, dispatches
     * recognised names case-insensitively to one of two EndpointChecker instances, and throws for
     * any other name with the name appended to the message.
     */
    static void verifyEndpoint(String host, X509Certificate certificate, String algorithm) throws CertificateException {
        if (algorithm == null || algorithm.length() == 0)
            return; 
        // When the host starts and ends with the given markers, its first and last characters are
        // dropped before matching; a null host skips this and is passed on as is.
        if (host != null && host.startsWith("") && host.endsWith(""))
            host = host.substring(1, host.length() - 1); 
        if (algorithm.equalsIgnoreCase(strings[1])) {
            EndpointChecker.getInstance((byte)1).match(host, certificate);
            return;
        } 
        if (algorithm.equalsIgnoreCase(strings[0]) || algorithm.equalsIgnoreCase(strings[2])) {
            EndpointChecker.getInstance((byte)2).match(host, certificate);
            return;
        } 
        throw new CertificateException(strings[3] + algorithm);
    }
    
    // Checks every certificate of the chain except the last against the configured SP800-131 or Suite B policy.
    private void checkConstraints(X509Certificate[] chain, AlgorithmConstraints constraints) throws CertificateException {
        // A one-certificate chain leaves nothing to check once the last element is excluded, so it
        // passes regardless of mode.
        if (chain.length == 1)
            return; 
        // Example: a chain of 3 certificates copies indices 0 and 1 into checkedCerts and leaves
        // index 2 out.
        X509Certificate[] checkedCerts = new X509Certificate[chain.length - 1];
        for (int i = 0; i < chain.length - 1; i++)
            checkedCerts[i] = chain[i]; 
        // SP800-131 mode 1 (strict) and mode 2 (transition) are tested before Suite B, so Suite B
        // rules apply only when the SP800-131 mode is neither value.
        if (FipsConfig.getSp800131Mode() == 1) {
            if (!ChainConstraints.isCompliant(checkedCerts, ChainConstraints.Policy.SP800_131_STRICT, constraints)) {
                if (debug != null && Debug.isOn(strings[6]))
                    System.out.println(strings[8]);
                throw new CertificateException(strings[9]);
            } 
        } else if (FipsConfig.getSp800131Mode() == 2) {
            if (!ChainConstraints.isCompliant(checkedCerts, ChainConstraints.Policy.SP800_131_TRANS, constraints)) {
                if (debug != null && Debug.isOn(strings[6]))
                    System.out.println(strings[5]);
                throw new CertificateException(strings[10]);
            } 
        } else if (FipsConfig.getSuiteBMode() != 0) {
            boolean compliant = true;
            switch (FipsConfig.getSuiteBMode()) {
                case 1:
                    // Suite B mode 1 accepts a chain that meets the 128 policy under the session
                    // constraints, or the 192 policy with no constraints; any nonzero mode other
                    // than 1 or 2 leaves compliant true.
                    compliant = ChainConstraints.isCompliant(checkedCerts, ChainConstraints.Policy.SUITEB_128, constraints) || ChainConstraints.isCompliant(checkedCerts, ChainConstraints.Policy.SUITEB_192, null);
                    break;
                case 2:
                    compliant = ChainConstraints.isCompliant(checkedCerts, ChainConstraints.Policy.SUITEB_192, constraints);
                    break;
            } 
            if (!compliant) {
                if (debug != null && Debug.isOn(strings[6]))
                    debug.println(strings[7]);
                throw new CertificateException(strings[7]);
            } 
        } 
    }

    // First stage of string table decoding: a single-character string has its character XORed with 0x2a.
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1)
                return chars;
        } while (length == 0);
        chars[0] ^= 0x2a;
        return chars;
    }

    // Second stage of string table decoding: each character is XORed with a key chosen by its position modulo 5.
    private static String decodeString(char[] chars) {
        // The early return matters because the do-while body below would otherwise index chars[0]
        // of an empty array.
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // Interned so that equal decoded strings share one instance.
        return (new String(chars)).intern();
    }
}
