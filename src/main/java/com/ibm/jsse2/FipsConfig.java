/*
 * Reads the two policy switches from system properties on every call and maps them to small ints;
 * an unset or unrecognized value maps to 0.
 */
package com.ibm.jsse2;

/*
 * The SP 800-131 and Suite B modes, from the system properties
 * com.ibm.jsse2.sp800-131 (strict | transition) and com.ibm.jsse2.suiteB (128 | 192 | false).
 */
final class FipsConfig {

    private FipsConfig() {
    }

    // 0 off, 1 strict, 2 transition
    static int getSp800131Mode() {
        String mode = System.getProperty("com.ibm.jsse2.sp800-131");
        // Case-insensitive, so "STRICT" also gives 1. A missing property gives 0, because
        // equalsIgnoreCase(null) is false.
        if ("strict".equalsIgnoreCase(mode)) {
            return 1;
        }
        return "transition".equalsIgnoreCase(mode) ? 2 : 0;
    }

    // 0 off, 1 for 128, 2 for 192
    static int getSuiteBMode() {
        String mode = System.getProperty("com.ibm.jsse2.suiteB");
        // An exact, case-sensitive match: "192" gives 2, while "false" or anything else gives 0.
        if ("128".equals(mode)) {
            return 1;
        }
        return "192".equals(mode) ? 2 : 0;
    }
}
