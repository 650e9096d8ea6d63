/*
 * Stand-in for the certification path algorithm checker of the Java runtime
 * this code was first written for. The JDK's own (final)
 * sun.security.provider.certpath.AlgorithmChecker does the work.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class AlgorithmChecker extends PKIXCertPathChecker {

    private final sun.security.provider.certpath.AlgorithmChecker checker;

    public AlgorithmChecker(TrustAnchor anchor, String variant) {
        this(new sun.security.provider.certpath.AlgorithmChecker(anchor, variant));
    }

    public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints, Date date, String variant) {
        this(new sun.security.provider.certpath.AlgorithmChecker(anchor, constraints, date, variant));
    }

    public AlgorithmChecker(AlgorithmConstraints constraints, String variant) {
        this(new sun.security.provider.certpath.AlgorithmChecker(constraints, variant));
    }

    private AlgorithmChecker(sun.security.provider.certpath.AlgorithmChecker checker) {
        this.checker = checker;
        try {
            // ready to check from the trust anchor down, as a caller without init expects
            checker.init(false);
        } catch (CertPathValidatorException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        checker.init(forward);
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return checker.isForwardCheckingSupported();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return checker.getSupportedExtensions();
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        checker.check(cert, unresolvedCritExts);
    }
}
