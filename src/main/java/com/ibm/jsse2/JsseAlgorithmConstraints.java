/*
 * Combines several algorithm constraint sets into one JSSE check that permits an algorithm or key
 * only when every set that applies accepts it. Each permits overload walks the same chain in the
 * same order: an optional allow list, the constraints from the socket's or engine's SSL
 * parameters, the TLS disabled list, the legacy disabled list when enabled, and a protocol list
 * chosen from the FIPS configuration modes. The first rejection ends the walk. The static
 * initializer builds the three shared lists once, and the constructors set only per-instance
 * state: which parameter constraints and allow list apply, and whether legacy checks run.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.DisabledAlgorithmConstraints;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

final class JsseAlgorithmConstraints implements AlgorithmConstraints {
    /**
     * Shared by every instance and built once in the static initializer below; they hold no
     * per-connection state.
     */
    private static final AlgorithmConstraints tlsDisabledAlgorithms;
    private static final AlgorithmConstraints legacyDisabledAlgorithms;
    private static final AlgorithmConstraints certDisabledAlgorithms;
    /**
     * Stays null when no socket or engine is supplied, and the chain then skips this step.
     */
    private AlgorithmConstraints parameterConstraints = null;
    /**
     * Set only by the constructors that take a name array, and only when their socket or engine is
     * non-null.
     */
    private AlgorithmConstraints allowedConstraints = null;
    /**
     * Starts true, so the constructor that takes only parameter constraints keeps legacy checks
     * on. The socket and engine constructors clear it unless isTLS10orEarlier is true.
     */
    private boolean legacyChecksEnabled = true;
    /**
     * Has no parameter constraints and no allow list, and keeps the legacy checks on.
     */
    static final AlgorithmConstraints defaultConstraints;
    /**
     * Built from a null socket with false, so it has no parameter constraints and no allow list,
     * and it skips the legacy list.
     */
    static final AlgorithmConstraints relaxedConstraints;
    private static final String[] strings;

    JsseAlgorithmConstraints(AlgorithmConstraints parameterConstraints) {
        this.parameterConstraints = parameterConstraints;
    }

    /**
     * A null socket leaves parameterConstraints null, so only the shared static lists are
     * consulted.
     */
    JsseAlgorithmConstraints(SSLSocket socket, boolean isTLS10orEarlier) {
        if (socket != null) {
            parameterConstraints = socket.getSSLParameters().getAlgorithmConstraints();
        }

        if (!isTLS10orEarlier) {
            legacyChecksEnabled = false;
        }

    }

    JsseAlgorithmConstraints(SSLEngine engine, boolean isTLS10orEarlier) {
        if (engine != null) {
            parameterConstraints = engine.getSSLParameters().getAlgorithmConstraints();
        }
        if (!isTLS10orEarlier) {
            legacyChecksEnabled = false;
        }
    }

    /**
     * With a null socket neither the parameter constraints nor the allow list is set, so
     * allowedCiphersAndChecks has no effect.
     */
    JsseAlgorithmConstraints(SSLSocket socket, String[] allowedCiphersAndChecks, boolean isTLS10orEarlier) {
        if (socket != null) {
            parameterConstraints = socket.getSSLParameters().getAlgorithmConstraints();
            allowedConstraints = new AllowListConstraints(allowedCiphersAndChecks);
        }

        if (!isTLS10orEarlier) {
            legacyChecksEnabled = false;
        }
    }

    JsseAlgorithmConstraints(SSLEngine engine, String[] allowedCiphersAndChecks, boolean isTLS10orEarlier) {
        if (engine != null) {
            parameterConstraints = engine.getSSLParameters().getAlgorithmConstraints();
            allowedConstraints = new AllowListConstraints(allowedCiphersAndChecks);
        }

        if (!isTLS10orEarlier) {
            legacyChecksEnabled = false;
        }
    }

    /**
     * The checks run from the most specific to the most general, and each runs only while
     * permitted is still true. If the allow list rejects, false is returned without consulting the
     * rest. If everything passes but legacyChecksEnabled is false, the legacy list is never asked.
     */
    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        boolean permitted = true;

        if (allowedConstraints != null) {
            permitted = allowedConstraints.permits(primitives, algorithm, parameters);
        }

        if (permitted && parameterConstraints != null) {
            permitted = parameterConstraints.permits(primitives, algorithm, parameters);
        }

        if (permitted) {
            permitted = tlsDisabledAlgorithms.permits(primitives, algorithm, parameters);
        }

        if (permitted && legacyChecksEnabled) {
            permitted = legacyDisabledAlgorithms.permits(primitives, algorithm, parameters);
        }

        if (permitted) {
            permitted = certDisabledAlgorithms.permits(primitives, algorithm, parameters);
        }

        return permitted;
    }

    /**
     * Key-only form of the same chain; the allow list's key check always returns true, so the
     * allow list never blocks here.
     */
    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        boolean permitted = true;

        if (allowedConstraints != null) {
            permitted = allowedConstraints.permits(primitives, key);
        }

        if (permitted && parameterConstraints != null) {
            permitted = parameterConstraints.permits(primitives, key);
        }

        if (permitted) {
            permitted = tlsDisabledAlgorithms.permits(primitives, key);
        }

        if (permitted && legacyChecksEnabled) {
            permitted = legacyDisabledAlgorithms.permits(primitives, key);
        }

        if (permitted) {
            permitted = certDisabledAlgorithms.permits(primitives, key);
        }

        return permitted;
    }

    /**
     * Same order as the three-argument form, passing the key and the parameters through to every
     * stage.
     */
    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
        boolean permitted = true;

        if (allowedConstraints != null) {
            permitted = allowedConstraints.permits(primitives, algorithm, key, parameters);
        }

        if (permitted && parameterConstraints != null) {
            permitted = parameterConstraints.permits(primitives, algorithm, key, parameters);
        }

        if (permitted) {
            permitted = tlsDisabledAlgorithms.permits(primitives, algorithm, key, parameters);
        }

        if (permitted && legacyChecksEnabled) {
            permitted = legacyDisabledAlgorithms.permits(primitives, algorithm, key, parameters);
        }

        if (permitted) {
            permitted = certDisabledAlgorithms.permits(primitives, algorithm, key, parameters);
        }

        return permitted;
    }

    // Reverses the XOR masking of the string constants.
    private static String decode(String masked) {
        // An empty input returns early because the do-while would otherwise read chars[0] before
        // testing the length.
        char[] chars = masked.toCharArray();
        if (chars.length == 0) return "";
        int index = 0;
        do {
            int mask;
            // The mask cycles every five characters by index modulo 5: index 0 and index 5 use 41,
            // and index 7 (7 % 5 = 2) uses 103. XOR is its own inverse, so applying the same cycle
            // twice restores the input.
            switch (index % 5) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 103;
                    break;
                case 3:
                    mask = 82;
                    break;
                default:
                    mask = 20;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    static {
        // strings[1] configures the TLS list and strings[0] configures the legacy list. Both must
        // be decoded before the constraint objects below are built.
        String[] decoded = new String[2];
        decoded[0] = decode("");
        decoded[1] = decode("");
        strings = decoded;
        tlsDisabledAlgorithms = new DisabledAlgorithmConstraints(strings[1], new SslAlgorithmDecomposer());
        legacyDisabledAlgorithms = new DisabledAlgorithmConstraints(strings[0], new SslAlgorithmDecomposer(true));
        // ProtocolDisabledConstraints takes its list from activeAlgorithms, which its own static
        // initializer sets, so the null argument here has no effect.
        certDisabledAlgorithms = new ProtocolDisabledConstraints(null, new SslAlgorithmDecomposer(true));
        // These instances are created after the three shared lists are assigned, so permits on
        // them never sees a null static list.
        defaultConstraints = new JsseAlgorithmConstraints((AlgorithmConstraints) null);
        relaxedConstraints = new JsseAlgorithmConstraints((SSLSocket) null, false);
    }

    /**
     * Permits only algorithm names found in a given array. Key-only checks always pass.
     */
    private static class AllowListConstraints implements AlgorithmConstraints {
        private String[] allowedNames;
        private static final String[] strings;

        AllowListConstraints(String[] allowedCiphers) {
            if (allowedCiphers != null) {
                // Cloning the array means that later changes to the caller's array do not alter
                // what is permitted.
                allowedNames = allowedCiphers.clone();
            } else {
                allowedNames = null;
            }

        }

        @Override
        public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            // An empty or null algorithm and an empty or null primitive set are rejected with
            // exceptions rather than false. A null or empty allow list permits nothing.
            if (algorithm != null && algorithm.length() != 0) {
                if (primitives != null && !primitives.isEmpty()) {
                    if (allowedNames != null && allowedNames.length != 0) {
                        // The name is cut at the first occurrence of strings[2], but only when
                        // that occurrence is past position 0. A match at index 0 leaves the full
                        // name to be compared.
                        int modeIndex = algorithm.indexOf(strings[2]);
                        if (modeIndex > 0) {
                            algorithm = algorithm.substring(0, modeIndex);
                        }

                        // Matching ignores case and returns on the first equal entry. Duplicate
                        // entries change nothing.
                        for (String allowedAlgorithm : allowedNames) {
                            if (algorithm.equalsIgnoreCase(allowedAlgorithm)) {
                                return true;
                            }
                        }

                        return false;
                    } else {
                        return false;
                    }
                } else {
                    throw new IllegalArgumentException(strings[1]);
                }
            } else {
                throw new IllegalArgumentException(strings[0]);
            }
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            return true;
        }

        /**
         * The key and the parameters are ignored: after the empty-name check, the decision rests
         * only on the algorithm name.
         */
        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            if (algorithm != null && algorithm.length() != 0) {
                return permits(primitives, algorithm, parameters);
            } else {
                throw new IllegalArgumentException(strings[0]);
            }
        }

        // Reverses the XOR masking of the string constants.
        private static String decode(String masked) {
            char[] chars = masked.toCharArray();
            if (chars.length == 0) return "";
            int index = 0;
            do {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 26;
                        break;
                    case 3:
                        mask = 117;
                        break;
                    default:
                        mask = 77;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            } while (index < chars.length);
            return new String(chars).intern();
        }

        static {
            String[] decoded = new String[3];
            decoded[0] = decode("");
            decoded[1] = decode("");
            decoded[2] = decode("");
            strings = decoded;
        }
    }

    /**
     * Disables the algorithms in one of four fixed lists, picked once at class initialization from
     * the SP 800-131 and Suite B modes.
     */
    private static class ProtocolDisabledConstraints extends DisabledAlgorithmConstraints {
        private static final String[] sp800131StrictAlgorithms;
        private static final String[] sp800131TransitionAlgorithms;
        private static final String[] suiteB128Algorithms;
        private static final String[] suiteB192Algorithms;
        /**
         * Static and shared, set once by the static initializer. Every instance and every permits
         * call reads it.
         */
        private static String[] activeAlgorithms;
        private static final String[] strings;

        private ProtocolDisabledConstraints(String[] algorithms, AlgorithmDecomposer algorithmDecomposer) {
            // Class initialization has finished before any constructor runs, so activeAlgorithms
            // is already chosen when it is passed to the superclass.
            super(activeAlgorithms, algorithmDecomposer);
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
            if (primitives != null && !primitives.isEmpty()) {
                // An empty or null primitive set throws. Otherwise the name is checked against the
                // active list with the inherited decomposer, and the parameters are not consulted.
                return checkAlgorithm(activeAlgorithms, algorithm, decomposer);
            } else {
                throw new IllegalArgumentException(strings[0]);
            }
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, Key key) {
            // Passes an empty algorithm name, so only the key itself is evaluated by the inherited
            // checkConstraints.
            return checkConstraints(primitives, "", key, null);
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
            // Unlike the key-only form, a null or empty algorithm name throws here instead of
            // reaching checkConstraints.
            if (algorithm != null && algorithm.length() != 0) {
                return checkConstraints(primitives, algorithm, key, parameters);
            } else {
                throw new IllegalArgumentException(strings[1]);
            }
        }

        // First step of unmasking: single-character constants get an extra XOR.
        private static char[] unmask(String masked) {
            char[] chars = masked.toCharArray();
            // Only one-character inputs get the extra XOR with 0xa; decode then applies the cycle,
            // so a lone character is XORed with 0xa and then with 26 (index 0).
            if (chars.length == 1) {
                chars[0] ^= 0xa;
            }
            return chars;
        }

        // Reverses the XOR masking of the string constants.
        private static String decode(char[] chars) {
            // Works on the array from unmask in place, with its own five-value mask cycle. Empty
            // input returns early, as in the other decoders.
            if (chars.length == 0) return "";
            int index = 0;
            do {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 68;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    default:
                        mask = 10;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            } while (index < chars.length);
            return new String(chars).intern();
        }

        static {
            // All lists are built first, so each one exists whichever mode selects it below.
            strings = new String[]{decode(unmask("")), decode(unmask(""))};
            sp800131StrictAlgorithms = new String[]{decode(unmask("")), decode(unmask("")), decode(unmask("")),
                    decode(unmask("")), decode(unmask(""))};
            sp800131TransitionAlgorithms = new String[]{decode(unmask(""))};
            suiteB128Algorithms = new String[]{decode(unmask("")), decode(unmask("")), decode(unmask("")),
                    decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
                    decode(unmask(""))};
            suiteB192Algorithms = new String[]{decode(unmask("")), decode(unmask("")), decode(unmask("")),
                    decode(unmask("")), decode(unmask("")), decode(unmask("")), decode(unmask("")),
                    decode(unmask(""))};
            // The configured modes pick which list of algorithms is disabled.
            if (FipsConfig.getSp800131Mode() == 1) {
                // SP 800-131 modes are tested before Suite B modes, so when both are set the SP
                // 800-131 list wins.
                activeAlgorithms = sp800131StrictAlgorithms;
            } else if (FipsConfig.getSp800131Mode() == 2) {
                activeAlgorithms = sp800131TransitionAlgorithms;
            } else if (FipsConfig.getSuiteBMode() == 1) {
                activeAlgorithms = suiteB128Algorithms;
            } else if (FipsConfig.getSuiteBMode() == 2) {
                activeAlgorithms = suiteB192Algorithms;
            } else {
                // With no mode in effect the active list is empty, so this stage disables no
                // algorithm names.
                activeAlgorithms = new String[0];
            }

        }
    }
}
