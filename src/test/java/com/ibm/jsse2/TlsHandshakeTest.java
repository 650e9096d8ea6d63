/*
 * Runs real TLS handshakes over loopback, through both SSLSocket and SSLEngine, between a server
 * using a SunX509 key manager and a client whose only trust manager is the Simple one. The
 * contexts are built once in contexts(), and each test starts a one-shot server with serve() and
 * connects to its ephemeral port. The engine path is driven by handshake(), which loops through
 * wrap, unwrap and delegated tasks over a blocking SocketChannel. When the client refuses a
 * signature algorithm, the handshake must fail with a CertValidationException somewhere in its
 * cause chain.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.jsse2.util.CertValidationException;

/* The trust manager inside the JDK's own TLS handshakes, with a server on loopback. */
class TlsHandshakeTest {

    private static final char[] PASSWORD = "secret".toCharArray();
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * These fields are static because contexts() runs once before all the tests; leaf is what the
     * peer certificate is compared against.
     */
    private static X509Certificate leaf;
    private static SSLContext server;
    private static SSLContext client;

    @BeforeAll
    static void contexts() throws Exception {
        X509Certificate root = Certs.root(Certs.ROOT_KEYS, "CN=root");
        leaf = Certs.cert("CN=localhost", Certs.LEAF_KEYS.getPublic(), "CN=root", Certs.ROOT_KEYS.getPrivate(),
                "SHA384withRSA", false, false, 30);
        // Loading with nulls creates an empty in-memory store, and the key entry carries the chain
        // leaf then root, which is what the server presents.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", Certs.LEAF_KEYS.getPrivate(), PASSWORD, new Certificate[] {leaf, root});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD);
        server = SSLContext.getInstance("TLS");
        // Null trust managers and a null random leave the server on the provider defaults; only
        // the client's trust manager is under test.
        server.init(keyManagers.getKeyManagers(), null, null);
        client = SSLContext.getInstance("TLS");
        // The client trusts only the root, so the server's leaf must chain to it through the
        // Simple trust manager.
        client.init(null, new TrustManager[] {Certs.trustManager("Simple", Certs.store(root))}, null);
    }

    // a server on loopback for one handshake
    private static SSLServerSocket serve() throws IOException {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
        SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, LOOPBACK);
        // Accepts one connection, completes the handshake, then blocks in read until the client
        // closes, so the server stays up while the client inspects its session.
        Thread thread = new Thread(() -> {
            try (SSLSocket socket = (SSLSocket) listener.accept()) {
                socket.startHandshake();
                socket.getInputStream().read();
            } catch (IOException e) {
                // the client went away or refused the server
            }
        });
        // A daemon thread never keeps the JVM alive if the server is stuck in accept or read; the
        // caller owns the listener and closes it.
        thread.setDaemon(true);
        thread.start();
        return listener;
    }

    @Test
    void handshakeOverSocket() throws Exception {
        try (SSLServerSocket listener = serve();
                SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(LOOPBACK, listener.getLocalPort())) {
            socket.startHandshake();
            // Certificate equality shows that the server sent exactly the leaf built in
            // contexts().
            assertEquals(leaf, socket.getSession().getPeerCertificates()[0]);
        }
    }

    @Test
    void handshakeOverEngine() throws Exception {
        try (SSLServerSocket listener = serve();
                SocketChannel channel = SocketChannel.open(new InetSocketAddress(LOOPBACK, listener.getLocalPort()))) {
            // The host and port given to the engine are only hints; the bytes travel over the
            // channel opened above.
            SSLEngine engine = client.createSSLEngine("localhost", listener.getLocalPort());
            engine.setUseClientMode(true);
            handshake(engine, channel);
            assertEquals(leaf, engine.getSession().getPeerCertificates()[0]);
        }
    }

    @Test
    void refusedSignatureAlgorithmFailsTheHandshake() throws Exception {
        try (SSLServerSocket listener = serve();
                SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(LOOPBACK, listener.getLocalPort())) {
            // The constraints are set on the client socket before the handshake and refuse the
            // SHA384withRSA signature on the leaf.
            SSLParameters params = socket.getSSLParameters();
            params.setAlgorithmConstraints(Certs.refusing("SHA384withRSA"));
            socket.setSSLParameters(params);
            Throwable failure = assertThrows(SSLHandshakeException.class, socket::startHandshake);
            // Walks the cause chain because the trust manager's exception reaches the caller
            // wrapped by the SSL layer; the loop stops at null if none is found.
            while (failure != null && !(failure instanceof CertValidationException)) {
                failure = failure.getCause();
            }
            assertTrue(failure instanceof CertValidationException, "refused by the trust manager");
        }
    }

    private static void handshake(SSLEngine engine, SocketChannel channel) throws Exception {
        // All three buffers are sized from the session before the handshake starts; in gathers
        // network bytes across reads, and app takes any plaintext unwrap yields.
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        ByteBuffer in = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        ByteBuffer app = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        engine.beginHandshake();
        // Loops until the engine reports FINISHED, or NOT_HANDSHAKING once it is done.
        SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
        while (status != SSLEngineResult.HandshakeStatus.FINISHED
                && status != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            switch (status) {
                case NEED_TASK:
                    // Delegated tasks run on this thread, one after another, until the engine has
                    // none left.
                    for (Runnable task; (task = engine.getDelegatedTask()) != null;) {
                        task.run();
                    }
                    status = engine.getHandshakeStatus();
                    break;
                case NEED_WRAP:
                    out.clear();
                    // Wraps an empty source because only handshake records are produced here; the
                    // write loops because a channel write may be partial.
                    status = engine.wrap(ByteBuffer.allocate(0), out).getHandshakeStatus();
                    out.flip();
                    while (out.hasRemaining()) {
                        channel.write(out);
                    }
                    break;
                default:
                    // in stays in write mode between steps: flip for unwrap, then compact moves
                    // any unread bytes to the front. The first pass finds it empty, underflows and
                    // reads.
                    in.flip();
                    SSLEngineResult result = engine.unwrap(in, app);
                    in.compact();
                    // More bytes are read only on underflow, and a negative read means the server
                    // closed in the middle of the handshake.
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW && channel.read(in) < 0) {
                        throw new EOFException();
                    }
                    status = result.getHandshakeStatus();
            }
        }
    }
}
