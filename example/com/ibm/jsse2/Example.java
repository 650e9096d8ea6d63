/*
 * Runs two separate demonstrations in main. The first checks a PEM chain with the trust manager
 * that SecurityProvider gives for the "Simple" type, and reports the result instead of throwing
 * it. The second fills a buffer with text and its HMAC-SHA256, encrypts it in place, and only then
 * writes the 5-byte header, because the length is known only after encryption. It then reads the
 * record back with a new MAC and a decrypting RecordCipher built from the same keys and IV, so
 * that both sequence numbers start at zero.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * The host's part, and no more: checks a PEM certificate chain against a PKCS12
 * trust store with the "Simple" TrustManagerFactory, then, as a TLS engine would,
 * protects a line of text in one AES CBC application-data record (TLS 1.2) and
 * reads it back through InputRecord.
 *
 * Usage: Example <truststore.p12> <password> <chain.pem> <text>
 */
public final class Example {

    /**
     * The TLS content type of application data; it goes into both the record header and the MAC
     * input.
     */
    private static final byte APPLICATION_DATA = 23;

    public static void main(String[] args) throws Exception {
        // The explicit provider argument given to getInstance below picks this provider, whatever
        // the order of the installed ones.
        Provider provider = new SecurityProvider();
        Security.addProvider(provider);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            store.load(in, args[1].toCharArray());
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance("Simple", provider);
        factory.init(store);
        // The cast relies on the factory's only manager being an X509TrustManager.
        X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        X509Certificate[] chain;
        try (InputStream in = new FileInputStream(args[2])) {
            // Reads every certificate in the PEM file in order; chain[0], taken as the leaf, is
            // what gets printed.
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
        try {
            // "RSA" is the TLS authentication type. A failed check is caught and printed, so the
            // record part runs either way.
            trustManager.checkServerTrusted(chain, "RSA");
            System.out.println("trusted: " + chain[0].getSubjectX500Principal());
        } catch (CertificateException e) {
            System.out.println("not trusted: " + e);
        }

        SecureRandom random = new SecureRandom();
        // 16 bytes make an AES-128 key, 32 match the HmacSHA256 output size, and 16 is the AES
        // block size used for the IV.
        byte[] keyBytes = new byte[16];
        byte[] macKeyBytes = new byte[32];
        byte[] iv = new byte[16];
        random.nextBytes(keyBytes);
        random.nextBytes(macKeyBytes);
        random.nextBytes(iv);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        SecretKey macKey = new SecretKeySpec(macKeyBytes, "HmacSHA256");
        ProtocolVersion version = ProtocolVersion.TLS12;

        // the record: header, text, MAC, padding; encrypted with an explicit IV block
        byte[] text = args[3].getBytes(StandardCharsets.UTF_8);
        MAC writeMac = new MAC("HmacSHA256", version, macKey);
        // Header room, text, MAC, and 32 spare bytes for what encryption adds. For the text "hi"
        // this is 5 + 2 + 32 + 32 = 71.
        byte[] buf = new byte[5 + text.length + writeMac.macLength() + 32];
        System.arraycopy(text, 0, buf, 5, text.length);
        // MACs the text alone with sequence 0, which advances the writer's sequence to 1.
        byte[] mac = writeMac.compute(APPLICATION_DATA, buf, 5, text.length, false);
        System.arraycopy(mac, 0, buf, 5 + text.length, mac.length);
        RecordCipher encrypter = RecordCipher.create(version, CipherSuites.AES_CBC, key, new IvParameterSpec(iv),
                random, true);
        // Encrypts text and MAC in place after the header and returns the protected length.
        int length = encrypter.encrypt(buf, 5, text.length + mac.length, APPLICATION_DATA);
        // The header is written last because its length field needs the encrypted length.
        buf[0] = APPLICATION_DATA;
        buf[1] = version.major;
        buf[2] = version.minor;
        // Big-endian 16-bit length: 48 gives the bytes 0x00 and 0x30.
        buf[3] = (byte) (length >>> 8);
        buf[4] = (byte) length;

        InputRecord record = new InputRecord();
        // The stream stops at 5 + length, so the unused spare bytes are never read.
        record.readRecord(new ByteArrayInputStream(buf, 0, 5 + length), null);
        // Uses a fresh MAC, whose sequence starts at 0 as the record's did, and a cipher built for
        // decryption (false) with the same key and IV.
        record.decrypt(new MAC("HmacSHA256", version, macKey),
                RecordCipher.create(version, CipherSuites.AES_CBC, key, new IvParameterSpec(iv), random, false));
        // The bytes the record holds after decryption; the tests expect exactly the original text
        // here.
        byte[] back = new byte[record.available()];
        record.read(back, 0, back.length);
        System.out.println("record read back: " + new String(back, StandardCharsets.UTF_8));
    }
}
