/*
 * Stand-in for the algorithm name decomposer of the Java runtime this code was
 * first written for. The JDK's own sun.security.util.AlgorithmDecomposer does
 * the work.
 */
package com.ibm.security.util;

public class AlgorithmDecomposer extends sun.security.util.AlgorithmDecomposer {
}
