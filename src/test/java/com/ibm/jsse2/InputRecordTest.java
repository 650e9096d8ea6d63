/*
 * Tests InputRecord on hand-built byte streams: a plain record delivered one byte per read, bad
 * headers and a stream that ends early, an SSLv2-format ClientHello turned into a TLS ClientHello,
 * MAC-protected records under the null and AES-CBC ciphers, and joining one record's unread bytes
 * to the next. The static helpers build the 5-byte header, a whole protected TLS 1.2 record, and a
 * stream that yields one byte per call.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

/* Reading records with InputRecord. */
class InputRecordTest {

    private static final byte HANDSHAKE = 22;
    private static final byte APPLICATION_DATA = 23;

    /**
     * Header bytes: type, major, minor, then the body length big-endian. 18 bytes of handshake
     * data give 22, 3, 3, 0, 18.
     */
    static byte[] record(byte type, int major, int minor, byte[] data) {
        byte[] record = new byte[5 + data.length];
        record[0] = type;
        record[1] = (byte) major;
        record[2] = (byte) minor;
        record[3] = (byte) (data.length >>> 8);
        record[4] = (byte) data.length;
        System.arraycopy(data, 0, record, 5, data.length);
        return record;
    }

    // a TLS 1.2 record of data and its MAC, encrypted
    static byte[] protect(byte type, byte[] data, MAC mac, RecordCipher cipher) {
        // The 64 spare bytes after data and MAC leave room for whatever the cipher adds.
        byte[] buf = new byte[5 + data.length + mac.macLength() + 64];
        System.arraycopy(data, 0, buf, 5, data.length);
        // The callers here pass a fresh MAC, so each protected record is MACed with sequence 0,
        // which matches a fresh MAC on the reading side.
        byte[] macBytes = mac.compute(type, buf, 5, data.length, false);
        System.arraycopy(macBytes, 0, buf, 5 + data.length, macBytes.length);
        // Encrypts from offset 5 in place and returns the new body length.
        int length = cipher.encrypt(buf, 5, data.length + macBytes.length, type);
        // Only the 5 header bytes of this dummy record are used. They always carry version 3.3,
        // whatever version the MAC and cipher were made for.
        byte[] header = record(type, 3, 3, new byte[length]);
        System.arraycopy(header, 0, buf, 0, 5);
        // Drops the unused spare bytes.
        return Arrays.copyOf(buf, 5 + length);
    }

    // a stream that gives one byte a read
    static InputStream inPieces(byte[] bytes) {
        return new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // At most one byte per call, so readRecord must keep reading until the header and
                // body are complete.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    static byte[] readAll(InputRecord r) {
        // Takes whatever the record still holds; the return value of read is not checked.
        byte[] bytes = new byte[r.available()];
        r.read(bytes, 0, bytes.length);
        return bytes;
    }

