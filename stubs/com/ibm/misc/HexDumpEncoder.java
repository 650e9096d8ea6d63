/*
 * Stand-in for the hex dump encoder of the Java runtime this code was first
 * written for. The JDK's own sun.security.util.HexDumpEncoder does the work.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
