/*
 * Stand-in for the DER input stream of the Java runtime this code was first
 * written for. The JDK's own sun.security.util.DerInputStream does the work.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerInputStream extends sun.security.util.DerInputStream {

    public DerInputStream(byte[] data) throws IOException {
        super(data);
    }
}
