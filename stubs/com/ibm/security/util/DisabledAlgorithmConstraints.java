/*
 * Stand-in for the disabled algorithm constraints of the Java runtime this code
 * was first written for. The form that names a security property hands the
 * work to the JDK's own sun.security.util.DisabledAlgorithmConstraints, which
 * also reads its "keySize <" rules; the form given a list of names checks the
 * names, and the parts the decomposer gives, against that list.
 */
package com.ibm.security.util;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

public class DisabledAlgorithmConstraints implements AlgorithmConstraints {

    protected final AlgorithmDecomposer decomposer;

    private final String[] disabledAlgorithms;

    private final AlgorithmConstraints propertyConstraints;

    public DisabledAlgorithmConstraints(String securityProperty, AlgorithmDecomposer decomposer) {
        this.decomposer = decomposer;
        this.disabledAlgorithms = new String[0];
        this.propertyConstraints = new sun.security.util.DisabledAlgorithmConstraints(securityProperty, decomposer);
    }

    public DisabledAlgorithmConstraints(String[] disabledAlgorithms, AlgorithmDecomposer decomposer) {
        this.decomposer = decomposer;
        this.disabledAlgorithms = disabledAlgorithms;
        this.propertyConstraints = null;
    }

    // false when the algorithm, or a part of it that the decomposer gives, is listed
    public static boolean checkAlgorithm(String[] disabled, String algorithm, AlgorithmDecomposer decomposer) {
        Set<String> parts = decomposer.decompose(algorithm);
        for (String name : disabled) {
            if (name.equalsIgnoreCase(algorithm)) {
                return false;
            }
            for (String part : parts) {
                if (name.equalsIgnoreCase(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    // the algorithm, when one is given, and the key's algorithm must both pass the list
    protected boolean checkConstraints(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        if (algorithm != null && !algorithm.isEmpty() && !checkAlgorithm(disabledAlgorithms, algorithm, decomposer)) {
            return false;
        }
        return checkAlgorithm(disabledAlgorithms, key.getAlgorithm(), decomposer);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        if (propertyConstraints != null) {
            return propertyConstraints.permits(primitives, algorithm, parameters);
        }
        return checkAlgorithm(disabledAlgorithms, algorithm, decomposer);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        if (propertyConstraints != null) {
            return propertyConstraints.permits(primitives, key);
        }
        return checkConstraints(primitives, "", key, null);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        if (propertyConstraints != null) {
            return propertyConstraints.permits(primitives, algorithm, key, parameters);
        }
        return checkConstraints(primitives, algorithm, key, parameters);
    }
}
