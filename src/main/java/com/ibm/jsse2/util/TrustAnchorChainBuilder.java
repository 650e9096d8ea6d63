/*
 * Validates X.509 certificate chains against a fixed set of trusted certificates, either by
 * validating the supplied chain directly or by asking the java.security.cert path builder to
 * assemble another one. Each constructor builds three views of the trust material that validate
 * relies on: the set of trusted certificates, builder parameters that hold them as trust anchors,
 * and a map from subject name to the public keys trusted under that name. validate walks the chain
 * from the leaf upward and stops at the first certificate trusted by identity or by subject and
 * key. It falls back to buildPath when issuer/subject links break or no trusted issuer is found.
 * Both routes end in toChainResult, which appends the anchor certificate after checking its CA
 * constraints.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.cert.PKIXExtendedParameters;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;
import sun.security.action.GetPropertyAction;

public final class TrustAnchorChainBuilder extends ChainBuilder {
    /**
     * Trusted certificates used for exact-match lookups in validate; returned as is by
     * getTrustedCertificates.
     */
    private final Set<X509Certificate> trustedCerts;
    private final PKIXBuilderParameters builderParams;
    /**
     * Length of the last path handed to validatePath, excluding the anchor; stays -1 until
     * validatePath first runs and is not touched by buildPath.
     */
    private int pathLength = -1;
    /**
     * Subject name to every public key trusted under that name, so a chain certificate that is not
     * itself trusted but shares a trusted subject and key is still treated as trusted. Several
     * certificates with one subject give a list of several keys.
     */
    private final Map<X500Principal, List<PublicKey>> keysBySubject;
    private final CertificateFactory certFactory;
    /**
     * When true, a trusted issuer must actually verify the top certificate's signature, and an
     * untrusted top ends validation instead of falling back to the builder.
     */
    private final boolean checkSignatures;
    /**
     * Read once at class load from the system property named by strings[20]; used only for the
     * variants listed in applyRevocationSetting.
     */
    private static final boolean revocationEnabled;
    private static final boolean alwaysEnabled = true;
    /**
     * When true, checkCertificateConstraints accepts every anchor without looking at its
     * extensions.
     */
    private static final boolean skipCertChecks;
    /**
     * Table of names and message fragments filled by the static initializer; every string literal
     * in this class comes from here.
     */
    private static final String[] strings;

    static {
        // Decodes the string table one entry at a time, then reads the
        // system properties that depend on it.
        String[] table = new String[21];
        // target and slot say where the next decoded value is stored, and stage selects which case
        // of the switch below stores it.
        String[] target = table;
        int slot = 0;
        String encoded = "";
        // Starting at -1 sends the first value to the default case, which fills slot 0; stage n
        // then fills slot n + 1, so stage 19 fills slot 20, the last of the 21 entries.
        int stage = -1;
        decode: while (true) {
            int current = stage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            // A one-character input goes straight to the transforming pass; longer or empty input
            // first takes the end-of-string check in mode 1.
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            // Alternates between mode 0, which transforms one character, and mode 1, which either
            // finishes the string or switches back to mode 0.
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // The key cycles through five values by position, so positions 0 and 5
                        // share a key and position 7 uses the same key as position 2.
                        switch (pos % 5) {
                        case 0:
                            key = 55;
                            break;
                        case 1:
                            key = 100;
                            break;
                        case 2:
                            key = 71;
                            break;
                        case 3:
                            key = 98;
                            break;
                        default:
                            key = 17;
                            break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        // limit is nonzero whenever a character remains, so this exits after one
                        // character and mode 1 decides whether more remain.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                // pos reaches limit only after every character has been transformed; an empty
                // input reaches this at once and yields an empty string.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                    case 0:
                        target[slot] = value;
                        target = table;
                        slot = 2;
                        encoded = "";
                        stage = 1;
                        continue decode;
                    case 1:
                        target[slot] = value;
                        target = table;
                        slot = 3;
                        encoded = "";
                        stage = 2;
                        continue decode;
                    case 2:
                        target[slot] = value;
                        target = table;
                        slot = 4;
                        encoded = "";
                        stage = 3;
                        continue decode;
                    case 3:
                        target[slot] = value;
                        target = table;
                        slot = 5;
                        encoded = "";
                        stage = 4;
                        continue decode;
                    case 4:
                        target[slot] = value;
                        target = table;
                        slot = 6;
                        encoded = "";
                        stage = 5;
                        continue decode;
                    case 5:
                        target[slot] = value;
                        target = table;
                        slot = 7;
                        encoded = "";
                        stage = 6;
                        continue decode;
                    case 6:
                        target[slot] = value;
                        target = table;
                        slot = 8;
                        encoded = "";
                        stage = 7;
                        continue decode;
                    case 7:
                        target[slot] = value;
                        target = table;
                        slot = 9;
                        encoded = "";
                        stage = 8;
                        continue decode;
                    case 8:
                        target[slot] = value;
                        target = table;
                        slot = 10;
                        encoded = "";
                        stage = 9;
                        continue decode;
                    case 9:
                        target[slot] = value;
                        target = table;
                        slot = 11;
                        encoded = "";
                        stage = 10;
                        continue decode;
                    case 10:
                        target[slot] = value;
                        target = table;
                        slot = 12;
                        encoded = "";
                        stage = 11;
                        continue decode;
                    case 11:
                        target[slot] = value;
                        target = table;
                        slot = 13;
                        encoded = "";
                        stage = 12;
                        continue decode;
                    case 12:
                        target[slot] = value;
                        target = table;
                        slot = 14;
                        encoded = "";
                        stage = 13;
                        continue decode;
                    case 13:
                        target[slot] = value;
                        target = table;
                        slot = 15;
                        encoded = "";
                        stage = 14;
                        continue decode;
                    case 14:
                        target[slot] = value;
                        target = table;
                        slot = 16;
                        encoded = "";
                        stage = 15;
                        continue decode;
                    case 15:
                        target[slot] = value;
                        target = table;
                        slot = 17;
                        encoded = "";
                        stage = 16;
                        continue decode;
                    case 16:
                        target[slot] = value;
                        target = table;
                        slot = 18;
                        encoded = "";
                        stage = 17;
                        continue decode;
                    case 17:
                        target[slot] = value;
                        target = table;
                        slot = 19;
                        encoded = "";
                        stage = 18;
                        continue decode;
                    case 18:
                        target[slot] = value;
                        target = table;
                        slot = 20;
                        encoded = "";
                        stage = 19;
                        continue decode;
                    case 19:
                        target[slot] = value;
                        // The table is published before the property reads because the line below
                        // uses strings[20] and readBooleanProperty reads strings[10] and
                        // strings[11].
                        strings = table;
                        // GetBooleanAction yields true only when the property is set to "true",
                        // ignoring case; an absent property gives false.
                        revocationEnabled = AccessController
                                .doPrivileged(new GetBooleanAction(strings[20]));
                        skipCertChecks = readBooleanProperty();
                        break decode;
                    default:
                        target[slot] = value;
                        target = table;
                        slot = 1;
                        encoded = "";
                        stage = 0;
                        continue decode;
                    }
                }
                mode = 0;
            }
        }
    }

    /**
     * Reads the property named by strings[10] with privileges; an absent property gives false,
     * while a present property gives true when it is empty or equals strings[11] ignoring case.
     */
    private static boolean readBooleanProperty() {
        String property = GetPropertyAction.privilegedGetProperty(strings[10]);
        return property != null
                && (property.isEmpty() ||
        // special case: if the property is present but has no value, default to
        // true
                        property.equalsIgnoreCase(strings[11]));
    }

    /**
     * Builds the trust state from plain certificates: each becomes a trust anchor with no name
     * constraints, and revocation is set from the variant.
     */
    TrustAnchorChainBuilder(String variant,
            Collection<X509Certificate> trustedCerts) {
        super(strings[3], variant);
        // A Set argument is kept as the same instance, so later changes by the caller to that set
        // show up in getTrustedCertificates and in the exact-match test in validate.
        if (trustedCerts instanceof Set) {
            this.trustedCerts = (Set<X509Certificate>) trustedCerts;
        } else {
            this.trustedCerts = new HashSet<X509Certificate>(trustedCerts);
        }
        Set<TrustAnchor> trusted = new HashSet<>();
        // Iterates the argument rather than the field; both hold the same certificates, and
        // duplicates collapse in the HashSet of anchors.
        for (X509Certificate cert : trustedCerts) {
            TrustAnchor ta = new TrustAnchor(cert, null);
            trusted.add(ta);
        }
        try {
            // PKIXBuilderParameters rejects an empty anchor set, so an empty certificate
            // collection ends here with an unchecked exception.
            this.builderParams = new PKIXBuilderParameters(trusted, null);
        } catch (InvalidAlgorithmParameterException iape) {
            throw new RuntimeException(strings[14] + iape.toString(), iape);
        }
        applyRevocationSetting(variant);

        // The map holds one key per trusted certificate, so two certificates with one subject and
        // one key add that key twice to the subject's list.
        this.keysBySubject = new HashMap<>();
        for (X509Certificate cert : trustedCerts) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> keys;
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(cert.getPublicKey());
        }
        try {
            // A missing certificate type or provider makes construction fail with an unchecked
            // exception; validatePath needs this factory to build CertPath objects.
            certFactory = CertificateFactory.getInstance(strings[2], strings[5]);
        } catch (CertificateException fex) {
            throw new RuntimeException(strings[1], fex);
        } catch (NoSuchProviderException fex) {
            throw new RuntimeException(strings[0], fex);
        }

        // Only the variant equal to strings[4] turns on signature checks.
        checkSignatures = variant.equals(strings[4]);
    }

    /**
     * Uses caller-supplied builder parameters as they are, so their revocation setting is left
     * alone and applyRevocationSetting is not called.
     */
    TrustAnchorChainBuilder(String variant, PKIXBuilderParameters params) {
        super(strings[3], variant);
        trustedCerts = new HashSet<>();
        for (TrustAnchor ta : params.getTrustAnchors()) {
            X509Certificate cert = ta.getTrustedCert();
            // Anchors given only as name and key have no certificate; they stay in the parameters
            // but are absent from trustedCerts and keysBySubject, so validate's own shortcuts
            // never match them.
            if (cert != null) {
                trustedCerts.add(cert);
            }
        }

        this.builderParams = params;

        this.keysBySubject = new HashMap<>();
        for (X509Certificate cert : trustedCerts) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<PublicKey> keys;
            if (keysBySubject.containsKey(subject)) {
                keys = keysBySubject.get(subject);
            } else {
                keys = new ArrayList<PublicKey>();
                keysBySubject.put(subject, keys);
            }
            keys.add(cert.getPublicKey());
        }
        try {
            certFactory = CertificateFactory.getInstance(strings[2], strings[5]);
        } catch (CertificateException fex) {
            throw new RuntimeException(strings[1], fex);
        } catch (NoSuchProviderException fex) {
            throw new RuntimeException(strings[0], fex);
        }

        checkSignatures = variant.equals(strings[4]);
    }

    /**
     * Returns the internal set, not a copy.
     */
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    public int getPathLength() {
        return pathLength;
    }

    /**
     * Only the two variants held in strings[13] and strings[12] follow the system revocation flag;
     * every other variant has revocation checking turned off.
     */
    private void applyRevocationSetting(String variant) {
        if (variant == strings[13] || variant == strings[12]) {
            builderParams.setRevocationEnabled(revocationEnabled);
        } else {
            builderParams.setRevocationEnabled(false);
        }
    }

    /**
     * These parameters are shared by all calls; validate works on a clone so per-call changes do
     * not accumulate here.
     */
    public PKIXBuilderParameters getBuilderParameters() {
        return builderParams;
    }

    /**
     * Returns the validated chain with the trust anchor's certificate last, or a one-element array
     * when the leaf itself is trusted. additionalCerts is only offered to the builder, and a
     * Timestamp in parameter is passed on to the extended parameters.
     */
    @Override
    public X509Certificate[] validate(X509Certificate[] chain,
            Collection<X509Certificate> additionalCerts, AlgorithmConstraints constraints,
            Object parameter) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[15]);
        }

        PKIXBuilderParameters extendedParams = null;
        try {
            // Cloning matters because later steps add checkers, cert stores, target constraints,
            // dates and sometimes new anchors; doing that on the shared parameters would leak into
            // every later call.
            extendedParams = new PKIXExtendedParameters(
                    (PKIXBuilderParameters) builderParams.clone(),
                    (parameter instanceof Timestamp) ? (Timestamp) parameter : null, variant);
        } catch (InvalidAlgorithmParameterException iaex) {
        }
        // A null constraints argument adds no algorithm checker, leaving only the checks already
        // in the parameters.
        if (constraints != null) {
            extendedParams.addCertPathChecker(
                    new AlgorithmChecker(constraints, variant));
        }

        // Each certificate after the leaf must have as subject the issuer of the one before it;
        // prevIssuer carries that issuer forward.
        X500Principal prevIssuer = null;
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            X500Principal subject = cert.getSubjectX500Principal();

            // Example: for chain leaf, intermediate, root where the intermediate is trusted, the
            // leaf is not trusted, the intermediate's subject matches the leaf's issuer, and only
            // the leaf is validated, with the intermediate acting as anchor.
            if (i == 0) {
                // Look for self reference in the trusted cert list.
                if (trustedCerts.contains(cert)) {
                    // Return a chain consisting only of the self reference
                    // cert:
                    return new X509Certificate[] { chain[0] };
                }
            } else if (!subject.equals(prevIssuer)) {
                // A discontinuity in the issuer/subject ordering.
                // Let the builder see if it can find a better chain:
                return buildPath(chain, additionalCerts, extendedParams);
            } else if (trustedCerts.contains(cert) ||
                    // Same subject and key as a trusted cert:
                    keysBySubject.containsKey(subject) && keysBySubject.get(
                            subject).contains(cert.getPublicKey())) {
                // Validate the part of the chain below the trusted cert:
                return validatePath(Arrays.copyOfRange(chain, 0, i),
                        extendedParams);
            }

            // Recorded after the checks, so index 0 is compared against nothing and index i
            // against the issuer of index i - 1.
            prevIssuer = cert.getIssuerX500Principal();
        }

        // For the top of the tree:
        X509Certificate top = chain[chain.length - 1];
        // Reached only when the links are unbroken and nothing in the chain is trusted, so trust
        // can come only from the top certificate's issuer.
        X500Principal issuer = top.getIssuerX500Principal();
        // Is the top cert issued by a trusted cert?
        if (keysBySubject.containsKey(issuer) && isSignedByAnyKey(
                keysBySubject.get(issuer), top)) {
            return validatePath(chain, extendedParams);
        }

        // The shorter chain is validated against its own top certificate only so that a failure
        // there propagates with the validator's reason; if it passes, the result is discarded and
        // NO_PATH_FOUND is still thrown. A single-certificate chain goes straight to
        // NO_PATH_FOUND.
        if (checkSignatures) {
            if (chain.length > 1) {
                // Validate the rest of the chain against its top cert
                X509Certificate[] chain2 = Arrays.copyOfRange(chain, 0,
                        chain.length - 1);
                try {
                    extendedParams.setTrustAnchors(Collections.singleton(
                            new TrustAnchor(chain[chain.length - 1], null)));
                } catch (InvalidAlgorithmParameterException iaex) {
                    throw new CertificateException(iaex);
                }
                validatePath(chain2, extendedParams);
            }
            throw new CertValidationException(
                    CertValidationException.NO_PATH_FOUND);
        }

        // Let the builder try to find a more trusted chain.
        return buildPath(chain, additionalCerts, extendedParams);
    }

    /**
     * Accepts without any check when signature checks are off; otherwise the first key that
     * verifies wins, verification errors just move on to the next key, and an empty list gives
     * false.
     */
    private boolean isSignedByAnyKey(List<PublicKey> keys,
            X509Certificate cert) {
        if (!checkSignatures) {
            return true;
        }
        for (PublicKey key : keys) {
            try {
                cert.verify(key);
                return true;
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    /**
     * The anchor must carry a certificate because the result ends with it; anchors given as name
     * and key fail here. Example: a path of two certificates gives an array of three, the path in
     * order followed by the anchor.
     */
    private static X509Certificate[] toChainResult(CertPath matchingPath,
            TrustAnchor parent) throws CertificateException {
        X509Certificate root = parent.getTrustedCert();
        if (root == null) {
            throw new CertValidationException(strings[9]);
        }
        checkCertificateConstraints(root);
        List<?> certs = matchingPath.getCertificates();
        X509Certificate[] ret = new X509Certificate[certs.size() + 1];
        // The array has one spare slot, so toArray fills it in place and writes null after the
        // last path entry; the next line overwrites that slot.
        certs.toArray(ret);
        ret[ret.length - 1] = root;
        return ret;
    }

    /**
     * Only a non-null date from the base class replaces the date in the parameters; otherwise
     * their own date, or the current time if that is null, is used.
     */
    private void applyValidationDate(PKIXBuilderParameters params) {
        Date d = validationDate;
        if (d != null) {
            params.setDate(d);
        }
    }

    /**
     * The path excludes the anchor, and the validator looks for the anchor among the parameters'
     * trust anchors. Any security failure, including a missing provider, becomes a
     * CertValidationException carrying the cause.
     */
    private X509Certificate[] validatePath(X509Certificate[] certs,
            PKIXBuilderParameters params) throws CertificateException {
        try {
            applyValidationDate(params);
            CertPathValidator validator = CertPathValidator
                    .getInstance(strings[3], strings[17]);
            CertPath path = certFactory.generateCertPath(Arrays.asList(certs));
            // Set before validation runs, so a failed validation still updates the value.
            this.pathLength = certs.length;
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator
                    .validate(path, params);
            return toChainResult(path, result.getTrustAnchor());
        } catch (GeneralSecurityException gex) {
            throw new CertValidationException(strings[16] + gex.toString(), gex);
        }
    }

    /**
     * Rejects an anchor that is not marked as a CA, or whose key usage extension does not allow
     * signing certificates.
     */
    private static void checkCertificateConstraints(X509Certificate cert)
            throws CertValidationException {
        if (skipCertChecks) {
            return;
        }
        // Versions 1 and 2 carry no extensions, so such anchors are accepted without checks.
        if (cert.getVersion() < 3) {
            return;
        }

        // getBasicConstraints returns -1 when the certificate is not a CA or has no basic
        // constraints extension.
        int bc = cert.getBasicConstraints();
        if (bc == -1) {
            throw new CertValidationException(strings[6]
                    + cert.getSubjectX500Principal() + strings[8]);
        }

        // The trust anchor must be allowed to sign certificates (keyCertSign).
        boolean[] keyUsage = cert.getKeyUsage();
        // A certificate with no key usage extension places no limit on key use, so only an
        // explicit extension can fail this check.
        if (keyUsage != null) {
            if (!keyUsage[5]) {
                throw new CertValidationException(strings[6]
                        + cert.getSubjectX500Principal() + strings[7]);
            }
        }
    }

    /**
     * Asks the path builder for a path from exactly the leaf to any trust anchor in params,
     * letting it reorder the given chain or use certificates from intermediates.
     */
    private X509Certificate[] buildPath(X509Certificate[] certs,
            Collection<X509Certificate> intermediates,
            PKIXBuilderParameters params) throws CertificateException {
        try {
            applyValidationDate(params);

            X509CertSelector target = new X509CertSelector();
            // The selector pins the target to the leaf itself, so the builder cannot pick a
            // different end-entity certificate from the store.
            target.setCertificate(certs[0]);
            params.setTargetCertConstraints(target);

            // The store holds the supplied chain plus any extra certificates, giving the builder
            // every candidate issuer; a null intermediates adds nothing.
            Collection<X509Certificate> certSet = new ArrayList<>();
            certSet.addAll(Arrays.asList(certs));
            if (intermediates != null) {
                certSet.addAll(intermediates);
            }
            // Adds a store to the per-call clone; each call to validate works on a fresh clone, so
            // stores from earlier calls are not present.
            params.addCertStore(CertStore.getInstance(strings[19],
                    new CollectionCertStoreParameters(certSet), strings[17]));

            // Builder failures, including no path found, become a CertValidationException whose
            // message carries the original exception.
            CertPathBuilder builder = CertPathBuilder.getInstance(strings[3],
                    strings[17]);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder
                    .build(params);
            return toChainResult(result.getCertPath(),
                    result.getTrustAnchor());
        } catch (GeneralSecurityException gex) {
            throw new CertValidationException(strings[18] + gex.toString(), gex);
        }
    }
}
