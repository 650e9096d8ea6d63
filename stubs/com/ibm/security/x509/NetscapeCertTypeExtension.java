/*
 * Stand-in for the Netscape certificate type extension of the Java runtime this
 * code was first written for. The JDK's own
 * sun.security.x509.NetscapeCertTypeExtension does the work.
 */
package com.ibm.security.x509;

import java.io.IOException;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension extends sun.security.x509.NetscapeCertTypeExtension {

    // 2.16.840.1.113730.1.1
    public static final ObjectIdentifier NetscapeCertType_Id =
            new ObjectIdentifier(sun.security.x509.NetscapeCertTypeExtension.NetscapeCertType_Id);

    public NetscapeCertTypeExtension(byte[] bits) throws IOException {
        super(bits);
    }
}