    @Test
    void readsRecordThatArrivesInPiecesAndHashesTheHandshake() throws Exception {
        byte[] data = "client hello bytes".getBytes(StandardCharsets.US_ASCII);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputRecord r = new InputRecord();
        r.setHandshakeHash(new HandshakeHash(digest));
        r.readRecord(inPieces(record(HANDSHAKE, 3, 3, data)), null);

        assertEquals(HANDSHAKE, r.getContentType());
        assertArrayEquals(data, readAll(r));
        // After decodePending, the digest must equal a hash of the data alone, with the 5-byte
        // header left out.
        r.decodePending();
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), digest.digest());
    }

    @Test
    void refusesBadVersionsAndEarlyEnd() {
        // Majors 2 and 4, on either side of the 3 that the other tests use, must both be refused.
        for (int major : new int[] {2, 4}) {
            byte[] record = record(HANDSHAKE, major, 0, new byte[4]);
            assertThrows(SSLException.class,
                    () -> new InputRecord().readRecord(new ByteArrayInputStream(record), null));
        }
        // Three bytes are fewer than the 5-byte header, so the stream ends early.
        byte[] cut = Arrays.copyOf(record(HANDSHAKE, 3, 3, new byte[4]), 3);
        assertThrows(EOFException.class, () -> new InputRecord().readRecord(new ByteArrayInputStream(cut), null));
    }

    // an SSLv2 ClientHello: two cipher specs, one of them SSLv3/TLS; no session id; a 16-byte challenge
    static byte[] v2Hello(int major, int minor) {
        byte[] body = {0, 6, 0, 0, 0, 16, 0x07, 0x00, (byte) 0xc0, 0x00, 0x00, 0x2f,
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        byte[] hello = new byte[5 + body.length];
        // A two-byte SSLv2 header: the high bit of the first byte is set, and the second byte
        // holds the length of everything after the header.
        hello[0] = (byte) 0x80;
        // The 3 counts the message type and the two version bytes, so a 28-byte body gives 31.
        hello[1] = (byte) (3 + body.length);
        // Message type 1, a ClientHello.
        hello[2] = 1;
        hello[3] = (byte) major;
        hello[4] = (byte) minor;
        System.arraycopy(body, 0, hello, 5, body.length);
        return hello;
    }

    @Test
    void turnsSslV2ClientHelloIntoTlsClientHello() throws Exception {
        InputRecord r = new InputRecord();
        r.setHandshakeHash(new HandshakeHash(MessageDigest.getInstance("SHA-256")));
        r.readRecord(new ByteArrayInputStream(v2Hello(3, 3)), null);

        byte[] random = new byte[32];
        // The 16-byte challenge fills the last 16 bytes of the 32-byte random, and the first 16
        // stay zero.
        for (int i = 0; i < 16; i++) {
            random[16 + i] = (byte) (i + 1);
        }
        // Handshake header, version, random, session id length, cipher suites and compression make
        // 45 bytes, so the length field holds 41.
        byte[] expected = new byte[4 + 2 + 32 + 1 + 4 + 2];
        expected[0] = 1; // client_hello
        // Only the low byte of the 3-byte length is set, since 41 fits in it.
        expected[3] = (byte) (expected.length - 4);
        expected[4] = 3;
        expected[5] = 3;
        System.arraycopy(random, 0, expected, 6, 32);
        expected[38] = 0; // no session id
        // A cipher suite list of length 2 holding the one suite that is kept, then one compression
        // method with the value 0. The hello's other cipher spec is not carried over.
        System.arraycopy(new byte[] {0, 2, 0x00, 0x2f, 1, 0}, 0, expected, 39, 6);
        assertEquals(HANDSHAKE, r.getContentType());
        assertArrayEquals(expected, readAll(r));

        InputRecord v2Only = new InputRecord();
        v2Only.setHandshakeHash(new HandshakeHash(MessageDigest.getInstance("SHA-256")));
        // A hello whose own version is 0.2 (SSL20Hello) must be refused.
        assertThrows(SSLException.class, () -> v2Only.readRecord(new ByteArrayInputStream(v2Hello(0, 2)), null));
    }

    @Test
    void decryptChecksTheMac() throws Exception {
        SecretKeySpec macKey = new SecretKeySpec(new byte[32], "HmacSHA256");
        byte[] data = "application data".getBytes(StandardCharsets.US_ASCII);
        // Each suite gets fresh MACs and ciphers on both sides, so the sequence numbers and cipher
        // states start over.
        for (CipherSuites.CipherSuite suite : new CipherSuites.CipherSuite[] {
                CipherSuites.NULL_CIPHER, CipherSuites.AES_CBC}) {
            byte[] record = protect(APPLICATION_DATA, data, new MAC("HmacSHA256", ProtocolVersion.TLS12, macKey),
                    RecordCipherTest.cipher(ProtocolVersion.TLS12, suite, true));
            InputRecord r = new InputRecord();
            r.readRecord(new ByteArrayInputStream(record), null);
            r.decrypt(new MAC("HmacSHA256", ProtocolVersion.TLS12, macKey),
                    RecordCipherTest.cipher(ProtocolVersion.TLS12, suite, false));
            assertArrayEquals(data, readAll(r), suite.toString());

            // a changed byte of the data, and of the MAC
            for (int at : new int[] {5 + 2, record.length - 1}) {
                byte[] changed = record.clone();
                changed[at] ^= 1;
                InputRecord bad = new InputRecord();
                bad.readRecord(new ByteArrayInputStream(changed), null);
                // Either change must fail with BadPaddingException, the same exception whichever
                // byte changed.
                assertThrows(BadPaddingException.class, () -> bad.decrypt(
                        new MAC("HmacSHA256", ProtocolVersion.TLS12, macKey),
                        RecordCipherTest.cipher(ProtocolVersion.TLS12, suite, false)), suite + " at " + at);
            }
        }
    }

    @Test
    void appendRecordJoinsTheUnreadBytes() throws Exception {
        byte[] first = "0123456789".getBytes(StandardCharsets.US_ASCII);
        byte[] second = "abcdef".getBytes(StandardCharsets.US_ASCII);
        InputRecord r = new InputRecord();
        r.setHandshakeHash(new HandshakeHash(MessageDigest.getInstance("SHA-256")));
        r.readRecord(new ByteArrayInputStream(record(HANDSHAKE, 3, 3, first)), null);
        // Reads 4 of the 10 bytes, leaving 456789 unread.
        r.read(new byte[4], 0, 4);
        InputRecord next = new InputRecord();
        next.readRecord(new ByteArrayInputStream(record(HANDSHAKE, 3, 3, second)), null);

        // The result is the unread rest of r followed by all of next, and next is left with
        // nothing available.
        r.appendRecord(next);
        assertArrayEquals("456789abcdef".getBytes(StandardCharsets.US_ASCII), readAll(r));
        assertEquals(0, next.available());
    }
}
