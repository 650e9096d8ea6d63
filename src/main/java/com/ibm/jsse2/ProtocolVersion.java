/*
 * Represents a protocol version as its two wire bytes plus a display name, with one shared
 * constant per known version. valueOf maps wire bytes back to those constants, so known versions
 * compare by identity; an unknown pair gets a fresh instance instead. MIN, MAX and DEFAULT name
 * the supported range and the default, and fromName maps a protocol name back to its constant.
 */
package com.ibm.jsse2;

/*
 * An SSL/TLS protocol version: major and minor number and a name.
 */
final class ProtocolVersion {

    /**
     * 0x0002 splits into major 0 and minor 2, the version field of an SSLv2-format ClientHello.
     */
    static final ProtocolVersion SSL20Hello = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");
    static final ProtocolVersion TLS13 = new ProtocolVersion(0x0304, "TLSv1.3");

    static final ProtocolVersion MIN = SSL30;
    static final ProtocolVersion MAX = TLS13;
    static final ProtocolVersion DEFAULT = TLS12;

    // the first version whose handshake carries signature_algorithms
    static final ProtocolVersion SIGNATURE_ALGORITHMS_MIN = TLS12;

    /**
     * The search order for both valueOf and fromName.
     */
    private static final ProtocolVersion[] KNOWN = {SSL20Hello, SSL30, TLS10, TLS11, TLS12, TLS13};

    /**
     * Both bytes as one int, major << 8 | minor; for example, 0x0303 for TLS12.
     */
    final int version;
    final byte major;
    final byte minor;
    final String name;

    private ProtocolVersion(int version, String name) {
        this.version = version;
        // The casts keep the low 8 bits, so 0x0303 gives major 3 and minor 3.
        this.major = (byte) (version >>> 8);
        this.minor = (byte) version;
        this.name = name;
    }

    // the constant for a known version, else a new instance
    static ProtocolVersion valueOf(byte major, byte minor) {
        // The masks stop sign extension: without them, a byte 0xC0 would become -64 and corrupt
        // the combined value.
        int version = ((major & 0xff) << 8) | (minor & 0xff);
        for (ProtocolVersion known : KNOWN) {
            if (known.version == version) {
                return known;
            }
        }
        // An unknown pair such as 3 and 5 gives a new instance named "Unknown-3.5". With no equals
        // override, it never equals any other instance.
        return new ProtocolVersion(version, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
    }

    // the version for a name such as SSLSession.getProtocol() gives
    static ProtocolVersion fromName(String name) {
        // An exact, case-sensitive match: "TLSv1.2" gives TLS12, while "tlsv1.2" throws.
        for (ProtocolVersion known : KNOWN) {
            if (known.name.equals(name)) {
                return known;
            }
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
