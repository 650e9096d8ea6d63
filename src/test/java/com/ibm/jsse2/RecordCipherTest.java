/*
 * Round-trips records through RecordCipher for the null, RC4 and AES-CBC suites under TLS 1.0 and
 * 1.2, over both byte arrays and ByteBuffers. It also builds malformed AES-CBC records with the
 * plain JCE to show that decryption refuses bad padding. Each encrypter and decrypter pair is made
 * from the same key and IV and then used for two records in a row, so whatever state they keep
 * between records must stay in step. A suite that RecordCipher.create does not accept surfaces as
 * NoSuchAlgorithmException.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/* Record protection with RecordCipher, and its padding checks. */
class RecordCipherTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final IvParameterSpec IV = new IvParameterSpec("fedcba9876543210".getBytes(StandardCharsets.US_ASCII));
    private static final byte APPLICATION_DATA = 23;

    /**
     * Builds one direction of a cipher; RC4 gets a key under its own algorithm name, and suites
     * with an ivSize of 0 get no IV at all.
     */
    static RecordCipher cipher(ProtocolVersion version, CipherSuites.CipherSuite suite, boolean encrypt)
            throws NoSuchAlgorithmException {
        SecretKey key = new SecretKeySpec(KEY, suite == CipherSuites.RC4 ? "RC4" : "AES");
        return RecordCipher.create(version, suite, key, suite.ivSize == 0 ? null : IV, null, encrypt);
    }

    @Test
    void decryptGivesBackWhatEncryptGave() throws Exception {
        byte[] data = "a record of application data".getBytes(StandardCharsets.US_ASCII);
        for (ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.TLS10, ProtocolVersion.TLS12}) {
            for (CipherSuites.CipherSuite suite : new CipherSuites.CipherSuite[] {
                    CipherSuites.NULL_CIPHER, CipherSuites.RC4, CipherSuites.AES_CBC}) {
                RecordCipher encrypter = cipher(version, suite, true);
                RecordCipher decrypter = cipher(version, suite, false);
                for (int record = 0; record < 2; record++) {
                    /**
                     * The 64 spare bytes leave room for what encryption adds, since encrypt works
                     * in place and returns the grown record length.
                     */
                    byte[] buf = Arrays.copyOf(data, data.length + 64);
                    int length = encrypter.encrypt(buf, 0, data.length, APPLICATION_DATA);
                    if (suite != CipherSuites.NULL_CIPHER) {
                        // The ciphertext must differ from the plaintext; the null cipher is exempt
                        // from this check.
                        assertEquals(false, Arrays.equals(data, Arrays.copyOf(buf, data.length)), suite + " encrypts");
                    }
                    /**
                     * decrypt also works in place and returns the plaintext length, which the copy
                     * then trims to.
                     */
                    int back = decrypter.decrypt(buf, 0, length, 0, APPLICATION_DATA);
                    assertArrayEquals(data, Arrays.copyOf(buf, back), version + " " + suite);

                    ByteBuffer bb = ByteBuffer.allocate(data.length + 64);
                    bb.put(data).flip();
                    encrypter.encryptBuffer(bb, APPLICATION_DATA);
                    /**
                     * flip turns the record that was just written into the readable range handed
                     * to decryptBuffer.
                     */
                    bb.flip();
                    back = decrypter.decryptBuffer(bb, 0, APPLICATION_DATA);
                    assertEquals(data.length, back, version + " " + suite);
                    /**
                     * Rewinding to 0 and reading what remains means decryptBuffer must leave the
                     * limit exactly at the end of the plaintext.
                     */
                    bb.position(0);
                    byte[] got = new byte[bb.remaining()];
                    bb.get(got);
                    assertArrayEquals(data, got, version + " " + suite);
                }
            }
        }
    }

    @Test
    void refusesBadPadding() throws Exception {
        // In TLS padding the last byte gives the pad length and every pad byte repeats it, so
        // bytes 28 to 31 should all be 3; byte 29 breaks that.
        byte[] mismatched = new byte[32];
        Arrays.fill(mismatched, 28, 32, (byte) 3);
        mismatched[29] = 2;
        // A last byte of 40 claims more padding than the 32-byte record holds.
        byte[] longerThanRecord = new byte[32];
        longerThanRecord[31] = (byte) 40;
        for (ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.TLS10, ProtocolVersion.TLS12}) {
            assertBadPadding(version, mismatched);
            assertBadPadding(version, longerThanRecord);
        }
        // TLS 1.1 and later: no room for the explicit IV block
        assertBadPadding(ProtocolVersion.TLS12, new byte[16]);
    }

    // an AES CBC record of the given plaintext, padding included, encrypted with the JCE directly
    private static void assertBadPadding(ProtocolVersion version, byte[] plaintext) throws Exception {
        Cipher jce = Cipher.getInstance("AES/CBC/NoPadding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), IV);
        // With NoPadding, the test's own trailing bytes serve as the TLS padding, and the key and
        // IV match cipher(), so the record decrypts to exactly this plaintext.
        byte[] record = jce.doFinal(plaintext);
        // A fresh decrypter and a cloned record are used for each path, so neither call sees the
        // effects of the other.
        assertThrows(BadPaddingException.class, () -> cipher(version, CipherSuites.AES_CBC, false)
                .decrypt(record.clone(), 0, record.length, 0, APPLICATION_DATA), version.toString());
        assertThrows(BadPaddingException.class, () -> cipher(version, CipherSuites.AES_CBC, false)
                .decryptBuffer(ByteBuffer.wrap(record.clone()), 0, APPLICATION_DATA), version.toString());
    }

    @Test
    void refusesSuiteThatIsNotAllowed() {
        // A CipherSuite constructed here, rather than one of the CipherSuites constants, is
        // refused by create even with an AES/CBC transformation.
        CipherSuites.CipherSuite refused = new CipherSuites.CipherSuite("AES_CBC", "AES/CBC/NoPadding", true, 16, false);
        assertThrows(NoSuchAlgorithmException.class, () -> cipher(ProtocolVersion.TLS12, refused, true));
    }
}
