/*
 * Gates debug printing on the javax.net.debug property, which is read anew on every call. Setting
 * the property before the first check, as DebugOutputTest does in a static block, is what turns
 * output on.
 */
package com.ibm.jsse2;

import java.util.Locale;

/*
 * Debug output, switched on by the system property javax.net.debug:
 * an option is on when the property names it or "all".
 */
public final class Debug {

    private Debug() {
    }

    // an instance for the option, or null when it is off
    public static Debug getInstance(String option) {
        // Each call makes a new instance; instances carry no state, so they all print the same
        // way.
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        String property = System.getProperty("javax.net.debug");
        if (property == null) {
            return false;
        }
        property = property.toLowerCase(Locale.ROOT);
        // A case-insensitive substring test: "ssl,trustmanager" turns on the option
        // "trustmanager", and "ALL" turns on every option.
        return property.contains("all") || property.contains(option.toLowerCase(Locale.ROOT));
    }

    public void println(String message) {
        System.out.println(message);
    }
}
