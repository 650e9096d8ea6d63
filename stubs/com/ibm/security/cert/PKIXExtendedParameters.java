/*
 * Stand-in for the extended PKIX parameters of the Java runtime this code was
 * first written for. It is the JDK's own
 * sun.security.provider.certpath.PKIXExtendedParameters, so that the JDK's
 * PKIX implementation sees the timestamp and the validator variant.
 */
package com.ibm.security.cert;

import java.security.InvalidAlgorithmParameterException;
import java.security.Timestamp;
import java.security.cert.PKIXBuilderParameters;

public class PKIXExtendedParameters extends sun.security.provider.certpath.PKIXExtendedParameters {

    public PKIXExtendedParameters(PKIXBuilderParameters params, Timestamp timestamp, String variant)
            throws InvalidAlgorithmParameterException {
        super(params, timestamp, variant);
    }
}
