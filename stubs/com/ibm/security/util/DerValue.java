/*
 * Stand-in for the DER value of the Java runtime this code was first written
 * for. The JDK's own sun.security.util.DerValue does the work.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue extends sun.security.util.DerValue {

    public DerValue(byte[] encoding) throws IOException {
        super(encoding);
    }
}
