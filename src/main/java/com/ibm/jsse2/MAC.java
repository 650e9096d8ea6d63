/*
 * Computes the per-record HMAC and keeps the sequence number it covers. One instance must
 * therefore serve one direction only, and the writer's and reader's instances must see records in
 * the same order. The constructor fixes the key and the protocol version. blockLength and
 * minPaddingLength report the hash's block size and the least padding it appends, for callers that
 * count hash blocks.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/*
 * The TLS record MAC: an HMAC over the sequence number, the content type,
 * the protocol version, the length and the data of each record.
 */
final class MAC {

    // no MAC: length 0
    static final MAC NULL = new MAC();

    /**
     * Null only in the NULL instance.
     */
    private final Mac mac;
    private final ProtocolVersion protocolVersion;
    /**
     * Starts at 0. compute MACs with the current value and then advances it, so the first record
     * uses sequence 0.
     */
    private final SequenceNumber sequence = new SequenceNumber();
    private final int blockLength;
    private final int minPaddingLength;

    private MAC() {
        mac = null;
        protocolVersion = null;
        blockLength = 0;
        minPaddingLength = 0;
    }

    // algorithm: the JCE name of the HMAC, such as HmacSHA256
    MAC(String algorithm, ProtocolVersion protocolVersion, SecretKey key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        this.mac = Mac.getInstance(algorithm);
        this.mac.init(key);
        this.protocolVersion = protocolVersion;
        // Any name ending in 384, such as HmacSHA384, counts as SHA-384 with 128-byte blocks;
        // every other name gets 64-byte blocks.
        boolean sha384 = algorithm.endsWith("384");
        this.blockLength = sha384 ? 128 : 64;
        // The hash appends one 0x80 byte plus its length field: 1 + 8 = 9 for 64-byte-block
        // hashes, and 1 + 16 = 17 for SHA-384.
        this.minPaddingLength = sha384 ? 17 : 9;
    }

    int macLength() {
        // 0 for NULL, which has no Mac; 32 for HmacSHA256.
        return mac == null ? 0 : mac.getMacLength();
    }

    // the block length of the hash
    int blockLength() {
        return blockLength;
    }

    // the least padding the hash adds to its last block
    int minPaddingLength() {
        return minPaddingLength;
    }

    /*
     * The MAC of a record's data. Each record advances the sequence number;
     * a doPad call only runs the same MAC over the given bytes, so that a
     * record with bad padding costs the time of a good one.
     */
    byte[] compute(byte type, byte[] buf, int offset, int len, boolean doPad) {
        // The input order is fixed by TLS: the 8-byte sequence, type, major, minor, a 2-byte
        // length, then the data. The peer must build the same bytes.
        mac.update(sequence.toByteArray());
        mac.update(type);
        mac.update(protocolVersion.major);
        mac.update(protocolVersion.minor);
        // Big-endian length of the data alone: len 300 gives 0x01, 0x2C.
        mac.update((byte) (len >>> 8));
        mac.update((byte) len);
        mac.update(buf, offset, len);
        // Only a real record advances the sequence. If a doPad call advanced it, the next real
        // record would be checked against the wrong number.
        if (!doPad) {
            sequence.increment();
        }
        // doFinal also resets the Mac, so the next compute starts clean with the same key.
        return mac.doFinal();
    }
}
