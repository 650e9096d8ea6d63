/*
 * Holds a record sequence counter and renders it as the 8 big-endian bytes that begin the MAC
 * input.
 */
package com.ibm.jsse2;

/*
 * A record sequence number: 64 bits, sent big-endian.
 */
final class SequenceNumber {

    private long value;

    byte[] toByteArray() {
        byte[] bytes = new byte[8];
        // Fills from the last byte: a value of 258 gives bytes ending 0x01, 0x02, with the six
        // leading bytes zero.
        for (int i = 7, shift = 0; i >= 0; i--, shift += 8) {
            bytes[i] = (byte) (value >>> shift);
        }
        return bytes;
    }

    void increment() {
        // Past Long.MAX_VALUE it wraps to Long.MIN_VALUE, whose bytes still read as the next
        // unsigned 64-bit number.
        value++;
    }
}
