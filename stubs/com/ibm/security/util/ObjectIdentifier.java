/*
 * Stand-in for the object identifier of the Java runtime this code was first
 * written for. It holds the JDK's own (final) sun.security.util.ObjectIdentifier.
 */
package com.ibm.security.util;

/**
 * equals here is identity; the runtime's class compares values.
 */
public final class ObjectIdentifier {

    private final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}
